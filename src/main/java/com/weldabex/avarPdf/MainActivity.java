/*
 * Runs the PDF crop editor that another app (package com.weldabex.avar) launches with a PDF path.
 * On start it asks that host app for its native library and data folders, loads the native library
 * from there, then opens the PDF into the crop view. The page slider and navigation drawer edit
 * one crop rectangle per page. The rectangles persist in a per-document ".pdfCrop" file that is
 * saved on pause, reloaded on resume, and returned to the caller when cropping finishes. Stale
 * crop files are deleted in the background as the activity closes.
 */
package com.weldabex.avarPdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.weldabex.TtsNativeLib.PdfDocument;
import com.weldabex.TtsNativeLib.PdfSupport;
import com.weldabex.TtsSetup.AppHelper;
import com.weldabex.TtsSetup.AppLog;
import com.weldabex.TtsSetup.FileUtils;
import com.weldabex.TtsSetup.SimpleBrowserActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Both paths come from the host app's reply; nativeLibsPath stays null until that reply
     * arrives and the library loads, and it is reset to null if loading fails.
     */
    private String nativeLibsPath, externalFilesPath;
    /**
     * Installed version code of the host app, or 0 until read; it decides whether the host is
     * asked for paths and whether crop files get header lines.
     */
    private int avarVersionCode = 0;
    /**
     * Default folder reported by the host app, kept static so it is reachable without this
     * instance.
     */
    static String defaultPath;
    /**
     * The open document, or null when none is open; every method that reads crop data first checks
     * it for null, and finishCropping nulls it so the later onPause save is skipped.
     */
    private PdfDocument pdfDocument = null;
    private PdfCropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.init("avarPdf");

        PackageSignature.initialize(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        cropView = findViewById(R.id.pdf_crop_view);

        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (pdfDocument != null) {
                    // Page numbers in the view are 1-based, so pNum is the array index; page 3
                    // gives pNum 2, so odd is true and only the odd-pages item shows.
                    int pNum = cropView.getPdfPageNo() - 1;
                    boolean odd = (pNum % 2 == 0);
                    navigationView.getMenu().findItem(R.id.nav_crop_odd).setVisible(odd);
                    navigationView.getMenu().findItem(R.id.nav_crop_even).setVisible(!odd);
                    // A page whose right edge was negated by the exclude item has an empty
                    // rectangle, so the include item replaces exclude while the drawer is open.
                    boolean isEmpty = cropView.getCropRects()[pNum].isEmpty();
                    navigationView.getMenu().findItem(R.id.nav_inc_page).setVisible(isEmpty);
                    navigationView.getMenu().findItem(R.id.nav_excl_page).setVisible(!isEmpty);
                }
                super.onDrawerOpened(drawerView);
            }
        });
        // find native libs
        if (nativeLibsPath == null) {
            // The host app's version code gates the path request: below 8050550, or when no
            // activity answers the intent, a blocking dialog closes this screen.
            avarVersionCode = PackageSignature.getVersionCode("com.weldabex.avar");
            boolean showDlg = true;
            if (avarVersionCode >= 8050550) {
                Intent intent = new Intent("com.weldabex.avar.CMD");
                // Only the host app answers: its reply names the folder whose native library is loaded.
                intent.setPackage("com.weldabex.avar");
                intent.putExtra("COMMAND", "getPaths");
                try {
                    // The reply arrives in onActivityResult under GET_NATIVE_PATHS, where the PDF
                    // is actually opened.
                    startActivityForResult(intent, GET_NATIVE_PATHS);
                    showDlg = false;
                } catch (ActivityNotFoundException e) {
                }
            }
            if (showDlg) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.avar_ver_err);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // Not cancelable, so the only way out is OK, which finishes the activity.
                builder.setCancelable(false)
                        .create().show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Back with the drawer closed saves the crops and ends the activity, as the finish
            // items do.
            finishCropping();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.action_about) {
            startActivity(new Intent(this, InfoActivity.class));
            handled = true;
        } else if (id == R.id.action_help) {
            openHelp(this);
        } else if (id == R.id.action_finish) {
            finishCropping();
        }
        // Only the about item marks the event handled; help and finish also run their action and
        // then pass to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_crop_all) {
            AppHelper.showConfirm(this, R.string.please_confirm, R.string.crop_all_sure,
                    android.R.string.yes, android.R.string.no, 0, false, new AppHelper.ConfirmListener() {
                @Override
                public void onPositive(DialogInterface dialog, boolean cbVal) {
                    // The argument picks how far the current page's crop is copied; the menu uses
                    // 3 for all pages, 2 for odd or even pages and 1 for following pages.
                    cropView.applyCropToPages(3);
                }
            });

        } else if (id == R.id.nav_crop_even || id == R.id.nav_crop_odd) {
                cropView.applyCropToPages(2);

        } else if (id == R.id.nav_crop_range) {
            Intent intent = new Intent(this, CropRangeActivity.class);
            // The range screen opens with the current page as the first page and the last page of
            // the document as the last.
            intent.putExtra("RANGE_FIRST", cropView.getPdfPageNo());
            intent.putExtra("RANGE_LAST", pdfDocument.getPageCount());
            startActivityForResult(intent, GET_RANGE);

        } else if (id == R.id.nav_crop_following) {
            cropView.applyCropToPages(1);

        } else if (id == R.id.nav_reset_page) {
            int pageNum = cropView.getPdfPageNo() - 1;
            // Replaces the array slot with the page's full bounds; getPageBounds takes the 1-based
            // page number, hence pageNum + 1.
            cropView.getCropRects()[pageNum] = pdfDocument.getPageBounds(pageNum + 1);
            cropView.updateCropOverlay();
            cropView.fitPageToView();

        } else if (id == R.id.nav_reset_all) {
            AppHelper.showConfirm(this, R.string.please_confirm, R.string.reset_sure,
                    android.R.string.yes, android.R.string.no, 0, false, new AppHelper.ConfirmListener() {
                @Override
                public void onPositive(DialogInterface dialog, boolean cbVal) {
                    // Same reset as for one page, applied to every page from 1 to the page count.
                    for(int p = 1; p <= pdfDocument.getPageCount(); p++) {
                        cropView.getCropRects()[p - 1] = pdfDocument.getPageBounds(p);
                    }
                    cropView.updateCropOverlay();
                    cropView.fitPageToView();
                }
            });

        } else if (id == R.id.nav_excl_page || id == R.id.nav_inc_page) {
            int pageNum = cropView.getPdfPageNo() - 1;
            RectF r = cropView.getCropRects()[pageNum];
            // Negating right toggles the page: with left 10 and right 200, right becomes -200,
            // left >= right makes the rectangle empty, and a second toggle restores 200.
            r.right = - r.right;
            cropView.updateCropOverlay();

        } else if (id == R.id.nav_finish) {
            finishCropping();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes after any item, including those that only open a dialog or another
        // screen.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pdfDocument != null) {
            // Releases the native document if finishCropping has not already closed it.
            pdfDocument.close();
        }
        pdfDocument = null;
    }

    @Override public void onPause(){
        AdManager.pauseAds(this);
        // Crops are written on every pause, so leaving for the range screen or the background
        // keeps them on disk.
        saveCropRects();
        super.onPause();
    }

    @Override public void onResume(){
        super.onResume();
        // Reloading on resume brings back what onPause wrote; before a document is open it returns
        // at once.
        loadCropRects();
        AdManager.resumeAds(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Request codes passed to startActivityForResult to tell the three kinds of results apart.
     */
    static final int GET_NATIVE_PATHS = 100;
    static final int GET_RANGE = 101;
    static final int GET_PDF_FILE = 102;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch(requestCode) {
            case GET_NATIVE_PATHS: {
                // A cancelled or failed reply from the host leaves the activity open with no
                // document and no dialog.
                if (resultCode == RESULT_OK) {
                    nativeLibsPath = data.getStringExtra("NATIVE_LIBS");
                    externalFilesPath = data.getStringExtra("EXTERNAL_FILES");
                    defaultPath = data.getStringExtra("DEFAULT_PATH");
                    if (nativeLibsPath != null && externalFilesPath != null) {
                        try {
                            // The native library file is loaded only when initNativeLibs returns a
                            // positive count for that folder; otherwise nativeLibsPath is nulled
                            // so the reinstall dialog below is shown.
                            if (PdfSupport.initNativeLibs(nativeLibsPath) > 0) {
                                System.load(nativeLibsPath + "/libWeldabex_avar.so");
                                PdfSupport.initialize(this, externalFilesPath);
                            } else {
                                nativeLibsPath = null;
                            }
                        } catch (UnsatisfiedLinkError err) {
                            nativeLibsPath = null;
                            err.printStackTrace();
                        }
                    }
                    // got path from avar, check if data is available
                    if (nativeLibsPath != null && externalFilesPath != null) {
                        String pdfFileName = getIntent().getStringExtra("PDF_FILE_NAME");
                        // The PDF name comes from the intent that started this activity, not from
                        // the host's reply.
                        if (pdfFileName == null) {
                            // direct run from launcher: wait for pdf from avar
                            startActivity(new Intent(this, InfoActivity.class));
                            finish();
                            break;
                        }
                        String pdfPassword = getIntent().getStringExtra("PDF_PASSWORD");
                        // The licence level defaults to 0 when the caller does not send one; an
                        // existing AdManager is updated rather than replaced.
                        int licLevel = getIntent().getIntExtra("PDF_CROP_FULL", 0);
                        if (AdManager.getInstance() == null)
                            new AdManager(this, licLevel);
                        else
                            AdManager.getInstance().setLicenseLevel(licLevel);
                        AdManager.getInstance().startAds(this);
                        openPdf(pdfFileName, pdfPassword);
                        break;
                    }
                    // have no data from avar: something is wrong...
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.avar_reinstall);
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.setCancelable(false)
                            .create().show();
                    // Returning here skips super.onActivityResult, unlike every other path through
                    // this method.
                    return;
                }
                break;
            }
            case GET_RANGE:
                if (resultCode == RESULT_OK && data != null) {
                    int firstPg = data.getIntExtra("RANGE_FIRST", -1);
                    int lastPg = data.getIntExtra("RANGE_LAST", -1);
                    // Every second page steps by 2, anything else by 1; a range of 3 to 9 with
                    // step 2 copies the current crop onto pages 3, 5, 7 and 9.
                    int step = data.getIntExtra("RANGE_APPLY", R.id.allPages) == R.id.every2ndPage? 2 : 1;
                    int curPg = cropView.getPdfPageNo() - 1;
                    RectF curCrop = cropView.getCropRects()[curPg];
                    for (int p = firstPg; p <= lastPg ; p += step) {
                        // set copies the values into each page's own rectangle, so the pages share
                        // no RectF objects with the current page.
                        cropView.getCropRects()[p - 1].set(curCrop);
                    }
                    // Saved right away so the copied crops survive even if the activity is killed
                    // before onPause.
                    saveCropRects();
                    cropView.updateCropOverlay();
                    cropView.fitPageToView();
                }
                break;
            case GET_PDF_FILE:
                if (resultCode == RESULT_OK && data != null) {
                    String pdfFileName = data.getStringExtra("RESULT_PATH");
                    if (pdfFileName != null) {
                        SharedPreferences prefs = getSharedPreferences("avarPdf", MODE_PRIVATE);
                        // The folder of the chosen file is stored so the next file choice can
                        // start there.
                        prefs.edit().putString("START_PATH", new File(pdfFileName).getParent()).commit();

                        if (AdManager.getInstance() == null) {
                            // Without a licence level from a caller, the AdManager is built with
                            // its other constructor and started at once.
                            new AdManager(this);
                            AdManager.getInstance().startAds(this);
                        }
                        openPdf(pdfFileName, null);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean openPdf(String pdfFileName, String pdfPassword) {
        // Only one native document is open at a time; the old one is closed before it is replaced.
        if (pdfDocument != null)
            pdfDocument.close();
        pdfDocument = new PdfDocument(pdfFileName, pdfPassword);
        if (pdfDocument.isOpen()) {
            cropView.setPdfDocument(pdfDocument);
            CustomIntSlider slider = findViewById(R.id.page_turner);
            slider.setMin(1);
            // The slider spans page 1 to the page count and starts on the page the crop view
            // reports.
            slider.setMax(pdfDocument.getPageCount());
            slider.setValue(cropView.getPdfPageNo());
            return true;
        } else {
            AppLog.showMessage(this, "File does not exit: " + pdfFileName);
            // On failure the field goes back to null, so loading, saving and the drawer logic skip
            // crop work.
            pdfDocument = null;
            return false;
        }
    }

    private void loadCropRects() {
        if (pdfDocument == null)
            return;
        // Splitting "[1.0,2.0][3.0,4.0]" on brackets and commas gives "", "1.0", "2.0", "", "3.0",
        // "4.0", so left, top, right and bottom sit at indexes 1, 2, 4 and 5.
        Pattern rectPatt = Pattern.compile("[\\[,\\]]", 0);
        String cfn = getExternalFilesDir(null) + "/"  +
                pdfDocument.getMd5() + ".pdfCrop";
        File f = new File(cfn);
        RectF[] rects = cropView.getCropRects();
        // With no file the crop view keeps the rectangles it already holds.
        if (!f.exists()) // use default values
            return;
        BufferedReader br = null;
        try {
            br= new BufferedReader(new FileReader(f));
            String l;
            int pCnt = 0;
            while((l = br.readLine()) != null) {
                // Header lines starting with "!" are skipped, so files with and without headers
                // load the same way.
                if (l.startsWith("[")) {
                    // RectF.toShortString() results: "[l,t][r,b]"
                    String []sa = rectPatt.split(l);
                    // Lines beyond the page count are counted but ignored, and missing lines leave
                    // those pages unchanged.
                    if (pCnt < rects.length) {
                        rects[pCnt].set(AppHelper.parseFloat(sa[1]),AppHelper.parseFloat(sa[2]),
                                AppHelper.parseFloat(sa[4]), AppHelper.parseFloat(sa[5]));
                    }
                    pCnt++;
                }
            }
        } catch (Exception ex) {
        } finally {
            if (br != null) {
                try { br.close(); } catch (Exception ex0) {}
            }
        }
    }

    private void saveCropRects() {
        if (pdfDocument == null)
            return;
        RectF []rects = cropView.getCropRects();
        // The array is taken before applyCropToPages(0) runs, and its rectangles are what get
        // written.
        cropView.applyCropToPages(0);
        String cfn = getExternalFilesDir(null) + "/"  +
                    pdfDocument.getMd5() + ".pdfCrop";
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            File f = new File(cfn);

            if (!f.exists()) {
                f.createNewFile();
            }

            // FileWriter without append truncates the file, so each save replaces the previous
            // contents.
            fw = new FileWriter(f.getAbsoluteFile());
            bw = new BufferedWriter(fw);

            // Header lines are written only when the host app's version code is at least 8060200;
            // cleanOldCropFiles uses the "!pdf: " line to find the source document.
            if (avarVersionCode >= 8060200) {
                // name and pdf version code
                bw.write("!pdf: " + pdfDocument.getPath() + "\n");
                bw.write("!ver: " + PackageSignature.getVersionCode(null) + "\n");
            }

            for(RectF r : rects) {
                // One line per page in page order; loadCropRects relies on this order to match
                // lines back to pages by position.
                bw.write(r.toShortString()); // "[l,t][r,b]"
                bw.write('\n');
            }

        } catch (IOException e) {
            AppLog.error("Error: " + e);
            e.printStackTrace();
        } finally {
            try {
                if (bw != null)
                    bw.close();
                if (fw != null)
                    fw.close();
            } catch (IOException e1) {}
        }
    }

    private void finishCropping() {
        if (pdfDocument != null) {
            saveCropRects();
            String cfn = getExternalFilesDir(null) + "/"  +
                    pdfDocument.getMd5() + ".pdfCrop";
            File f = new File(cfn);
            if (f.exists()) {
                // The crop file path goes back to the caller only if saving produced the file;
                // otherwise no result is set.
                getIntent().putExtra("PDF_CROP_FILE", cfn);
                setResult(RESULT_OK, getIntent());
            }
            pdfDocument.close();
            // Nulling the field makes the onPause that follows finish() skip saving.
            pdfDocument = null;
        }

        // Cleanup runs off the UI thread through AppHelper.runTask, so finish() does not wait for
        // it.
        AppHelper.runTask("MainActivity.cropFinished", this, new AppHelper.TaskCallback() {
            @Override
            public Object run() {
                return doInBackground();
            }

            public Boolean doInBackground() {
                cleanOldCropFiles();
                return true;
            }
        });

        finish();
    }

    public void cleanOldCropFiles() {
        File[] files = null;
        try {
            // A missing external files folder or a listing error leaves files null, and the method
            // returns without deleting anything.
            files = getExternalFilesDir(null).listFiles(
                new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".pdfCrop");
                    }
            });
        } catch (Exception ex) {}

        if (files == null)
            return;
        for(File f : files) {
            String l = FileUtils.readFirstLine(f.getAbsolutePath());
            boolean del = false;
            // A file that starts with a rectangle has no header and is deleted only by age:
            // 604800000 ms is 7 × 24 × 3600 × 1000, seven days.
            if (l.startsWith("[")) {
                if (System.currentTimeMillis() - f.lastModified() > 604800000L) { // week old, delete
                    del = true;
                }
            } else if (l.startsWith("!pdf: ")) {
                // Six characters is the length of "!pdf: ", so the rest of the line is the PDF
                // path written by saveCropRects.
                String pdfPath = l.substring(6).trim();
                // A file whose source PDF no longer exists is deleted at any age.
                if (!new File(pdfPath).exists())
                    del = true;
                else if (System.currentTimeMillis() - f.lastModified() > 604800000L) { // week old, delete
                    del = true;
                }
            } else {
                // Any other first line means the file is not in either known format, so it is
                // deleted.
                del = true;
            }
            if (del) {
                f.delete();
            }
        } // for all files in PDF crop folder
    }

    public void onPageChange(int pageNum) {
            // Called from the page slider; the crop view uses the 1-based page number to change
            // what it shows.
            cropView.setPageNumber(pageNum);
    }

    public static void openHelp(Activity activity) {
        String ver = "";
        try {
            // The installed version name is added to the help address; if the package lookup fails
            // it stays an empty string.
            ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {}
        String url = "http://help.example/atVoice/PdfPluginHelp.html?ver=" + ver;
        // The help address gets one more query parameter when the device manufacturer string
        // matches the checked value.
        if ("Amazon".equals(Build.MANUFACTURER)) {
            url = url + "&mnu=amz";
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no external browser: use the built-in one
            Intent i = new Intent(AppHelper.getAppContext(), SimpleBrowserActivity.class);
            i.putExtra("url", url);
            activity.startActivity(i);
        }
    }
}
