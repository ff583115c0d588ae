package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Maps library's map view, for MapsService, which reads its field map.
 */
public class MapView extends FrameLayout {

    GoogleMap map;

    public MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }
}
