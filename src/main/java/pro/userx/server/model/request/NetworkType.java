package pro.userx.server.model.request;

/**
 * The network a device is on, from ConnectivityManager's type names ("WIFI", "MOBILE", ...).
 */
public enum NetworkType {
    WIFI("WIFI"),
    MOBILE("MOBILE"),
    ETHERNET("ETHERNET"),
    OTHER("OTHER"),
    NONE("NONE");

    private final String value;

    NetworkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null means no active network; a name not listed here is OTHER.
     */
    public static NetworkType fromValue(String typeName) {
        if (typeName == null) {
            return NONE;
        }
        for (NetworkType type : values()) {
            if (type.value.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return OTHER;
    }
}
