package pro.syririx.app;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a tap on its icon does: the launcher intent, resolved through the package
 * manager. Not one of the tests; run it with: mvn -q test -Dtest=LaunchFromIcon
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFromIcon {
    @Test
    public void start() {
        Activity activity = Harness.launch((String) null).get();
        WebView webView = Harness.web(activity);
        System.out.println(activity.getClass().getName() + " loaded " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("Firebase") || item.tag.equals("SmsRetriever"))
                System.out.println(item.tag + ": " + item.msg);
        }
    }
}
