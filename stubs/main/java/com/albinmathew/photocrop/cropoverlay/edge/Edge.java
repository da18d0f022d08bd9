/*
 * Stand-in for the crop overlay library's edge enum: each edge keeps one coordinate, in the
 * overlay view's pixels, that setCoordinate sets and getCoordinate reads.
 */
package com.albinmathew.photocrop.cropoverlay.edge;

public enum Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    private float coordinate;

    public void setCoordinate(float value) {
        coordinate = value;
    }

    public float getCoordinate() {
        return coordinate;
    }
}
