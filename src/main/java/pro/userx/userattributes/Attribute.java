package pro.userx.userattributes;

/**
 * A user attribute: a key and its value, as sent with setUserAttributes.
 */
public class Attribute {

    private final String key;
    private final String value;

    public Attribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
