package app.capture;

/**
 * Only bootTimestamp and value are kept.
 */
public class TimedValue {

    private final long timestamp;
    private final String value;

    public TimedValue(long bootTimestamp, String sessionId, long bootTime, String value) {
        this.timestamp = bootTimestamp;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getValue() {
        return value;
    }
}
