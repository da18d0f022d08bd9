/*
 * Stand-in for the crop overlay library's edge enum, under the name PdfCropView uses: each edge
 * keeps one coordinate, in the overlay view's pixels, that a(float) sets and a() reads.
 */
package com.albinmathew.photocrop.cropoverlay.a;

public enum a {
    LEFT, TOP, RIGHT, BOTTOM;

    private float coordinate;

    public void a(float value) {
        coordinate = value;
    }

    public float a() {
        return coordinate;
    }
}
