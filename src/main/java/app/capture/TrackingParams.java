package app.capture;

public class TrackingParams {

    /**
     * The arguments are accepted but not stored, so the object carries no state.
     */
    public TrackingParams(final long timestamp, final String eventType, final String userId) {
    }

}
