/*
 * Drives the crop screen under Robolectric through HostApp: most tests install the host package,
 * start MainActivity with a PDF from TestPdfs and answer its getPaths request. They then check
 * page rendering, touch handling, drawer and menu actions, saved crop files and the result
 * returned to the host. Crops are read through PdfCropView.getCropRects, one RectF per page in the
 * same units as LETTER and A5. They are changed through setCrop, which writes the current page's
 * entry and refreshes the overlay. Asynchronous work such as rendering, dialog clicks and file
 * cleanup is awaited with HostApp.idleUntil, which advances the main looper in 10 ms steps.
 */
package com.weldabex.avarPdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.weldabex.TtsSetup.CldWrapper;
import com.weldabex.TtsSetup.SimpleBrowserActivity;
import com.weldabex.avar.HostApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Bounds that the crops of odd pages start at, matching the Letter pages TestPdfs makes.
     */
    private static final RectF LETTER = new RectF(0, 0, 612, 792);
    /**
     * Even pages start at these fractional sizes, so comparisons go through assertRect's
     * tolerance.
     */
    private static final RectF A5 = new RectF(0, 0, 419.53f, 595.28f);
    /**
     * Fits inside a Letter page but reaches past A5's 419.53 width and 595.28 height;
     * drawerActions still expects it copied unchanged onto A5 pages.
     */
    private static final RectF CROP = new RectF(40, 60, 500, 700);

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so tests that reuse a name
     * such as three.pdf do not see each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Installs version 8060200, which gets the getPaths request where 8050549 does not, and
     * answers that request with paths. Returns the controller once the screen has resumed and laid
     * out; a null licenceLevel leaves PDF_CROP_FULL out of the intent.
     */
    private ActivityController<MainActivity> open(File pdf, Integer licenceLevel) {
        HostApp.install(8060200);
        ActivityController<MainActivity> c = HostApp.startCrop(pdf.getPath(), licenceLevel);
        HostApp.answerGetPaths(c, true);
        return c;
    }

    private static PdfCropView cropView(Activity a) {
        return a.findViewById(R.id.pdf_crop_view);
    }

    /**
     * Compares each side within 0.5 so float rounding does not fail a match, and names both
     * rectangles in the failure message.
     */
    private static void assertRect(RectF expected, RectF actual) {
        String msg = expected + " != " + actual;
        assertEquals(msg, expected.left, actual.left, 0.5);
        assertEquals(msg, expected.top, actual.top, 0.5);
        assertEquals(msg, expected.right, actual.right, 0.5);
        assertEquals(msg, expected.bottom, actual.bottom, 0.5);
    }

    /** Sets the crop of the current page as the overlay shows it. */
    private static void setCrop(Activity a, RectF crop) {
        PdfCropView v = cropView(a);
        // getPdfPageNo is 1-based while the crop array is 0-based, so on page 1 this writes index
        // 0.
        v.getCropRects()[v.getPdfPageNo() - 1].set(crop);
        v.updateCropOverlay();
    }

    private static void turnTo(Activity a, int page) {
        CustomIntSlider slider = a.findViewById(R.id.page_turner);
        ImageView image = a.findViewById(R.id.pdf_image_view);
        Drawable before = image.getDrawable();
        // Slider progress is 0-based, so page 4 sends progress 3; fromUser is true, as for a drag
        // by the user.
        slider.onProgressChanged((SeekBar) slider.getChildAt(0), page - 1, true);
        // Returns once the rendered page has replaced the old drawable; if the view keeps the same
        // drawable, idleUntil fails after ten seconds.
        HostApp.idleUntil(() -> image.getDrawable() != before);
    }

    /**
     * Event time used by touch; JUnit makes a new instance per test, so each test's first event is
     * at 500 ms.
     */
    private long clock = 0;

    /** Sends one touch event with the pointers at the given x, y pairs, each 500 ms after the last. */
    private void touch(PdfCropView v, int action, float... xy) {
        // One pointer per x, y pair, with ids 0, 1, ... in argument order; a trailing odd value is
        // ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event shares down time 0 and comes 500 ms after the previous one, e.g. the third
        // touch of a test is at 1500 ms.
        clock += 500;
        // The zeros and ones after the coordinates are metaState and buttonState 0, x and y
        // precision 1, and deviceId, edgeFlags, source and flags 0.
        v.onTouchEvent(MotionEvent.obtain(0, clock, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void navigate(Activity a, int id) {
        // Calls the activity's item handler directly with the menu item, so the drawer never has
        // to be opened.
        NavigationView nav = a.findViewById(R.id.nav_view);
        ((MainActivity) a).onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    private static void confirm() {
        // Takes the most recent dialog Robolectric recorded; if the action showed none, this
        // clicks an older dialog or fails on null.
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition still runs the looper one 10 ms step, so work posted by the
        // click gets done.
        HostApp.idleUntil(() -> true);
    }

    private static File cropFile(File pdf) {
        // The name comes from the MD5 of the PDF's path plus .pdfCrop in the app's external files
        // dir, so it depends on where the PDF is, not on its content.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                CldWrapper.computeMd5(pdf.getPath()) + ".pdfCrop");
    }

    @Test
    public void opensThePdfOnPageOneWithEachCropAtItsPageBounds() throws IOException {
        MainActivity a = open(TestPdfs.make(tmp.getRoot(), "three.pdf", 3), null).get();
        assertEquals(1, cropView(a).getPdfPageNo());
        CustomIntSlider slider = a.findViewById(R.id.page_turner);
        assertEquals(1, slider.getValue());
        // The maximum is the page count, 3, while the value starts at page 1.
        assertEquals(3, slider.getMax());
        RectF[] crops = cropView(a).getCropRects();
        assertEquals(3, crops.length);
        assertRect(LETTER, crops[0]);
        assertRect(A5, crops[1]);
        assertNotNull(((ImageView) a.findViewById(R.id.pdf_image_view)).getDrawable());
    }

    @Test
    public void aMissingFileShowsItsMessageAndOpensNothing() {
        MainActivity a = open(new File(tmp.getRoot(), "none.pdf"), null).get();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("none.pdf"));
        // With no PDF there is no crop array at all, not an empty one.
        assertNull(cropView(a).getCropRects());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode()); // no PDF_CROP_FILE
    }

    @Test
    public void aHostTooOldIsToldToUpdateAndTheScreenCloses() {
        // A version code below the one open() installs; the screen must send no getPaths request
        // and show avar_ver_err instead.
        HostApp.install(8050549);
        MainActivity a = HostApp.startCrop("x.pdf", null).get();
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.avar_ver_err), shadowOf(dlg).getMessage().toString());
        // The neutral button dismisses the dialog, and the activity finishes.
        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        HostApp.idleUntil(() -> true);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aGetPathsReplyWithoutPathsAsksToReinstall() {
        HostApp.install(8060200);
        ActivityController<MainActivity> c = HostApp.startCrop("x.pdf", null);
        // peek leaves the request queued, so answerGetPaths can still take it.
        assertEquals(HostApp.PACKAGE, shadowOf(c.get()).peekNextStartedActivity().getPackage()); // no other app answers
        // A reply with no extras, the kind a host without the paths sends.
        HostApp.answerGetPaths(c, false);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(c.get().getString(R.string.avar_reinstall), shadowOf(dlg).getMessage().toString());
    }

    @Test
    public void turningThePageRendersItAndShowsItsOwnCrop() throws IOException {
        MainActivity a = open(TestPdfs.make(tmp.getRoot(), "three.pdf", 3), null).get();
        // An empty crop marks page 2 as excluded; page 3 keeps its bounds, so the overlay should
        // hide again there.
        cropView(a).getCropRects()[1].setEmpty();
        View excluded = a.findViewById(R.id.excl_overlay);
        ImageView image = a.findViewById(R.id.pdf_image_view);
        // Ratio of page 1's render, taken before turning replaces the drawable.
        float letterRatio = image.getDrawable().getIntrinsicHeight() / (float) image.getDrawable().getIntrinsicWidth();

        turnTo(a, 2);
        assertEquals(2, cropView(a).getPdfPageNo());
        float a5Ratio = image.getDrawable().getIntrinsicHeight() / (float) image.getDrawable().getIntrinsicWidth();
        // 595.28 / 419.53 is about 1.419 and 792 / 612 about 1.294; the 0.02 tolerance keeps the
        // two apart, so this proves page 2 was rendered at A5 shape.
        assertEquals(595.28 / 419.53, a5Ratio, 0.02);
        assertEquals(792.0 / 612, letterRatio, 0.02);
        assertEquals(View.VISIBLE, excluded.getVisibility());

        turnTo(a, 3);
        assertEquals(View.INVISIBLE, excluded.getVisibility());
        assertRect(LETTER, cropView(a).getCropRects()[2]);
    }

    @Test
    public void panningThenPinchingKeepsTheCrop() throws IOException {
        MainActivity a = open(TestPdfs.make(tmp.getRoot(), "two.pdf", 2), null).get();
        PdfCropView v = cropView(a);
        setCrop(a, CROP);
        // Fed straight to onDoubleTap, outside touch, so it does not advance clock.
        v.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // A one-finger drag of 40 right and 30 down.
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 140, 130);
        touch(v, MotionEvent.ACTION_UP, 140, 130);
        // Reading the crop back after the pan must give CROP again, so moving the view may not
        // shift the crop on the page.
        v.applyCropToPages(0);
        assertRect(CROP, v.getCropRects()[0]);

        touch(v, MotionEvent.ACTION_DOWN, 140, 130);
        touch(v, MotionEvent.ACTION_MOVE, 100, 100);
        // << binds tighter than |, so this is ACTION_POINTER_DOWN for pointer index 1: a second
        // finger lands at 200, 200 while the first stays at 100, 100.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200);
        v.applyCropToPages(0);
        assertRect(CROP, v.getCropRects()[0]);
    }

    @Test
    public void drawerActionsCopyResetAndExcludeCrops() throws IOException {
        ActivityController<MainActivity> c = open(TestPdfs.make(tmp.getRoot(), "five.pdf", 5), null);
        MainActivity a = c.get();
        RectF[] crops = cropView(a).getCropRects();

        setCrop(a, CROP);
        navigate(a, R.id.nav_crop_all);
        // crop_all waits for confirmation: until the dialog's OK, page 5 still has its Letter
        // bounds.
        assertRect(LETTER, crops[4]);
        confirm();
        // All five pages now hold CROP unchanged, including the A5 pages 2 and 4.
        for (RectF r : crops)
            assertRect(CROP, r);

        navigate(a, R.id.nav_reset_all);
        confirm();
        assertRect(LETTER, crops[0]);
        assertRect(A5, crops[3]);

        setCrop(a, CROP);
        // crop_odd applies at once, with no dialog: pages 1, 3 and 5 (indices 0, 2, 4) get page
        // 1's crop, while page 2 keeps A5.
        navigate(a, R.id.nav_crop_odd);
        assertRect(CROP, crops[2]);
        assertRect(CROP, crops[4]);
        assertRect(A5, crops[1]);

        // Resets only the current page, page 1, back to Letter; page 3 keeps CROP.
        navigate(a, R.id.nav_reset_page);
        assertRect(LETTER, crops[0]);
        assertRect(CROP, crops[2]);

        turnTo(a, 4);
        setCrop(a, CROP);
        // Copies page 4's crop to the pages after it, so page 5 holds CROP while page 2, before
        // it, keeps A5.
        navigate(a, R.id.nav_crop_following);
        assertRect(CROP, crops[4]);
        assertRect(A5, crops[1]);

        navigate(a, R.id.nav_crop_range);
        Intent rangeRequest = shadowOf(a).getNextStartedActivity();
        // The range screen is offered the current page, 4, through the last page, 5.
        assertEquals(4, rangeRequest.getIntExtra("RANGE_FIRST", 0));
        assertEquals(5, rangeRequest.getIntExtra("RANGE_LAST", 0));
        CropRangeActivity range = Robolectric.buildActivity(CropRangeActivity.class, rangeRequest).setup().get();
        ((android.widget.EditText) range.findViewById(R.id.range_first)).setText("1");
        ((android.widget.RadioButton) range.findViewById(R.id.every2ndPage)).setChecked(true);
        range.onOk(null);
        // Typing 1 as the first page and choosing every second page picks pages 1, 3 and 5. The
        // result goes back to the crop screen, so page 1 moves from Letter to page 4's CROP while
        // page 2 stays A5.
        shadowOf(a).receiveResult(rangeRequest, Activity.RESULT_OK, shadowOf(range).getResultIntent());
        assertRect(CROP, crops[0]);
        assertRect(A5, crops[1]);

        // Excluding page 4 empties its crop and shows the exclusion overlay.
        navigate(a, R.id.nav_excl_page);
        assertTrue(crops[3].isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.excl_overlay).getVisibility());
        // Including page 4 again restores CROP, the crop it had before, not its A5 bounds.
        navigate(a, R.id.nav_inc_page);
        assertRect(CROP, crops[3]);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.excl_overlay).getVisibility());
    }

    @Test
    public void cropsPersistPerPdf() throws IOException {
        File pdf = TestPdfs.make(tmp.getRoot(), "three.pdf", 3);
        ActivityController<MainActivity> c = open(pdf, null);
        setCrop(c.get(), CROP);
        // Pausing is what writes the crop file read below.
        c.pause();
        List<String> lines = Files.readAllLines(cropFile(pdf).toPath());
        assertEquals("!pdf: " + pdf.getPath(), lines.get(0));
        assertEquals("!ver: 1", lines.get(1));
        // Two header lines plus one line per page: 2 + 3 = 5.
        assertEquals(5, lines.size());
        c.destroy();

        // Reopening the same path loads CROP for page 1. A different path with the same page count
        // gets no saved crops, because the file name comes from the path.
        assertRect(CROP, cropView(open(pdf, null).get()).getCropRects()[0]);
        File other = TestPdfs.make(tmp.getRoot(), "other.pdf", 3);
        assertRect(LETTER, cropView(open(other, null).get()).getCropRects()[0]);
    }

    @Test
    public void finishingReturnsTheCropFileAndCleansOldOnes() throws IOException {
        File pdf = TestPdfs.make(tmp.getRoot(), "three.pdf", 3);
        MainActivity a = open(pdf, null).get();
        File dir = a.getExternalFilesDir(null);
        File old = new File(dir, "old.pdfCrop");
        Files.write(old.toPath(), "[0.0,0.0][1.0,1.0]\n".getBytes());
        // Eight days old by its timestamp; the test expects finishing to delete it.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        File orphan = new File(dir, "orphan.pdfCrop");
        // Points to a PDF that does not exist, so it is expected to be removed.
        Files.write(orphan.toPath(), "!pdf: /no/such.pdf\n".getBytes());
        File kept = new File(dir, "kept.pdfCrop");
        // Points to the open PDF, which exists, so it must stay.
        Files.write(kept.toPath(), ("!pdf: " + pdf.getPath() + "\n").getBytes());

        shadowOf(a).clickMenuItem(R.id.action_finish);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(cropFile(pdf).getPath(), shadowOf(a).getResultIntent().getStringExtra("PDF_CROP_FILE"));
        // The cleanup runs after finish, so the test waits for both deletions.
        HostApp.idleUntil(() -> !old.exists() && !orphan.exists());
        assertTrue(kept.exists());
        assertTrue(cropFile(pdf).exists());
    }

    @Test
    public void menuOpensAboutAndHelpInABrowserOrTheBuiltInOne() throws IOException {
        MainActivity a = open(TestPdfs.make(tmp.getRoot(), "one.pdf", 1), null).get();
        shadowOf(a).clickMenuItem(R.id.action_about);
        assertEquals(InfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no registered activity resolves, such as the help VIEW intent here. The screen is then
        // expected to open SimpleBrowserActivity with the same URL in its url extra.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(a).clickMenuItem(R.id.action_help);
        Intent builtIn = shadowOf(a).getNextStartedActivity();
        assertEquals(SimpleBrowserActivity.class.getName(), builtIn.getComponent().getClassName());
        assertEquals(help.getDataString(), builtIn.getStringExtra("url"));
    }

    @Test
    public void theAdSlotShowsOnlyWithoutAFullLicence() throws IOException {
        File pdf = TestPdfs.make(tmp.getRoot(), "one.pdf", 1);
        assertEquals(View.VISIBLE, open(pdf, null).get().findViewById(R.id.ad_view).getVisibility());
        // A PDF_CROP_FULL of 1 sets the ad view to GONE; leaving the extra out keeps it VISIBLE.
        assertEquals(View.GONE, open(pdf, 1).get().findViewById(R.id.ad_view).getVisibility());
    }
}
