/*
 * Robolectric tests of the SMS user-consent flow that passes a one-time code to the page, plus a
 * unit test of CodeCache. smsRetrieved broadcasts SMS_RETRIEVED with a status and a consent
 * intent, then idles the main looper so the receiver runs. consentResult builds the result the
 * consent screen returns. resentAfterPageFinish evaluates a marker script, finishes the page and
 * returns the last script, so the marker comes back when nothing was resent. The tests check that
 * the code survives recreation until it is acknowledged, that consent needs the OTP route, a start
 * and a fresh result, and CodeCache's age and acknowledgment rules.
 */
package pro.syririx.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.syririx.app.Harness.*;

@RunWith(RobolectricTestRunner.class)
public class SmsOtpTest {
    private static final String OTP_PAGE = "https://app.example/app/#/otp";
    private static final String READY = "window.dispatchEvent(new Event('syririx:native-otp-ready'))";
    /**
     * 482913 is the first run of 4 to 8 digits in SMS; the 11-digit reference is too long to
     * match.
     */
    private static final String CODE_EVENT = "window.dispatchEvent(new CustomEvent('syririx:native-otp', {detail:\"482913\"}))";
    private static final String SMS = "482913 is your Syririx code. Ref 12345678901";

    private static DirectLauncherActivity.SmsConsentBridge bridge(Activity activity) {
        return (DirectLauncherActivity.SmsConsentBridge) page(activity).getJavascriptInterface("SyririxSmsConsent");
    }

    /** Sends SMS_RETRIEVED as Play services does, holding the permission the receiver asks for. */
    private static void smsRetrieved(int status, Intent consent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(status))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", consent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent consentResult() {
        return new Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", SMS);
    }

    /** Page finish after the page ran its own script: what the app sent again, if anything. */
    private static String resentAfterPageFinish(Activity activity) {
        web(activity).evaluateJavascript("page", null);
        client(activity).onPageFinished(web(activity), OTP_PAGE);
        return page(activity).getLastEvaluatedJavascript();
    }

    @Test
    public void smsCodeReachesOtpPageAcrossRecreationUntilAcknowledged() {
        ActivityController<DirectLauncherActivity> controller = launch(OTP_PAGE);
        bridge(controller.get()).start();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting on the OTP route is expected to tell the page that the native listener is
        // ready.
        assertEquals(READY, page(controller.get()).getLastEvaluatedJavascript());
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        smsRetrieved(CommonStatusCodes.SUCCESS, consent);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The same consent intent object from the broadcast is expected to be started for a
        // result.
        assertSame(consent, started.intent);

        controller.recreate();
        DirectLauncherActivity activity = controller.get();
        // The result reaches the recreated activity under the old request code, and the code is
        // still expected to reach the page.
        shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, consentResult());
        assertEquals(CODE_EVENT, page(activity).getLastEvaluatedJavascript());
        // Until the page acknowledges it, the code is sent again on each page finish; after
        // acknowledgment the marker stays the last script.
        assertEquals(CODE_EVENT, resentAfterPageFinish(activity));

        bridge(activity).acknowledge("482913");
        assertEquals("page", resentAfterPageFinish(activity));
    }

    @Test
    public void consentNeedsOtpRouteArmingAndFreshResult() {
        DirectLauncherActivity activity = launch((String) null).get();
        ShadowWebView page = page(activity);
        bridge(activity).start();
        // Off the OTP route, start is expected to do nothing: no ready event and no SmsRetriever
        // log.
        assertNull(page.getLastEvaluatedJavascript());
        assertTrue(ShadowLog.getLogsForTag("SmsRetriever").isEmpty());

        web(activity).loadUrl(OTP_PAGE);
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        smsRetrieved(CommonStatusCodes.SUCCESS, consent);
        bridge(activity).start();
        smsRetrieved(CommonStatusCodes.TIMEOUT, null);
        smsRetrieved(CommonStatusCodes.SUCCESS, consent);
        // The first broadcast comes before start and the last comes after a timeout, so none of
        // the three is expected to start a consent activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        bridge(activity).start();
        smsRetrieved(CommonStatusCodes.SUCCESS, consent);
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // After five minutes the result counts as stale, so the page keeps the ready event and
        // gets no code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, consentResult());
        assertEquals(READY, page.getLastEvaluatedJavascript());

        bridge(activity).start();
        smsRetrieved(CommonStatusCodes.SUCCESS, consent);
        // The same request code is accepted after a new start, and this fresh result is expected
        // to deliver the code.
        shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, consentResult());
        assertEquals(CODE_EVENT, page.getLastEvaluatedJavascript());
        // stop is expected to end the resending, so the next page finish leaves the marker.
        bridge(activity).stop();
        assertEquals("page", resentAfterPageFinish(activity));
    }

    @Test
    public void codeCacheKeepsOnlyAFreshUnacknowledgedCode() {
        CodeCache cache = new CodeCache();
        cache.store("Your code is on its way", 0);
        // A message with no run of 4 to 8 digits stores nothing.
        assertNull(cache.codeAt(0));
        cache.store(SMS, 1_000);
        // Acknowledging a value other than the stored code leaves it unacknowledged.
        cache.acknowledge("12345678");
        // With the code stored at 1_000, 300_999 is 299_999 ms later and still returns it, while
        // 301_000 is exactly 300_000 later and returns null.
        assertEquals("482913", cache.codeAt(300_999));
        assertNull(cache.codeAt(301_000));
        // A null message is read as empty, so storing it drops the code.
        cache.store(null, 0);
        assertNull(cache.codeAt(0));
    }
}
