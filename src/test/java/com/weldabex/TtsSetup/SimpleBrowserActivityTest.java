/*
 * Checks the in-app browser: it loads the url extra, keeps followed links inside its web view, and
 * finishes with RESULT_OK once a link reaches the finish URL. With clearCookie set to an asterisk,
 * both cookies set for the page are gone after it finishes loading, and the activity closes.
 */
package com.weldabex.TtsSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleBrowserActivityTest {
    private static SimpleBrowserActivity start(Intent i) {
        return Robolectric.buildActivity(SimpleBrowserActivity.class, i).setup().get();
    }

    @Test
    public void loadsLinksInPlaceUntilTheFinishUrl() {
        SimpleBrowserActivity a = start(new Intent().putExtra("url", "https://site.test/start")
                .putExtra("finishUrl", "https://site.test/done"));
        WebView web = a.findViewById(R.id.webkit);
        assertEquals("https://site.test/start", shadowOf(web).getLastLoadedUrl());
        // The client's callbacks are called directly to act as the page navigating.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "https://site.test/next");
        assertEquals("https://site.test/next", shadowOf(web).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        // The finish URL followed by a query still counts as reaching it.
        client.shouldOverrideUrlLoading(web, "https://site.test/done?code=1");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void clearsTheNamedCookiesOnceThePageLoaded() {
        String url = "https://www.site.test/login";
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie(url, "session=abc");
        cm.setCookie(url, "lang=en");
        SimpleBrowserActivity a = start(new Intent().putExtra("url", url).putExtra("clearCookie", "*"));
        WebView web = a.findViewById(R.id.webkit);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        String left = cm.getCookie(url);
        // getCookie may answer null when nothing is left, so either outcome passes; the message
        // shows what remained.
        assertTrue(left, left == null || !left.contains("session=abc") && !left.contains("lang=en"));
        assertTrue(a.isFinishing());
    }
}
