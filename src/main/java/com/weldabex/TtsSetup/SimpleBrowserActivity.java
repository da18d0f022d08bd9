/*
 * Shows a JavaScript-enabled WebView that loads the URL passed in the starting intent and closes
 * itself on one of two signals. onCreate copies the intent extras url, finishUrl, clearCookie and
 * isDarkTheme into fields that the inner BrowserViewClient reads later. When navigation reaches a
 * URL starting with finishUrl, the activity returns RESULT_OK and finishes. When clearCookie is
 * set, the first page load to finish expires the named cookies for that page's host, persists the
 * cookie store and finishes.
 */
package com.weldabex.TtsSetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

public class SimpleBrowserActivity extends Activity {
    /** WebView object  */
    protected WebView webView;
    /** URL prefix that finishes the activity when loaded */
    private String finishUrl = null;
    /** Semicolon-separated cookie names to clear after the page loads, or "*" for all */
    private String clearCookie = null;
    private boolean isDarkTheme = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        isDarkTheme = getIntent().getBooleanExtra("isDarkTheme", false);
        if(isDarkTheme) {
            setTheme(R.style.CustomHoloThemeDark);
        } else {
            setTheme(R.style.CustomHoloThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        
        webView = findViewById(R.id.webkit);
        // resumeTimers acts on the JavaScript timers of every WebView in the process, not only
        // this one.
        webView.resumeTimers();
        WebSettings browserSettings = webView.getSettings();
        browserSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new BrowserViewClient());


        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            finishUrl = intent.getStringExtra("finishUrl");
            clearCookie = intent.getStringExtra("clearCookie");
            if (url != null) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * It is an inner class rather than a static one, so it can read finishUrl and clearCookie and
     * call setResult and finish on the enclosing activity.
     */
    public class BrowserViewClient extends WebViewClient {
        /** this method is called by Android whenever a link is to be opened. */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && finishUrl != null && url.startsWith(finishUrl)) {
                setResult(RESULT_OK);
                finish();
            } else {
                view.loadUrl(url);
            }
            // Returning true stops WebView from loading the URL itself, because the else branch
            // has already loaded it in the same view.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            String cn = clearCookie;
            try {
                if (cn != null) {
                    CookieManager cm = CookieManager.getInstance();
                    // For "*", getCookie returns "a=1; b=2", so each name is taken from the text
                    // before '='. A null result (no cookies) throws here and the catch finishes.
                    if ("*".equals(clearCookie))
                        clearCookie = cm.getCookie(url);
                    String cks[] = clearCookie.split(";");
                    String host = (new URI(url)).getHost();
                    host = host.startsWith("www.") ? host.substring(4) : host;
                    
                    for (String cv : cks) {
                            int eid = cv.indexOf('=');
                            // Only the name before '=' is kept, so "a=1" gives "a", and a part
                            // without '=' is used whole.
                            cv = eid > -1? cv.substring(0, eid) : cv;
                            cv += "=;path=/;domain=" + host + ";expires=Sat, 01-Jan-2000 00:00:00 GMT";
                            cm.setCookie(url, cv);
                    }
                    
                    // flush is used from API 21 on, and older versions persist the cookies through
                    // CookieSyncManager.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cm.flush();
                    }
                    else {
                        CookieSyncManager.createInstance(SimpleBrowserActivity.this).sync();
                    }
                    finish();
                }
            }
            catch (Exception ex) {
                // Any failure, such as a URL with no host, is logged and still closes the
                // activity.
                AppLog.error("in onPageFinished(), exception: " + ex);
                finish();
            }
            
        }
    }

}
