package pro.userx.server.model.response;

/**
 * Error codes the server may put beside an ERR status.
 */
public enum ErrorCode {
    INVALID_API_KEY,
    INVALID_REQUEST,
    ACCOUNT_BLOCKED,
    INTERNAL_ERROR
}
