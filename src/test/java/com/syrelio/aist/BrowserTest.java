package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrelio.aist.activities.BrowserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** BrowserActivity loads the address, keeps the booking site's links, hands others on, opens a finished download. */
public class BrowserTest extends AppTest {
    private static final String PAGE = "http://booking-site.example/driver_app_white/reg_new/?phone=89991234567";

    private BrowserActivity open() {
        return launch(BrowserActivity.class, new Intent("com.syrelio.aist.Browser", Uri.parse(PAGE)));
    }

    @Test
    public void loadsRoutesLinksAndOpensTheDownload() {
        BrowserActivity browser = open();
        ShadowWebView web = shadowOf(browser.webView);
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(browser.webView, "https://booking-site.example/next"));
        assertNull(nextStarted());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(browser.webView, "https://maps.example/route"));
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://maps.example/route", viewer.getDataString());

        // Robolectric keeps the public folders apart from external storage; a phone has them inside it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        web.getDownloadListener().onDownloadStart("http://booking-site.example/files/driver.apk", "Mozilla/5.0",
                "attachment; filename=driver.apk", "application/vnd.android.package-archive", 1000);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://booking-site.example/files/driver.apk", shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast, given to the receiver with the activity as its context, as a phone does
        // (Robolectric would give it the activity's base context, which may not start activities).
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) receiver.broadcastReceiver.onReceive(browser, done);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.syrelio.aistdriver.provider/download/driver.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Only the booking site's host and its subdomains stay in the WebView. */
    @Test
    public void keepsOnlyTheBookingSite() {
        BrowserActivity browser = open();
        WebView web = browser.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "http://BOOKING-SITE.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.booking-site.example/a"));
        assertNull(nextStarted());
        for (String other : new String[] {"http://booking-site.example.evil.test/", "tel:+79000000001"}) {
            assertTrue(other, client.shouldOverrideUrlLoading(web, other));
            assertEquals(other, nextStarted().getDataString());
        }
        // a link nothing on the phone opens leaves the page with a message
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals(app.getString(R.string.error), toast());
    }
}
