package com.google.android.gms.maps;

import android.view.View;

/**
 * Stand-in for the Maps library's map fragment, for MapsService, which calls isResumed and
 * getView.
 */
public class SupportMapFragment {

    private final View view;
    private final boolean resumed;

    public SupportMapFragment(View view, boolean resumed) {
        this.view = view;
        this.resumed = resumed;
    }

    public boolean isResumed() {
        return resumed;
    }

    public View getView() {
        return view;
    }
}
