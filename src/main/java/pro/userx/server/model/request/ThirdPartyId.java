package pro.userx.server.model.request;

/**
 * Analytics systems whose user id can be linked to the recorded sessions.
 */
public enum ThirdPartyId {
    APPSFLYER
}
