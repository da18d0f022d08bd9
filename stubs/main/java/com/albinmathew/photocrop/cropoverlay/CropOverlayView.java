/*
 * Stand-in for the crop overlay library's view, under the names PdfCropView uses: draws the crop
 * rectangle kept by the edge enum over the page, dims what lies outside it, and lets a finger drag
 * the edge nearest to it within the bitmap rectangle, calling the listener on each change.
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

public class CropOverlayView extends View {
    /** Called whenever a drag moved an edge. */
    public interface a {
        void a();
    }

    public enum b {
        RECTANGLE, OVAL
    }

    private static final com.albinmathew.photocrop.cropoverlay.a.a[] EDGES =
            com.albinmathew.photocrop.cropoverlay.a.a.values();
    private final Paint border = new Paint();
    private final Paint shade = new Paint();
    private final float touchRadius;
    private a listener;
    private Rect bitmapRect = new Rect();
    private com.albinmathew.photocrop.cropoverlay.a.a dragged;

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchRadius = 24 * getResources().getDisplayMetrics().density;
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.rgb(255, 140, 0));
        border.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        shade.setColor(Color.argb(110, 0, 0, 0));
    }

    public void setCropShape(b shape) {
    }

    public void setFixedAspectRatio(boolean fixed) {
    }

    public void setGuidelines(int guidelines) {
    }

    public void setOnCropChanged(a l) {
        listener = l;
    }

    public void setBitmapRect(Rect rect) {
        bitmapRect = new Rect(rect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float l = EDGES[0].a(), t = EDGES[1].a(), r = EDGES[2].a(), btm = EDGES[3].a();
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
                for (com.albinmathew.photocrop.cropoverlay.a.a e : EDGES) {
                    boolean vertical = e.ordinal() % 2 == 0;
                    float across = vertical ? y : x;
                    float from = vertical ? EDGES[1].a() : EDGES[0].a();
                    float to = vertical ? EDGES[3].a() : EDGES[2].a();
                    float d = Math.abs((vertical ? x : y) - e.a());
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
                if (dragged == com.albinmathew.photocrop.cropoverlay.a.a.LEFT) max = EDGES[2].a() - touchRadius;
                if (dragged == com.albinmathew.photocrop.cropoverlay.a.a.TOP) max = EDGES[3].a() - touchRadius;
                if (dragged == com.albinmathew.photocrop.cropoverlay.a.a.RIGHT) min = EDGES[0].a() + touchRadius;
                if (dragged == com.albinmathew.photocrop.cropoverlay.a.a.BOTTOM) min = EDGES[1].a() + touchRadius;
                dragged.a(Math.max(min, Math.min(max, v)));
                if (listener != null)
                    listener.a();
                invalidate();
                return true;
            default:
                boolean wasDragging = dragged != null;
                dragged = null;
                return wasDragging;
        }
    }
}
