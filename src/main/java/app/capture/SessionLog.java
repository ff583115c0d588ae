package app.capture;

import java.util.List;

/**
 * Holds item strings plus a running total duration. The list is kept by reference, so addItem
 * changes the caller's list and needs it to be mutable.
 */
public class SessionLog {
    private List<String> items;
    private long duration;

    public SessionLog( List<String> items, long duration ) {
        this.items = items;
        this.duration = duration;
    }

    public List<String> getItems() {
        return items;
    }

    public void addDuration(long duration) {
        this.duration += duration;
    }

    public void addItem( String item) {
        items.add( item );
    }

    public long getDuration() {
        return duration;
    }
}
