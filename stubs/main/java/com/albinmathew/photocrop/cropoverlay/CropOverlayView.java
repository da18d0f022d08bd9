/*
 * Stand-in for the crop overlay library's view: draws the crop rectangle kept by the edge enum over
 * the page, dims what lies outside it, and lets a finger drag the edge nearest to it within the
 * bitmap rectangle, calling the listener on each change.
 */
package com.albinmathew.photocrop.cropoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.albinmathew.photocrop.cropoverlay.edge.Edge;

public class CropOverlayView extends View {
    /** Called whenever a drag moved an edge. */
    public interface OnCropChangedListener {
        void onCropChanged();
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }

    private static final Edge[] EDGES = Edge.values();
    private final Paint border = new Paint();
    private final Paint shade = new Paint();
    private final float touchRadius;
    private OnCropChangedListener listener;
    private Rect bitmapRect = new Rect();
    private Edge dragged;

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchRadius = 24 * getResources().getDisplayMetrics().density;
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.rgb(255, 140, 0));
        border.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        shade.setColor(Color.argb(110, 0, 0, 0));
    }

    public void setCropShape(CropShape shape) {
    }

    public void setFixedAspectRatio(boolean fixed) {
    }

    public void setGuidelines(int guidelines) {
    }

    public void setOnCropChanged(OnCropChangedListener l) {
        listener = l;
    }

    public void setBitmapRect(Rect rect) {
        bitmapRect = new Rect(rect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float l = EDGES[0].getCoordinate(), t = EDGES[1].getCoordinate();
        float r = EDGES[2].getCoordinate(), btm = EDGES[3].getCoordinate();
        canvas.drawRect(0, 0, getWidth(), t, shade);
        canvas.drawRect(0, btm, getWidth(), getHeight(), shade);
        canvas.drawRect(0, t, l, btm, shade);
        canvas.drawRect(r, t, getWidth(), btm, shade);
        canvas.drawRect(l, t, r, btm, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                float best = touchRadius;
                for (Edge e : EDGES) {
                    boolean vertical = e.ordinal() % 2 == 0;
                    float across = vertical ? y : x;
                    float from = vertical ? EDGES[1].getCoordinate() : EDGES[0].getCoordinate();
                    float to = vertical ? EDGES[3].getCoordinate() : EDGES[2].getCoordinate();
                    float d = Math.abs((vertical ? x : y) - e.getCoordinate());
                    if (d < best && across >= from - touchRadius && across <= to + touchRadius) {
                        best = d;
                        dragged = e;
                    }
                }
                return dragged != null;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null)
                    return false;
                float v = dragged.ordinal() % 2 == 0 ? x : y;
                float min = dragged.ordinal() % 2 == 0 ? bitmapRect.left : bitmapRect.top;
                float max = dragged.ordinal() % 2 == 0 ? bitmapRect.right : bitmapRect.bottom;
                if (dragged == Edge.LEFT) max = EDGES[2].getCoordinate() - touchRadius;
                if (dragged == Edge.TOP) max = EDGES[3].getCoordinate() - touchRadius;
                if (dragged == Edge.RIGHT) min = EDGES[0].getCoordinate() + touchRadius;
                if (dragged == Edge.BOTTOM) min = EDGES[1].getCoordinate() + touchRadius;
                dragged.setCoordinate(Math.max(min, Math.min(max, v)));
                if (listener != null)
                    listener.onCropChanged();
                invalidate();
                return true;
            default:
                boolean wasDragging = dragged != null;
                dragged = null;
                return wasDragging;
        }
    }
}
