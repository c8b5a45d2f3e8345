package com.syrafen.ezscreencorder.utilities;

// a screen position, e.g. where the bubble was tapped
public class CoordinatePair {
    /**
     * The fields are public and mutable, so every holder of one instance sees another holder's
     * changes.
     */
    public int x;
    public int y;

    public CoordinatePair(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
