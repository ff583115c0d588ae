package app.capture;

/**
 * A mask rectangle already drawn, with the WebView's window position and the time it was drawn.
 * Its hash code is its rectangle's.
 */
public class HiddenRect {

    private final int[] location;
    private final long timestamp;
    private final MaskRect rect;

    public HiddenRect(int[] location, long timestamp, MaskRect rect) {
        this.location = location;
        this.timestamp = timestamp;
        this.rect = rect;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MaskRect getRect() {
        return rect;
    }

    public int[] getLocation() {
        return location;
    }

    @Override
    public int hashCode() {
        return rect.hashCode();
    }
}
