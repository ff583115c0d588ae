package app.capture;

/**
 * endTime stays -1 until setEndTime is called, which marks an event that is still open.
 */
public class TimedEvent {
    private String name;

    private long startTime;
    private long endTime = -1;

    public String getName() {
        return name;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public TimedEvent(String name, long startTime) {
        this.name = name;
        this.startTime = startTime;
    }
}
