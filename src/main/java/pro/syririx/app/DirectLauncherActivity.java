/*
 * Hosts the web app in one WebView and links it to native services: Firebase push, analytics and
 * crash reporting, plus the SMS User Consent flow for one-time codes. The launching intent's data
 * URI or "path" extra picks the start page, and home_url is the fallback. Page JavaScript calls
 * two bridge objects. Their methods move to the UI thread and check the current WebView URL before
 * acting. Native results go back to the page as window events through evaluateJavascript. The SMS
 * flags, the pending file chooser callback and the push preference are shared by all these
 * callbacks, and the consent state is kept across recreation through the saved instance state.
 */
package pro.syririx.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import org.json.JSONObject;

/**
 * WebView host activity for the direct distribution.
 */
public final class DirectLauncherActivity extends Activity {
    /**
     * PREF_PUSH in this preferences file is set by enablePush and cleared by disablePush. While it
     * is true, every finished page load and every resume asks for the push token again.
     */
    private static final String PREFS = "syririx_firebase";
    private static final String PREF_PUSH = "push_enabled";

    /**
     * These request codes tell results apart in onRequestPermissionsResult and onActivityResult,
     * so they must stay distinct from each other.
     */
    private static final int PUSH_PERMISSION_REQUEST = 7103;
    private static final int SMS_CONSENT_REQUEST = 42;
    private static final int FILE_CHOOSER_REQUEST = 41;

    /**
     * Set to null after the render process dies and in onDestroy. Callers check for null, and
     * reloadPage recreates the activity when it is null.
     */
    private WebView webView;
    private StartupScreen startupScreen;
    /**
     * At most one chooser request is open at a time. Each callback is answered once: with the
     * picked URIs, or with null when a newer request replaces it or the activity is destroyed.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Runs from onPageStarted to onPageFinished. A new page start stops any trace that is still
     * running before it starts another.
     */
    private Trace pageLoadTrace;
    /**
     * Holds the consented SMS text. Because codeAt and store take the current elapsedRealtime,
     * what it returns can depend on how much time has passed.
     */
    private final CodeCache otpStore = new CodeCache();
    /**
     * True from startConsent until a timeout, a failure, a consent result or stopConsent. The
     * receiver ignores broadcasts while it is false.
     */
    private boolean smsRetrievalPending;
    /**
     * True while the consent screen is open and its result is awaited. It is saved and restored
     * with smsConsentExpiry.
     */
    private boolean smsConsentRequested;
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting while the activity is recreated.
     */
    private long smsConsentExpiry;

    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction()))
                return;
            // Broadcasts that arrive when no page has asked for a code are dropped.
            if (!smsRetrievalPending)
                return;
            Status status = intent.getParcelableExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
            if (status == null)
                return;
            // The consent screen is launched only while an OTP route is showing, even when the
            // status is SUCCESS.
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS && isOtpPage()) {
                Intent consentIntent = intent.getParcelableExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT");
                // Without a consent intent there is nothing to show, so the flags are left as they
                // are.
                if (consentIntent == null)
                    return;
                try {
                    // The flag is set before the launch so onActivityResult sees it, and the catch
                    // below resets it if the launch fails.
                    smsConsentRequested = true;
                    // The consent result is only accepted within five minutes.
                    smsConsentExpiry = SystemClock.elapsedRealtime() + 300_000L;
                    startActivityForResult(consentIntent, SMS_CONSENT_REQUEST);
                } catch (ActivityNotFoundException error) {
                    // When no activity can show consent, both flags are cleared so later
                    // broadcasts are ignored.
                    smsRetrievalPending = false;
                    smsConsentRequested = false;
                }
            } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
                // A timeout ends the wait. Any other status leaves smsRetrievalPending unchanged.
                smsRetrievalPending = false;
            }
        }
    };

    /**
     * Reads the installer package from PackageManager, using InstallSourceInfo on API 30+ and the
     * older getter before that. Three known packages map to short labels, and a null or empty name
     * gives "direct". Any other name, or an exception, gives "other". For example, a sideloaded
     * APK with no recorded installer yields "direct". The result goes into the user agent.
     */
    private String getInstallSource() {
        try {
            String installer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = getPackageManager()
                        .getInstallSourceInfo(getPackageName())
                        .getInstallingPackageName();
            } else {
                installer = getPackageManager()
                        .getInstallerPackageName(getPackageName());
            }
            if ("com.farsitel.bazaar".equals(installer))
                return "bazaar";
            if ("ir.mservices.market".equals(installer))
                return "myket";
            if ("com.android.vending".equals(installer))
                return "play";
            if (installer == null || installer.isEmpty())
                return "direct";
        } catch (Exception ignored) {
            // Installer lookup failed; fall through to "other".
        }
        return "other";
    }

    /**
     * Accepts only https URIs on the two app hosts, compared without regard to case. Port and path
     * are not checked, and null gives false.
     */
    private boolean isAppUri(Uri uri) {
        return uri != null
            && "https".equalsIgnoreCase(uri.getScheme())
                && ("app.example".equalsIgnoreCase(uri.getHost())
                    || "mirror.example".equalsIgnoreCase(uri.getHost()));
    }

    private boolean isOtpPage() {
        if (webView == null || webView.getUrl() == null)
            return false;
        Uri uri = Uri.parse(webView.getUrl());
        return isAppUri(uri)
            && "/app/".equals(uri.getPath())
                && ("/phone".equals(uri.getFragment())
                    || "/otp".equals(uri.getFragment())
                    || "/auth-method".equals(uri.getFragment())
                    || "/password-login".equals(uri.getFragment()));
    }

    private boolean isTrustedPage() {
        if (webView == null || webView.getUrl() == null)
            return false;
        Uri uri = Uri.parse(webView.getUrl());
        return "https".equals(uri.getScheme())
            && "app.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Goes back in WebView history first. With no history left, moveTaskToBack(false) sends the
     * task to the background, which works only when this activity is the task root. When it
     * returns false, the activity finishes.
     */
    private void handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (!moveTaskToBack(false)) {
            finish();
        }
    }

    /**
     * Retry action for StartupScreen. After a render crash there is no WebView, so the activity is
     * recreated to build a new one. Otherwise the start URL from the current intent is loaded, not
     * the page that failed.
     */
    private void reloadPage() {
        if (webView == null) {
            recreate();
            return;
        }
        webView.stopLoading();
        startupScreen.beginLoading(webView);
        webView.loadUrl(resolveStartUrl(getIntent()));
    }

    /**
     * Must run after webView exists and before the first loadUrl, as onCreate does, so the
     * settings, user agent and clients apply from the first page on.
     */
    private void configureWebView() {
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // With installer "play" and device "MAKER MODEL" this becomes "SyririxAndroid/2.2.5 direct
        // SyririxSource/play SyririxDevice/MAKER%20MODEL". Encoding keeps the space from splitting
        // the token.
        String appUserAgent = "SyririxAndroid/2.2.5"
                + " direct SyririxSource/" + getInstallSource()
                + " SyririxDevice/"
                + Uri.encode(Build.MANUFACTURER + " " + Build.MODEL);
        // The app tokens are put in front of the default WebView user agent, so the page sees
        // both.
        settings.setUserAgentString(appUserAgent + " " + settings.getUserAgentString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load app URLs itself, and true means the link
                // went to another app. The String overload below covers older WebView versions
                // that call only that method.
                return openExternalUrl(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternalUrl(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start brings back the loading overlay.
                startupScreen.beginLoading(view);
                if (pageLoadTrace != null) pageLoadTrace.stop();
                pageLoadTrace = FirebasePerformance.getInstance().newTrace("webview_page_load");
                pageLoadTrace.start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageLoadTrace != null) {
                    pageLoadTrace.stop();
                    pageLoadTrace = null;
                }
                // After each load, a cached code is sent again if an OTP route is showing. The
                // push token is also refreshed when push is enabled.
                dispatchOtp();
                if (getSharedPreferences(PREFS, MODE_PRIVATE)
                        .getBoolean(PREF_PUSH, false)) {
                    requestPushToken();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the main document switch to the error screen. Failed
                // subresources are ignored.
                if (request.isForMainFrame()) {
                    Log.w("SyririxStartup", "main_frame_error_" + error.getErrorCode());
                    startupScreen.showError("\u0627\u0631\u062A\u0628\u0627\u0637 \u0628\u0627 \u0641\u06CC\u062A\u0627\u0646\u0627 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062F. \u0627\u062A\u0635\u0627\u0644 \u0627\u06CC\u0646\u062A\u0631\u0646\u062A \u0631\u0627 \u0628\u0631\u0631\u0633\u06CC \u06A9\u0646\u06CC\u062F \u0648 \u062F\u0648\u0628\u0627\u0631\u0647 \u062A\u0644\u0627\u0634 \u06A9\u0646\u06CC\u062F.");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    Log.w("SyririxStartup", "main_frame_http_" + response.getStatusCode());
                    startupScreen.showError("\u0641\u06CC\u062A\u0627\u0646\u0627 \u0645\u0648\u0642\u062A\u0627\u064B \u062F\u0631 \u062F\u0633\u062A\u0631\u0633 \u0646\u06CC\u0633\u062A. \u06A9\u0645\u06CC \u0628\u0639\u062F \u062F\u0648\u0628\u0627\u0631\u0647 \u062A\u0644\u0627\u0634 \u06A9\u0646\u06CC\u062F.");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the request. The message appears only when the
                // failing URL is the page being shown.
                handler.cancel();
                if (error.getUrl() != null && error.getUrl().equals(view.getUrl())) {
                    startupScreen.showError("\u0627\u062A\u0635\u0627\u0644 \u0627\u0645\u0646 \u0628\u0647 \u0641\u06CC\u062A\u0627\u0646\u0627 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062F. \u062A\u0627\u0631\u06CC\u062E \u0648 \u0633\u0627\u0639\u062A \u062F\u0633\u062A\u06AF\u0627\u0647 \u0648 \u0627\u062A\u0635\u0627\u0644 \u0627\u06CC\u0646\u062A\u0631\u0646\u062A \u0631\u0627 \u0628\u0631\u0631\u0633\u06CC \u06A9\u0646\u06CC\u062F.");
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The dead WebView is detached and destroyed, and the field is cleared so the
                // retry path in reloadPage recreates the activity. Returning true tells the system
                // the app handled the crash, so the process is not killed.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                view.destroy();
                webView = null;
                startupScreen.showError("\u0646\u0645\u0627\u06CC\u0634 \u0628\u0631\u0646\u0627\u0645\u0647 \u0645\u062A\u0648\u0642\u0641 \u0634\u062F. \u062F\u0648\u0628\u0627\u0631\u0647 \u062A\u0644\u0627\u0634 \u06A9\u0646\u06CC\u062F\u061B \u062F\u0631 \u0635\u0648\u0631\u062A \u062A\u06A9\u0631\u0627\u0631\u060C Android System WebView \u0631\u0627 \u0628\u0647\u200C\u0631\u0648\u0632 \u06A9\u0646\u06CC\u062F.");
                return true;
        }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // An earlier unanswered request gets null so that page-side request can finish.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = callback;
                try {
                    // createIntent builds the picker from the page's accept types. Returning true
                    // promises that the callback will be answered in onActivityResult.
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (ActivityNotFoundException error) {
                    // The callback is cleared and false is returned, because no chooser was shown.
                    fileChooserCallback = null;
                    Toast.makeText(
                            DirectLauncherActivity.this,
                            "No file picker is available on this device.",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
    }

    /**
     * Returns true for every URI outside the app hosts, even when no app can open it, so the
     * WebView never navigates there itself.
     */
    private boolean openExternalUrl(Uri uri) {
        if (isAppUri(uri))
            return false;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "This link cannot be opened.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private String resolveStartUrl(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        String path = intent == null ? null : intent.getStringExtra("path");
        if (uri == null && path != null && path.matches("/app/[a-zA-Z0-9/_-]*")) {
            return "https://app.example" + path;
        }
        return isAppUri(uri) ? uri.toString() : getString(R.string.home_url);
    }

    /**
     * Returns without a result when the page check fails or, on API 33+, when notification
     * permission is missing. The token arrives asynchronously in onPushTokenResult.
     */
    private void requestPushToken() {
        if (!isTrustedPage())
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onPushTokenResult(task));
    }

    /**
     * Checked again because the page may have changed while the token was being fetched.
     */
    private void onPushTokenResult(Task<String> task) {
        if (!isTrustedPage())
            return;
        if (task.isSuccessful()) {
            dispatchTokenEvent("syririx-fcm-token", task.getResult());
        } else {
            dispatchTokenEvent("syririx-fcm-error", "");
        }
    }

    /**
     * The flag is saved before the token request, so later loads and resumes keep asking for the
     * token.
     */
    private void enablePush() {
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_PUSH, true)
                .apply();
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        requestPushToken();
    }

    private void dispatchTokenEvent(String eventName, String token) {
        // Only the token is kept from untrusted pages; they still hear the error.
        if (webView == null || ("syririx-fcm-token".equals(eventName) && !isTrustedPage()))
            return;
        // JSONObject.quote turns both values into JS string literals. An error yields
        // window.dispatchEvent(new CustomEvent("syririx-fcm-error",{detail:{token:""}}));
        String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
                +",{detail:{token:" + JSONObject.quote(token) + "}}));";
        webView.evaluateJavascript(script, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The consent flag comes back only if its deadline has not passed. For example, if the
        // activity is restored 301 seconds after the consent screen opened, the flag is false and
        // a late result is discarded.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            smsConsentExpiry = savedInstanceState.getLong("smsConsentExpiresAt", 0);
            smsConsentRequested = savedInstanceState.getBoolean("smsConsentPending", false)
                    && SystemClock.elapsedRealtime() < smsConsentExpiry;
        }
        Window window = getWindow();
        int backgroundColor = getColor(R.color.background);
        window.setStatusBarColor(backgroundColor);
        window.setNavigationBarColor(backgroundColor);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Edge-to-edge drawing is used only on API 35+, where the insets listener below pads
            // the root view.
            window.setDecorFitsSystemWindows(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }

        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(backgroundColor);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(backgroundColor);
        root.addView(webView);
        // StartupScreen draws over root and calls reloadPage when the user retries.
        startupScreen = new StartupScreen(this, root, this::reloadPage);
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Padding the root by the system bars, the display cutout and the keyboard keeps the
            // page inside visible space. Returning CONSUMED stops child views from applying the
            // insets again.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
            root.requestApplyInsets();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ this callback handles back navigation, and onBackPressed covers older
            // versions.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        // The sender permission limits who can deliver the broadcast. API 33+ requires an explicit
        // export flag, and the sender runs in another app's process, so the receiver is exported.
        IntentFilter smsFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                    smsReceiver,
                    smsFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND",
                    null,
                    Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, smsFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
        }
        // The bridges are added before the first load because a JavaScript interface becomes
        // visible to a page only after that page loads.
        webView.addJavascriptInterface(new SmsConsentBridge(), "SyririxSmsConsent");
        webView.addJavascriptInterface(new FirebaseBridge(), "SyririxFirebase");
        configureWebView();
        startupScreen.beginLoading(webView);

        // A fresh start loads the intent's URL. On restore, WebView history is tried first. If
        // restoreState returns null, the saved URL is loaded when it is on an app host, and the
        // start URL otherwise.
        if (savedInstanceState == null) {
            webView.loadUrl(resolveStartUrl(getIntent()));
        } else if (webView.restoreState(savedInstanceState) == null) {
            String saved = savedInstanceState.getString("syririxLastUrl");
            webView.loadUrl(isAppUri(saved == null ? null : Uri.parse(saved))
                    ? saved
                    : resolveStartUrl(getIntent()));
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup releases what onCreate and the page set up. The pending chooser gets null, and
        // the clients are removed before destroy so no more WebView callbacks reach this activity.
        if (startupScreen != null) {
            startupScreen.dispose();
        }
        smsRetrievalPending = false;
        unregisterReceiver(smsReceiver);
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that reloadPage and recreation use the newest intent.
        setIntent(intent);
        if (webView == null)
            return;
        // A new intent replaces the page only when it has an app-host URI or a path extra, or when
        // nothing has loaded yet. A path extra that fails the pattern still loads home_url.
        if ((intent != null && (isAppUri(intent.getData())
                || intent.getStringExtra("path") != null))
                || webView.getUrl() == null) {
            webView.loadUrl(resolveStartUrl(intent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming, for example after coming back from system settings, refreshes the token when
        // push is enabled.
        if (getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_PUSH, false)) {
            requestPushToken();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            webView.saveState(outState);
            // Saved alongside WebView state as a fallback when restoreState cannot rebuild
            // history.
            outState.putString("syririxLastUrl", webView.getUrl());
        }
        // Both SMS values are saved so onCreate can drop a consent request that has expired.
        outState.putBoolean("smsConsentPending", smsConsentRequested);
        outState.putLong("smsConsentExpiresAt", smsConsentExpiry);
        super.onSaveInstanceState(outState);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are ignored once the page has left the app host. Denial, or an empty grant array
        // from a cancelled dialog, sends the error event.
        if (requestCode == PUSH_PERMISSION_REQUEST && isTrustedPage()) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enablePush();
            } else {
                dispatchTokenEvent("syririx-fcm-error", "");
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SMS_CONSENT_REQUEST) {
            // Whether the result is in time is computed before the flags are cleared. Both flags
            // are cleared whatever the outcome. The message is stored only for an in-time
            // RESULT_OK with data.
            boolean pending = smsConsentRequested
                    && SystemClock.elapsedRealtime() < smsConsentExpiry;
            smsRetrievalPending = false;
            smsConsentRequested = false;
            if (pending && resultCode == RESULT_OK && data != null) {
                String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                otpStore.store(message, SystemClock.elapsedRealtime());
                dispatchOtp();
            }
            return;
        }
        if (requestCode == FILE_CHOOSER_REQUEST && fileChooserCallback != null) {
            // parseResult gives null when the picker is cancelled, and null is still passed on.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each one posts its work
     * to the UI thread before it touches fields or the WebView.
     */
    public final class SmsConsentBridge {
        @JavascriptInterface
        public void start() {
            runOnUiThread(this::startConsent);
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(this::stopConsent);
        }

        @JavascriptInterface
        public void acknowledge(String delivery) {
            runOnUiThread(() -> acknowledgeOtp(delivery));
        }

        @JavascriptInterface
        public void requestDelivery() {
            runOnUiThread(this::deliverOtp);
        }

        /**
         * Works only on an OTP route. A null sender number accepts a message from any sender. On
         * failure, the ready event still fires after the flag is cleared so the page can stop
         * waiting.
         */
        private void startConsent() {
            if (!isOtpPage()) {
                return;
            }
            smsRetrievalPending = true;
            SmsRetriever.getClient(DirectLauncherActivity.this)
                    .startSmsUserConsent(null)
                    .addOnSuccessListener(ignored -> notifyReady())
                    .addOnFailureListener(error -> onConsentFailed());
        }

        /**
         * Clears both flags and the cached code, so a later broadcast or consent result is
         * dropped.
         */
        private void stopConsent() {
            smsRetrievalPending = false;
            smsConsentRequested = false;
            otpStore.clear();
        }

        private void notifyReady() {
            notifyOtpReady();
        }

        private void onConsentFailed() {
            smsRetrievalPending = false;
            notifyOtpReady();
        }

        /**
         * The page's delivery string is passed to the cache unchanged, and only while an OTP route
         * is showing.
         */
        private void acknowledgeOtp(String delivery) {
            if (isOtpPage()) {
                otpStore.acknowledge(delivery);
            }
        }

        private void deliverOtp() {
            dispatchOtp();
        }
    }

    private void notifyOtpReady() {
        if (!isOtpPage()) {
            return;
        }
        webView.evaluateJavascript(
                "window.dispatchEvent(new Event('syririx:native-otp-ready'))",
                null);
    }

    /**
     * Called after page loads, after a consent result and on page request. Nothing is sent when
     * the cache returns null. JSONObject.quote turns the code into a JS string literal, for
     * example 123456 becomes detail:"123456".
     */
    private void dispatchOtp() {
        if (!isOtpPage()) {
            return;
        }
        String code = otpStore.codeAt(SystemClock.elapsedRealtime());
        if (code == null) {
            return;
        }
        String script = "window.dispatchEvent(new CustomEvent('syririx:native-otp', {"
                + "detail:" + JSONObject.quote(code)
                + "}))";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Uses the same UI-thread hop as SmsConsentBridge. Every action first checks isTrustedPage.
     */
    public final class FirebaseBridge {
        @JavascriptInterface
        public void screen(String route) {
            runOnUiThread(
                    () -> trackScreen(route));
        }

        @JavascriptInterface
        public void requestNotifications() {
            runOnUiThread(
                    this::requestNotificationPermission);
        }

        @JavascriptInterface
        public void refreshToken() {
            runOnUiThread(this::refreshPushToken);
        }

        @JavascriptInterface
        public void disableNotifications() {
            runOnUiThread(this::disablePush);
        }

        @JavascriptInterface
        public void recordError(String code) {
            runOnUiThread(
                    () -> reportError(code));
        }

        private void trackScreen(String route) {
            // String.matches must match the whole route. For example, "profile" is logged, but
            // "profile/edit" is ignored. The route is also set as a crash report key.
            if (!isTrustedPage() || route == null
                    || !route.matches("portal|profile|search|favorites|plans|workout|stats|coach|support|billing|other")) {
                return;
            }
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, route);
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SyririxWebView");
            FirebaseAnalytics.getInstance(DirectLauncherActivity.this)
                    .logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
            FirebaseCrashlytics.getInstance().setCustomKey("screen", route);
        }

        /**
         * When the page check fails, the page still gets the error event. Below API 33 no runtime
         * permission exists, so push is enabled right away.
         */
        private void requestNotificationPermission() {
            if (!isTrustedPage()) {
                dispatchTokenEvent("syririx-fcm-error", "");
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED) {
                enablePush();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PUSH_PERMISSION_REQUEST);
            }
        }

        private void refreshPushToken() {
            if (isTrustedPage() && getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getBoolean(PREF_PUSH, false)) {
                requestPushToken();
            }
        }

        /**
         * Clears the flag and the "pending_token" key, stops auto-init and deletes the current
         * token, so later loads stop asking for it.
         */
        private void disablePush() {
            if (!isTrustedPage())
                return;
            getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean(PREF_PUSH, false)
                    .remove("pending_token")
                    .apply();
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            FirebaseMessaging.getInstance().deleteToken();
        }

        private void reportError(String code) {
            // Only these three codes are recorded. Each one becomes an IllegalStateException whose
            // message is the code.
            if (isTrustedPage() && code != null && code.matches(
                    "javascript_error|unhandled_rejection|push_registration_failed")) {
                FirebaseCrashlytics.getInstance().recordException(
                        new IllegalStateException(code));
            }
        }
    }
}
