/*
 * Immutable value pairing a tag string with a timestamp; both are fixed at construction and only
 * read through getters.
 */
package app.capture;

public class TimedTag {

    private final String tag;
    private final long timestamp;

    public TimedTag(String tag, boolean large, long timestamp) {
        this.tag = tag;
        this.timestamp = timestamp;
    }

    public String getTag() {
        return tag;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
