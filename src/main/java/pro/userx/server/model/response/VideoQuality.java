package pro.userx.server.model.response;

/**
 * The value is the divisor a captured frame is scaled down by: LOW halves each side.
 */
public enum VideoQuality {
    LOW(2.0f),
    MEDIUM(1.5f),
    HIGH(1.0f);

    private final float value;

    VideoQuality(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
