/*
 * Robolectric tests of how the activity starts and routes its WebView. They cover the home URL,
 * user agent, JavaScript bridges and startup screen on launch; which start URLs from app links or
 * a path extra are accepted; deep links into a running activity and the page across recreation;
 * which links stay in the WebView and which go to the system; the file chooser round trip; and the
 * back button. ShadowFileChooserParams is registered through @Config so a chooser result can be
 * parsed without the WebView engine.
 */
package pro.syririx.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.syririx.app.Harness.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchTest.ShadowFileChooserParams.class)
public class LaunchTest {
    /**
     * The expected page whenever a launch carries no acceptable start URL.
     */
    private static final String HOME = "https://app.example/app/";

    /** Stands in for the WebView engine, which parses a chooser's result on a device. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // On RESULT_OK it returns the result intent's data as a one-element array; for any
            // other code it returns null.
            return resultCode == Activity.RESULT_OK ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    public void launcherLoadsHomeWithUserAgentBridgesAndStartupScreen() {
        DirectLauncherActivity activity = launch((String) null).get();
        assertEquals(HOME, page(activity).getLastLoadedUrl());
        assertEquals(activity.getColor(R.color.background), page(activity).getBackgroundColor());
        String agent = web(activity).getSettings().getUserAgentString();
        // The agent must begin with the app name and version, the distribution, the source, and
        // the URI-encoded manufacturer and model joined by a space; anything after the trailing
        // space is not checked.
        assertTrue(agent, agent.startsWith("SyririxAndroid/2.2.5 direct SyririxSource/other SyririxDevice/"
                + Uri.encode(Build.MANUFACTURER + " " + Build.MODEL) + " "));
        assertNotNull(page(activity).getJavascriptInterface("SyririxSmsConsent"));
        assertNotNull(page(activity).getJavascriptInterface("SyririxFirebase"));
        // Index -1 returns the overlay itself, so both the overlay and its spinner are expected to
        // be visible right after launch.
        assertEquals(View.VISIBLE, screen(activity, -1).getVisibility());
        assertEquals(View.VISIBLE, screen(activity, 0).getVisibility());
    }

    @Test
    public void startUrlComesFromAppLinkOrPathExtraElseHome() {
        String mirror = "https://mirror.example/app/#/plans";
        // An app link on another accepted host, fragment included, is expected to load exactly as
        // given.
        assertEquals(mirror, page(launch(mirror).get()).getLastLoadedUrl());
        Intent elsewhere = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/app/"))
                .setClass(RuntimeEnvironment.getApplication(), DirectLauncherActivity.class);
        // The explicit component skips intent resolution, so a URL on an unlisted host reaches the
        // activity and is expected to fall back to home.
        assertEquals(HOME, page(launch(elsewhere).get()).getLastLoadedUrl());
        Intent path = new Intent(Intent.ACTION_MAIN).putExtra("path", "/app/workout/12");
        assertEquals("https://app.example/app/workout/12", page(launch(path).get()).getLastLoadedUrl());
        Intent badPath = new Intent(Intent.ACTION_MAIN).putExtra("path", "/app/x?next=//elsewhere");
        // A path extra is joined to the home origin, but one whose query holds a double slash is
        // expected to be rejected in favour of home.
        assertEquals(HOME, page(launch(badPath).get()).getLastLoadedUrl());
    }

    @Test
    public void deepLinkReachesRunningActivityAndPageSurvivesRecreation() {
        ActivityController<DirectLauncherActivity> controller = launch((String) null);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/#/profile")));
        assertEquals("https://app.example/app/#/profile", page(controller.get()).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/")));
        // A new intent for an unlisted host is expected to be ignored, leaving the last loaded URL
        // unchanged.
        assertEquals("https://app.example/app/#/profile", page(controller.get()).getLastLoadedUrl());

        controller.recreate();
        // getUrl on the new activity's WebView shows that the previous page was restored after
        // recreation.
        assertEquals("https://app.example/app/#/profile", web(controller.get()).getUrl());
    }

    @Test
    public void appPagesStayOtherLinksGoToTheSystem() {
        DirectLauncherActivity activity = launch((String) null).get();
        WebView web = web(activity);
        // Returning false keeps a main-frame navigation to an accepted host in the WebView, and no
        // activity is started.
        assertFalse(client(activity).shouldOverrideUrlLoading(web, request("https://mirror.example/app/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Non-web schemes are expected to go to the system as a view intent carrying the same URI.
        assertTrue(client(activity).shouldOverrideUrlLoading(web, "mailto:help@app.example"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:help@app.example", view.getDataString());

        // checkActivities makes starting an intent with no matching activity fail, so the app is
        // expected to show a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(activity).shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true)));
        assertEquals("This link cannot be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserHandsPickedFileToPage() {
        DirectLauncherActivity activity = launch((String) null).get();
        WebChromeClient chrome = page(activity).getWebChromeClient();
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Only createIntent drives the flow here; it supplies the intent the activity is expected
        // to start for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return picker; }
        };
        // A one-slot array lets the lambda record the value the callback receives.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;

        assertTrue(chrome.onShowFileChooser(web(activity), callback, params));
        Uri file = Uri.parse("content://media/picked/1");
        // Delivering the picked file for the started intent goes through the shadowed parseResult,
        // which yields one URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, received[0]);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no activity to handle the picker, onShowFileChooser is expected to return false and
        // show a toast.
        assertFalse(chrome.onShowFileChooser(web(activity), callback, params));
        assertEquals("No file picker is available on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksWebHistoryThenMovesTaskBack() {
        DirectLauncherActivity activity = launch((String) null).get();
        // With history, back is expected to call goBack once and keep the task in front; without
        // history, the task moves back and the activity does not finish.
        page(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page(activity).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        page(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
