package pro.userx.server.model.request;

/**
 * An event written from the background: its type and its value.
 */
public class ClientParamsRequest {

    private final String firstArg;
    private final String secondArg;

    public ClientParamsRequest(String firstArg, String secondArg) {
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    public String getFirstArg() {
        return firstArg;
    }

    public String getSecondArg() {
        return secondArg;
    }
}
