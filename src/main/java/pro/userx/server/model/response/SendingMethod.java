package pro.userx.server.model.response;

/**
 * ANY sends on every network; WIFI_ONLY sends only while Wi-Fi is connected.
 */
public enum SendingMethod {
    ANY,
    WIFI_ONLY;

    /**
     * Unknown or missing names fall back to ANY.
     */
    public static SendingMethod parse(String value) {
        for (SendingMethod method : values()) {
            if (method.name().equalsIgnoreCase(value)) {
                return method;
            }
        }
        return ANY;
    }
}
