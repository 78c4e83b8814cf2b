package pro.syririx.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Launches the activity as Android does and finds what the page would see. */
final class Harness {
    private Harness() {
    }

    /** Starts the activity from the launcher intent, or from a view intent for the given URL. */
    static ActivityController<DirectLauncherActivity> launch(String url) {
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return launch(intent);
    }

    /** An intent without a component goes where the manifest's filters send it. */
    static ActivityController<DirectLauncherActivity> launch(Intent intent) {
        if (intent.getComponent() == null) {
            ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(new Intent(intent).setPackage("pro.syririx.app"), 0).activityInfo;
            intent.setClassName(target.packageName, target.name);
        }
        return Robolectric.buildActivity(DirectLauncherActivity.class, intent).setup();
    }

    /** The FrameLayout that holds the WebView and the startup screen. */
    static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static ShadowWebView page(Activity activity) {
        return shadowOf(web(activity));
    }

    static WebViewClient client(Activity activity) {
        return page(activity).getWebViewClient();
    }

    /** The startup screen's views: 0 progress, 1 message, 2 retry. */
    static View screen(Activity activity, int child) {
        ViewGroup screen = (ViewGroup) root(activity).getChildAt(root(activity).getChildCount() - 1);
        return child < 0 ? screen : screen.getChildAt(child);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
