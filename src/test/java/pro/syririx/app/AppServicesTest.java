/*
 * Robolectric tests of the activity's Firebase services, checked through what those services log
 * under their own tags and through the JavaScript the WebView last evaluated. sent collects the
 * log messages for a tag in order, firebase fetches the bridge the page sees as SyririxFirebase,
 * and optedIn reads the push flag from the syririx_firebase preferences. The tests cover start-up
 * crash keys, the notification channel and the config fetch, page-load tracing, the push
 * permission and token flow, and the allow-lists for screen names and error codes.
 */
package pro.syririx.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.syririx.app.Harness.*;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /** What the stand-ins logged under the tag, as they would send it to their service. */
    private static List<String> sent(String tag) {
        List<String> lines = new ArrayList<>();
        // Log items keep their order, so tests can index the messages, such as get(1) for the
        // second line logged under a tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    private static DirectLauncherActivity.FirebaseBridge firebase(DirectLauncherActivity activity) {
        return (DirectLauncherActivity.FirebaseBridge) page(activity).getJavascriptInterface("SyririxFirebase");
    }

    private static boolean optedIn(DirectLauncherActivity activity) {
        return activity.getSharedPreferences("syririx_firebase", Context.MODE_PRIVATE).getBoolean("push_enabled", false);
    }

    @Test
    public void appStartTagsCrashReportsCreatesChannelAndFetchesConfig() {
        launch((String) null);
        assertTrue(sent("FirebaseCrashlytics").contains("key distribution=direct"));
        assertTrue(sent("FirebaseCrashlytics").contains("key app_version=2.2.5"));
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("syririx_updates"));
        // Exactly one remote config call is expected after start-up; a second fetch would fail the
        // equality.
        assertEquals(List.of("fetchAndActivate"), sent("FirebaseRemoteConfig"));
    }

    @Test
    public void pageLoadIsTracedFromStartToFinish() {
        DirectLauncherActivity activity = launch((String) null).get();
        client(activity).onPageStarted(web(activity), "https://app.example/app/", null);
        assertEquals(List.of("start webview_page_load"), sent("FirebasePerformance"));
        client(activity).onPageFinished(web(activity), "https://app.example/app/");
        // Only the prefix is fixed; whatever follows the trace name is not checked.
        assertTrue(sent("FirebasePerformance").get(1).startsWith("stop webview_page_load "));
    }

    @Test
    public void pushTokenReachesTrustedPageOnlyWithPermission() {
        ActivityController<DirectLauncherActivity> controller = launch((String) null);
        DirectLauncherActivity activity = controller.get();
        WebView web = web(activity);
        // With the permission denied, the request is expected to use request code 7103, and the
        // denied result should reach the page as a syririx-fcm-error event without opting in.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        firebase(activity).requestNotifications();
        assertEquals(7103, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7103, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(page(activity).getLastEvaluatedJavascript().contains("\"syririx-fcm-error\""));
        assertFalse(optedIn(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        firebase(activity).requestNotifications();
        // Idling the main looper lets the queued token work finish before the log and the page are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The second messaging log line reads register followed by the token, and that token is
        // then expected verbatim inside the dispatched event.
        String token = sent("FirebaseMessaging").get(1).substring("register ".length());
        String tokenEvent = "window.dispatchEvent(new CustomEvent(\"syririx-fcm-token\",{detail:{token:\""
                + token + "\"}}));";
        assertEquals(tokenEvent, page(activity).getLastEvaluatedJavascript());
        assertTrue(optedIn(activity));
        // Evaluating a marker script first shows that the token event seen after pause and resume
        // was sent again, not left over.
        web.evaluateJavascript("page", null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tokenEvent, page(activity).getLastEvaluatedJavascript());

        // On another host the page is expected to get an error event instead of the token, even
        // though the permission is granted.
        web.loadUrl("https://mirror.example/app/");
        firebase(activity).requestNotifications();
        assertTrue(page(activity).getLastEvaluatedJavascript().contains("\"syririx-fcm-error\""));

        web.loadUrl("https://app.example/app/");
        firebase(activity).disableNotifications();
        assertFalse(optedIn(activity));
        // The fourth messaging line is expected to delete the same token after opting out on the
        // home host.
        assertEquals("delete " + token, sent("FirebaseMessaging").get(3));
    }

    @Test
    public void onlyListedScreensAndErrorCodesAreReported() {
        DirectLauncherActivity activity = launch((String) null).get();
        firebase(activity).screen("plans");
        // admin is expected to be dropped, leaving one analytics event and one crash key, both for
        // plans.
        firebase(activity).screen("admin");
        List<String> events = sent("FirebaseAnalytics");
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("screen_view") && events.get(0).contains("screen_name=plans"));
        assertTrue(sent("FirebaseCrashlytics").contains("key screen=plans"));

        firebase(activity).recordError("push_registration_failed");
        // payment_failed is expected to be dropped, so there is exactly one exception line and it
        // is the last one logged.
        firebase(activity).recordError("payment_failed");
        List<String> crashes = sent("FirebaseCrashlytics");
        assertEquals("exception java.lang.IllegalStateException: push_registration_failed",
                crashes.get(crashes.size() - 1));
        assertEquals(1, crashes.stream().filter(line -> line.startsWith("exception")).count());
    }
}
