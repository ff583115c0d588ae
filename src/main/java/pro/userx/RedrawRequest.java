package pro.userx;

import app.capture.GestureType;
import app.capture.NativeViewInfo;
import app.capture.Stroke;

/**
 * One request on a recorder or touch queue. Frame requests carry only a type and a time; touch
 * requests also carry the stroke, the touched view's info and the gesture.
 */
public class RedrawRequest {

    private final RedrawType type;
    private final long timestamp;
    private Stroke stroke;
    private NativeViewInfo meta;
    private GestureType gesture;

    public RedrawRequest(RedrawType type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    public RedrawRequest(long timestamp, Stroke stroke, NativeViewInfo meta, GestureType gesture) {
        this(RedrawType.TOUCH, timestamp);
        this.stroke = stroke;
        this.meta = meta;
        this.gesture = gesture;
    }

    public RedrawType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public NativeViewInfo getMeta() {
        return meta;
    }

    public GestureType getGesture() {
        return gesture;
    }
}
