/*
 * Shows one rendered PDF page in an ImageView under a resizable crop overlay, lets the user pan,
 * pinch and double-tap it, and keeps a crop rectangle in PDF points for every page. The bitmap is
 * drawn through imageMatrix, from bitmap pixels to view pixels, while the overlay is held as Edge
 * coordinates in view pixels. applyCropToPages turns the overlay into points and updateCropOverlay
 * turns points back into the overlay, using dpi/72 pixels per point. After a zoom the page is
 * re-rendered at a new dpi, so the matrix goes back to a plain translation. setPdfDocument must
 * run before page or crop calls, and fitting waits for the next pre-draw pass, when the view has a
 * size.
 */
package com.weldabex.avarPdf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.albinmathew.photocrop.cropoverlay.CropOverlayView;
import com.albinmathew.photocrop.cropoverlay.edge.Edge;
import com.weldabex.TtsNativeLib.PdfDocument;
import com.weldabex.TtsSetup.AppLog;

public class PdfCropView extends RelativeLayout
    implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        CropOverlayView.OnCropChangedListener {
    private Activity activity;
    private ImageView imageView;
    private CropOverlayView cropOverlay;
    /**
     * Maps bitmap pixels to view pixels; the ImageView only draws with it once setImageMatrix is
     * called, as syncOverlayToMatrix does.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Matrix at the start of the current gesture; cropRect holds the overlay in view pixels as it
     * was under this matrix, and syncOverlayToMatrix needs the two taken together.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * 0 means no gesture, 1 a one-finger pan and 2 a two-finger pinch.
     */
    private int touchMode = 0;
    private GestureDetectorCompat gestureDetector;
    private PointF lastTouch = new PointF();
    private RectF cropRect = new RectF();
    private PointF midPoint = new PointF();
    /**
     * Finger distance when the pinch began; the pinch scale is the current distance divided by
     * this.
     */
    private float oldSpacing = 1f;
    /**
     * Bitmap height from the last fitPageToView; a current bitmap of another height means the page
     * was re-rendered for a zoom.
     */
    private int drawableHeight = 0;
    /**
     * Gap in view pixels kept around the page, set by fitPageToView to a 32nd of the shorter view
     * side.
     */
    private int margin = 0;
    private PdfDocument pdfDocument = null;
    private int pdfPageNo = 1;
    /**
     * Resolution of the current bitmap; one bitmap pixel is 72/dpi PDF points.
     */
    private float dpi = 80;
    /**
     * rendering and pendingPage are read and written under this view's monitor, and pendingPage is
     * -1 when no page is waiting.
     */
    private boolean rendering = false;
    private int pendingPage = -1;
    /**
     * One crop per page in PDF points, indexed by page number minus one; an empty rectangle hides
     * the crop overlay and shows excl_overlay.
     */
    private RectF[] cropRects = null;

    /**
     * The context must be an Activity, since it is cast for inflating and for posting results to
     * the UI thread; in the layout editor setup is skipped.
     */
    public PdfCropView(Context context) {
        super(context);
        if (!isInEditMode())
            setup((Activity) context);
    }

    public PdfCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            setup((Activity) context);
    }

    /**
     * Every page's crop starts as its full page bounds; the overlay is then shown and fitting is
     * deferred to the next pre-draw, when the view has been measured.
     */
    public void setPdfDocument(PdfDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
        cropRects = new RectF[this.pdfDocument.getPageCount()];
        for (int i = 0; i < this.pdfDocument.getPageCount(); ++i) {
            cropRects[i] = this.pdfDocument.getPageBounds(i + 1);
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        cropOverlay.setVisibility(View.VISIBLE);
        cropOverlay.setCropShape(CropOverlayView.CropShape.RECTANGLE);
        cropOverlay.setFixedAspectRatio(false);
        cropOverlay.setGuidelines(0);
        cropOverlay.setOnCropChanged(this);
        setupPreDrawLayout();
    }

    public int getPdfPageNo() {
        return pdfPageNo;
    }

    /**
     * While a render runs, a new request only replaces pendingPage, so of several quick requests
     * only the last one is rendered. Before starting, the overlay is saved into the current page's
     * crop, because it is about to be reloaded for the new page.
     */
    public synchronized void setPageNumber(final int pageNumber) {
        if (rendering) {
            pendingPage = pageNumber;
            return;
        }
        rendering = true;
        pendingPage = -1;
        applyCropToPages(0);
        // Taken before the new bitmap arrives: if the old page was fitted, the new page is
        // refitted when its bitmap no longer fits.
        final boolean wasFit = isFitToView();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int newPage = pageNumber;
                Bitmap rendered;
                // Renders until no page is pending; only the final bitmap is shown, rendered at
                // the current dpi, so the zoom level carries over between pages.
                do {
                    rendered = pdfDocument.renderPage(newPage, dpi);
                    pdfPageNo = newPage;
                    // Taking the request and ending the render hold the same lock as setPageNumber,
                    // so no request falls between them.
                    synchronized (PdfCropView.this) {
                        newPage = pendingPage;
                        pendingPage = -1;
                        rendering = newPage >= 0;
                    }
                } while (newPage >= 0);
                final Bitmap bitmap = rendered;
                activity.runOnUiThread(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        // With savedMatrix equal to imageMatrix, the syncOverlayToMatrix call
                        // below leaves the overlay where it is.
                        savedMatrix.set(imageMatrix);
                        if (wasFit && !isFitToView()) {
                            fitPageToView();
                            syncOverlayToMatrix();
                        }
                        // Loads the new page's stored crop into the overlay, then keeps it within
                        // the bitmap and redraws it.
                        updateCropOverlay();
                        onCropChanged();
                    }
                });
            }
        }).start();
    }

    public RectF[] getCropRects() {
        return cropRects;
    }

    /**
     * Saves the overlay into the current page's crop and, when howMany is not 0, copies that crop
     * to other pages: 2 copies to every other page from the current one (page 3 of 7 gives 3, 5
     * and 7), 3 to all pages, and any other value to the current page and every page after it. An
     * empty crop is not overwritten from the overlay, and the empty rectangle is what gets copied.
     */
    public void applyCropToPages(int howMany) {
        RectF crop = cropRects[pdfPageNo - 1];
        if (!crop.isEmpty()) {
            // The overlay as shown, in screen coordinates of the current matrix.
            crop.set(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(),
                    Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate());
            // View pixels go back to bitmap pixels through the inverse matrix, then to points: at
            // dpi 144 a bitmap x of 288 becomes 288 * 72/144 = 144 points.
            Matrix inv = new Matrix();
            imageMatrix.invert(inv);
            inv.mapRect(crop);
            float scale = 72f/dpi;
            crop.left *= scale;
            crop.top *= scale;
            crop.right *= scale;
            crop.bottom *= scale;
        }

        if (howMany == 0)
            return;
        int from;
        if (howMany == 3)
            from = 1;
        else
            from = pdfPageNo;
        for (int i = from; i <= pdfDocument.getPageCount(); ++i) {
            cropRects[i - 1].set(crop);
            if (howMany == 2)
                ++i;
        }
    }

    /**
     * Reverse of applyCropToPages: points times dpi/72 give bitmap pixels, and imageMatrix places
     * them in the view. The edges are set without invalidating the overlay.
     */
    public void updateCropOverlay() {
        RectF crop = cropRects[pdfPageNo - 1];
        if (crop.isEmpty()) {
            cropOverlay.setVisibility(View.INVISIBLE);
            findViewById(R.id.excl_overlay).setVisibility(View.VISIBLE);
            return;
        }
        cropOverlay.setVisibility(View.VISIBLE);
        findViewById(R.id.excl_overlay).setVisibility(View.INVISIBLE);
        cropRect.set(crop);
        float scale = dpi/ 72f;
        cropRect.left *= scale;
        cropRect.top *= scale;
        cropRect.right *= scale;
        cropRect.bottom *= scale;
        imageMatrix.mapRect(cropRect);
        Edge.LEFT.setCoordinate(cropRect.left);
        Edge.RIGHT.setCoordinate(cropRect.right);
        Edge.TOP.setCoordinate(cropRect.top);
        Edge.BOTTOM.setCoordinate(cropRect.bottom);
    }

    /**
     * Keeps each overlay edge at most one view pixel outside the displayed bitmap, then records
     * the result in cropRect so later syncs start from it. Needs a drawable in the ImageView.
     */
    @Override
    public void onCropChanged() {
        RectF r = new RectF(0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight());
        imageMatrix.mapRect(r);
        if (Edge.LEFT.getCoordinate() < r.left - 1)
            Edge.LEFT.setCoordinate(r.left - 1);
        if (Edge.TOP.getCoordinate() < r.top - 1)
            Edge.TOP.setCoordinate(r.top - 1);
        if (Edge.RIGHT.getCoordinate() > r.right + 1)
            Edge.RIGHT.setCoordinate(r.right + 1);
        if (Edge.BOTTOM.getCoordinate() > r.bottom + 1)
            Edge.BOTTOM.setCoordinate(r.bottom + 1);
        cropRect = new RectF(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(),
                Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate());
        cropOverlay.invalidate();
    }

    /**
     * Only a fitted page is refitted; its crop is saved in points first, because refitting changes
     * dpi and the matrix, and the pre-draw pass loads it back.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (imageView.getDrawable() == null || !isFitToView())
            return;
        applyCropToPages(0);
        setupPreDrawLayout();
    }

    /**
     * The gesture detector sees every event first so double taps reach onDoubleTap; the switch
     * then drives pan and pinch, and every event ends by moving the overlay along with the page.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF p;
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(event);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(imageMatrix);
                lastTouch.set(event.getX(), event.getY());
                cropRect = new RectF(Edge.LEFT.getCoordinate(),
                        Edge.TOP.getCoordinate(),
                        Edge.RIGHT.getCoordinate(),
                        Edge.BOTTOM.getCoordinate());
                touchMode = 1;
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Fingers closer than 5 view pixels do not start a pinch, since a tiny starting
                // distance would make the scale ratio jump.
                oldSpacing = getFingerSpacing(event);
                if (oldSpacing > 5) {
                    // The pinch starts from here: the overlay now shown goes with the saved matrix.
                    savedMatrix.set(imageMatrix);
                    cropRect = new RectF(Edge.LEFT.getCoordinate(),
                            Edge.TOP.getCoordinate(),
                            Edge.RIGHT.getCoordinate(),
                            Edge.BOTTOM.getCoordinate());
                    setMidpoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    p = new PointF(event.getX(), event.getY());
                    // Each move rebuilds from the gesture-start matrix plus the whole offset since
                    // the down event, so clamping does not build up across moves.
                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(p.x - lastTouch.x, p.y - lastTouch.y);
                    clampMatrix();
                } else if (touchMode == 2) {
                    float newSpacing = getFingerSpacing(event);
                    if (newSpacing > 5) {
                        imageMatrix.set(savedMatrix);

                        // For example, fingers going from 100 to 150 pixels apart scale the page
                        // by 1.5 about their starting midpoint.
                        float scale = newSpacing / oldSpacing;
                        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        clampMatrix();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (touchMode == 2) {
                    // High quality rerender
                    rerenderAtDpi();
                }
                // touchMode drops to 0 on ACTION_POINTER_UP too, so a finger left down after a
                // pinch does not pan until the next ACTION_DOWN.
                touchMode = 0;
        }
        syncOverlayToMatrix();
        return super.onTouchEvent(event);
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // handled in onTouchEvent
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent event0, MotionEvent event1, float distanceX, float distanceY) {
        // handled in onTouchEvent
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent event0, MotionEvent event1, float velocityX, float velocityY) {
        return true;
    }

    /**
     * When the page is not a zoomed re-render, a double tap doubles the scale about the tap point
     * and re-renders at the matching dpi.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {

        // If we double-tapped too small or too large, scale back to fit-to-screen.
        if (Math.abs(imageView.getDrawable().getIntrinsicHeight() - drawableHeight) > 1) {
            // The overlay goes from view pixels back to pixels of the zoomed bitmap before the
            // page is refitted.
            Matrix inv = new Matrix();
            if (imageMatrix.invert(inv)) {
                inv.mapRect(cropRect);
            }
            // Current bitmap height; ratio of fit height to it rescales the crop from the zoomed
            // bitmap into the fit bitmap.
            float croppedPageHeight = imageView.getDrawable().getIntrinsicHeight();
            fitPageToView();
            float ratio = imageView.getDrawable().getIntrinsicHeight() / croppedPageHeight;
            cropRect.left *= ratio;
            cropRect.top *= ratio;
            cropRect.right *= ratio;
            cropRect.bottom *= ratio;
            imageMatrix.mapRect(cropRect);
            Edge.LEFT.setCoordinate(cropRect.left);
            Edge.TOP.setCoordinate(cropRect.top);
            Edge.RIGHT.setCoordinate(cropRect.right);
            Edge.BOTTOM.setCoordinate(cropRect.bottom);
            cropOverlay.invalidate();
            return true;
        }

        // The zoom starts from savedMatrix, the matrix at the start of the touch.
        imageMatrix.set(savedMatrix);
        imageMatrix.postScale(2.0f, 2.0f, e.getX(), e.getY());
        clampMatrix();
        syncOverlayToMatrix();
        rerenderAtDpi();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return true;
    }

    /**
     * Runs only once a document is set: the crop is stored in points before children see the
     * change, and the page is refitted on the next pre-draw, when the new size is known.
     */
    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        if (cropRects != null)
            applyCropToPages(0);
        super.dispatchConfigurationChanged(newConfig);
        if (cropRects != null)
            setupPreDrawLayout();
    }

    /**
     * Inflates the layout into this view and registers this view for both plain and double-tap
     * gesture callbacks.
     */
    private void setup(Activity activity) {
        this.activity = activity;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.pdf_crop_view, this, true);
        imageView = findViewById(R.id.pdf_image_view);
        cropOverlay = findViewById(R.id.crop_overlay_view);
        gestureDetector =  new GestureDetectorCompat(activity, this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Renders the page so it just fits inside the view less a margin of a 32nd of the shorter
     * side, e.g. 33 pixels for a 1080 by 1920 view. The limiting side sets dpi: a 612 by 792 point
     * page in a 1014 by 1854 area is limited by width, so dpi = 72 * 1014 / 612, about 119.
     * Renders on the calling thread and records the bitmap height as drawableHeight.
     */
    @SuppressWarnings("deprecation")
    void fitPageToView() {
        margin = imageView.getHeight();
        if (margin > imageView.getWidth())
            margin = imageView.getWidth();
        margin /= 32;
        RectF v = new RectF(imageView.getLeft() + margin, imageView.getTop() + margin, imageView.getWidth() - margin, imageView.getHeight() - margin);
        RectF r = pdfDocument.getPageBounds(pdfPageNo);
        boolean w = v.height()/v.width() > r.height()/r.width(); // white margins on top or bottom
        if (w) {
            dpi = 72f * v.width()/r.width();
        } else {
            dpi = 72f * v.height()/r.height();
        }
        Bitmap bitmap =pdfDocument.renderPage(pdfPageNo, dpi);
        imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        int width = imageView.getDrawable().getIntrinsicWidth();
        int height = imageView.getDrawable().getIntrinsicHeight();
        // CENTER places the bitmap in the middle of the target area; since it was rendered at the
        // fitted size, the scale comes out close to 1.
        imageMatrix.setRectToRect(new RectF(0, 0, width, height), v, Matrix.ScaleToFit.CENTER);
        drawableHeight = height;
    }

    /**
     * Per axis, a page smaller than the view less both margins is centred; otherwise a gap wider
     * than the margin at one edge is closed by moving that edge to the margin. Centring example:
     * in a 1000-pixel-wide view a page from 100 to 700 shifts by (1000 - 700 - 100)/2 = 100, to
     * 200 to 800.
     */
    private void clampMatrix() {
        if (imageView == null || imageView.getDrawable() == null)
            return;
        float[] v = new float[] {0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight()};
        imageMatrix.mapPoints(v);
        int margTotal = margin * 2;
        if (v[2] - v[0] < imageView.getWidth() - margTotal)
            imageMatrix.postTranslate((imageView.getWidth() - v[2] - v[0])/2, 0);
        else if (v[0] > margin)
            imageMatrix.postTranslate(margin - v[0], 0);
        else if (v[2] < imageView.getWidth() - margin)
            imageMatrix.postTranslate(imageView.getWidth() - margin - v[2], 0);
        if (v[3] - v[1] < imageView.getHeight() - margTotal)
            imageMatrix.postTranslate(0, (imageView.getHeight() - v[3] - v[1])/2);
        else if (v[1] > margin)
            imageMatrix.postTranslate(0, margin - v[1]);
        else if (v[3] < imageView.getHeight() - margin)
            imageMatrix.postTranslate(0, imageView.getHeight() - margin - v[3]);
    }

    /**
     * Replaces the scaled bitmap with one rendered at the scale now shown, so the matrix can drop
     * its scale and keep only its pan. A bitmap 1000 pixels wide at scale 2 shows 2000 pixels, and
     * for a 612-point-wide page that gives dpi = 72 * 2000 / 612, about 235. The larger displayed
     * side decides the dpi.
     */
    @SuppressWarnings("deprecation")
    private void rerenderAtDpi() {
        float[] m = new float[9];
        imageMatrix.getValues(m);
        float xscale = m[Matrix.MSCALE_X];
        float xpan = m[Matrix.MTRANS_X];
        float ypan = m[Matrix.MTRANS_Y];
        float croppedPageWidth = xscale * imageView.getDrawable().getIntrinsicWidth();
        float croppedPageHeight = xscale * imageView.getDrawable().getIntrinsicHeight();
        RectF r = pdfDocument.getPageBounds(pdfPageNo);
        // Prime dpi: 72*croppedPageWidth == dpi*r.width();
        float primeDpi = (croppedPageWidth  > croppedPageHeight)
                ? 72f * croppedPageWidth / r.width() : 72f * croppedPageHeight / r.height();
        AppLog.log("dpi = " + primeDpi);
        // Above 500 dpi nothing is re-rendered and the scaled matrix stays as it is.
        if (primeDpi > 500) {
            return;
        }
        dpi = primeDpi;
        Bitmap bitmap = pdfDocument.renderPage(pdfPageNo, dpi);
        imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        // The new bitmap already has the displayed size, so the old pan alone keeps the page in
        // place.
        imageMatrix = new Matrix();
        imageMatrix.postTranslate(xpan, ypan);
        // The matrix and the overlay snapshot are reset together, so the next syncOverlayToMatrix
        // leaves the overlay where it is.
        savedMatrix.set(imageMatrix);
        cropRect.set(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(),
                Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate());
        imageView.setImageMatrix(imageMatrix);
        cropOverlay.invalidate();
        clampMatrix();
    }

    /**
     * True when the matrix scale is within 0.001 of 1 and the bitmap height is within 2 pixels of
     * the height fitPageToView rendered; needs a drawable.
     */
    private boolean isFitToView() {
        float[] m = new float[9];
        imageMatrix.getValues(m);
        float xscale = m[Matrix.MSCALE_X];
        return (Math.abs(1 - xscale) < 0.001 && Math.abs(imageView.getDrawable().getIntrinsicHeight() -drawableHeight) < 2);
    }

    /*
    Transform overlay rect to be together with the pdf view matrix.
     */
    private void syncOverlayToMatrix() {
        RectF r = new RectF(cropRect);
        Matrix inv = new Matrix();
        // If savedMatrix cannot be inverted, the overlay rectangle is passed to imageMatrix
        // unchanged.
        if (savedMatrix.invert(inv)) {
            inv.mapRect(r);
        }
        imageMatrix.mapRect(r);
        Edge.LEFT.setCoordinate(r.left);
        Edge.TOP.setCoordinate(r.top);
        Edge.RIGHT.setCoordinate(r.right);
        Edge.BOTTOM.setCoordinate(r.bottom);
        cropOverlay.invalidate();
        // Also hands imageMatrix to the ImageView, which is how pan and zoom changes become
        // visible.
        imageView.setImageMatrix(imageMatrix);
    }

    /**
     * Defers fitting to just before the next draw, when the ImageView has a size; the listener
     * removes itself first so it runs only once.
     */
    private void setupPreDrawLayout() {
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                fitPageToView();

                imageView.setImageMatrix(imageMatrix);
                float[] v = new float[] {0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight()};
                imageMatrix.mapPoints(v);
                cropOverlay.setBitmapRect(new Rect(0, 0, imageView.getWidth(), imageView.getHeight()));

                // The overlay first covers the whole page, one pixel outside each edge;
                // updateCropOverlay then replaces it with the page's stored crop, or hides it when
                // that crop is empty.
                Edge.LEFT.setCoordinate(v[0] - 1);
                Edge.TOP.setCoordinate(v[1] - 1);
                Edge.RIGHT.setCoordinate(v[2] + 1);
                Edge.BOTTOM.setCoordinate(v[3] + 1);

                cropRect = new RectF(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(),
                        Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate());
                savedMatrix.set(imageMatrix);
                updateCropOverlay();
                // Returning true lets the pending draw go ahead.
                return true;
            }
        };
        imageView.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    // Determine the space between the first two fingers
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
