package pro.syririx.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a tap on its icon does and prints what it did. Not one of the tests; run it
 * with: mvn -q test -Dtest=LaunchFromIcon
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFromIcon {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.name).asSubclass(Activity.class), intent).setup().get();

        WebView webView = Harness.web(activity);
        System.out.println(launcher.name + " loaded " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("Firebase") || item.tag.equals("SmsConsentApi"))
                System.out.println(item.tag + ": " + item.msg);
        }
    }
}
