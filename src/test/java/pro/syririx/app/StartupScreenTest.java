/*
 * Robolectric tests of the overlay that covers the WebView: which load failures show a message,
 * what retry does after a page error or a renderer crash, and when the loading overlay hides.
 * message returns the overlay's text only while the message view is visible, and null otherwise.
 * ShadowLoadedWebView makes getProgress report 100 so the progress polling can end; only the last
 * test enables it.
 */
package pro.syririx.app;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.syririx.app.Harness.*;

@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {
    /** Stands in for the page engine: every page reports that it has fully loaded. */
    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // With progress fixed at 100, the first poll after launch finds the page loaded.
            return 100;
        }
    }

    private static String message(DirectLauncherActivity activity) {
        // A hidden message counts as none, because the error text stays set after the overlay
        // returns to loading.
        return screen(activity, 1).getVisibility() == View.VISIBLE
                ? ((TextView) screen(activity, 1)).getText().toString() : null;
    }

    @Test
    public void mainFrameFailuresShowMessageAndRetryReloads() {
        DirectLauncherActivity activity = launch("https://app.example/app/#/plans").get();
        WebView web = web(activity);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client(activity).onReceivedError(web, request("https://app.example/app/logo.png", false), error);
        SslError otherSsl = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://cdn.example/x.js");
        client(activity).onReceivedSslError(web, new SslErrorHandler(), otherSsl);
        // A failed subresource and an SSL error on another URL are expected to leave the overlay
        // without a message.
        assertEquals(null, message(activity));

        client(activity).onReceivedError(web, request("https://app.example/app/", true), error);
        // Each main-frame failure, whether a network error, an HTTP status or an SSL error on the
        // page's own URL, is expected to replace the message with its own text.
        assertTrue(message(activity).startsWith("\u0627\u0631\u062A\u0628\u0627\u0637"));
        client(activity).onReceivedHttpError(web, request("https://app.example/app/", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertTrue(message(activity).startsWith("\u0641\u06CC\u062A\u0627\u0646\u0627"));
        // This SSL error counts as the page's own only because its URL matches web.getUrl().
        SslError pageSsl = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, web.getUrl());
        client(activity).onReceivedSslError(web, new SslErrorHandler(), pageSsl);
        assertTrue(message(activity).startsWith("\u0627\u062A\u0635\u0627\u0644 \u0627\u0645\u0646"));

        web.loadUrl("https://app.example/app/#/stats");
        screen(activity, 2).performClick();
        // Retry is expected to reload the failed start page rather than the URL loaded just before
        // the click, and to bring back the spinner with no message.
        assertEquals("https://app.example/app/#/plans", page(activity).getLastLoadedUrl());
        assertEquals(null, message(activity));
        assertEquals(View.VISIBLE, screen(activity, 0).getVisibility());
    }

    @Test
    public void rendererCrashShowsMessageAndRetryRecreatesActivity() {
        ActivityController<DirectLauncherActivity> controller = launch((String) null);
        DirectLauncherActivity activity = controller.get();
        WebView web = web(activity);
        // Returning true reports the crash as handled; the dead WebView is expected to be
        // destroyed and a message shown.
        assertTrue(client(activity).onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_WAIVED; }
        }));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(message(activity).startsWith("\u0646\u0645\u0627\u06CC\u0634"));

        screen(activity, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(web, web(controller.get()));
        // Once the main looper runs, retry is expected to recreate the activity, giving a new
        // WebView that loads home again.
        assertEquals("https://app.example/app/", page(controller.get()).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = ShadowLoadedWebView.class)
    public void loadingScreenHidesOnceThePageHasLoaded() {
        DirectLauncherActivity activity = launch((String) null).get();
        assertEquals(View.VISIBLE, screen(activity, -1).getVisibility());
        // One second of idle lets the 100 ms polls run; the first finds progress 100 and hides the
        // overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, screen(activity, -1).getVisibility());
    }
}
