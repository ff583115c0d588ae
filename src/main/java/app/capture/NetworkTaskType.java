/*
 * Three network task kinds: fetching configs, uploading a session, uploading an icon.
 */
package app.capture;

public enum  NetworkTaskType {
    REQUEST_CONFIGS,
    UPLOAD_SESSION,
    UPLOAD_ICON
}
