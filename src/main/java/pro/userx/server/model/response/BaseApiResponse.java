/*
 * A generic server reply: a payload of any type, an error code and an OK or ERR status. Subclasses
 * override getData to return their own payload type.
 */
package pro.userx.server.model.response;

public class BaseApiResponse {

    private final Object data;
    private final ErrorCode errorCode;
    private final Status status;

    public BaseApiResponse(Object data, ErrorCode errorCode, Status status) {
        this.data = data;
        this.errorCode = errorCode;
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Status getStatus() {
        return status;
    }
}
