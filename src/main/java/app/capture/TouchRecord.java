/*
 * Bundles a touch's screen coordinates, time and view info. Equality and hash use only the info.
 * Two records with equal view info, or both with null info, are equal whatever their coordinates
 * and timestamps. This keeps equals and hashCode consistent with each other.
 */
package app.capture;

public class TouchRecord {

    private int[] coordinates;
    private long timestamp;
    private NativeViewInfo info;

    public TouchRecord(int[] coordinates, long timestamp, NativeViewInfo info) {
        this.coordinates = coordinates;
        this.timestamp = timestamp;
        this.info = info;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public NativeViewInfo getInfo() {
        return this.info;
    }

    public int[] getCoordinates() {
        return this.coordinates;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match, so a subclass instance does not equal a TouchRecord.
        if (obj != null && TouchRecord.class == obj.getClass()) {
            final TouchRecord other = (TouchRecord) obj;
            if (this.info != null) {
                return this.info.equals(other.info);
            }
            if (other.info != null) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result;
        if (this.info != null) {
            result = this.info.hashCode();
        } else {
            result = 0;
        }
        return result;
    }

}
