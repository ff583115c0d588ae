package com.google.android.gms.maps;

import android.graphics.Bitmap;

/**
 * Stand-in for the Maps library's map, for MapsService: it answers snapshot() at once with a
 * bitmap of its size filled with its colour.
 */
public class GoogleMap {

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final int color;
    private final int width;
    private final int height;

    public GoogleMap(int color, int width, int height) {
        this.color = color;
        this.width = width;
        this.height = height;
    }

    public void snapshot(SnapshotReadyCallback callback, Bitmap bitmap) {
        Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(color);
        callback.onSnapshotReady(snapshot);
    }
}
