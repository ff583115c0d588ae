package app.capture;

import java.util.List;

/**
 * Holds item strings plus a running total size. The list is kept by reference, so addItem
 * changes the caller's list and needs it to be mutable.
 */
public class SessionLog {
    private List<String> items;
    private long size;

    public SessionLog( List<String> items, long size ) {
        this.items = items;
        this.size = size;
    }

    public List<String> getItems() {
        return items;
    }

    public void addSize(long size) {
        this.size += size;
    }

    public void addItem( String item) {
        items.add( item );
    }

    public long getSize() {
        return size;
    }
}
