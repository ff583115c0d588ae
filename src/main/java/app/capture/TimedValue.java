/*
 * Immutable pairing of a long timestamp and a string value, both set once in the constructor.
 */
package app.capture;

/**
 * Only timestamp and value are kept.
 */
public class TimedValue {

    private final long timestamp;
    private final String value;

    public TimedValue(long timestamp, String streamDir, long size, String value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getValue() {
        return value;
    }
}
