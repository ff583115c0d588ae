package app.capture;

/**
 * duration stays -1 until setDuration is called, which marks an event that is still open.
 */
public class TimedEvent {
    private String name;

    private long startTime;
    private long duration = -1;

    public String getName() {
        return name;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public TimedEvent(String name, long startTime) {
        this.name = name;
        this.startTime = startTime;
    }
}
