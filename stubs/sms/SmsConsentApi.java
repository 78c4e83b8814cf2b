// Stand-in for Play services' SMS User Consent client. Play services can't be had here: the request
// is logged, and the SMS itself reaches the app as the SMS_RETRIEVED broadcast that a test sends.
package sms;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SmsConsentApi {
    private static final String TAG = "SmsConsentApi";
    private final String packageName;

    private SmsConsentApi(String packageName) {
        this.packageName = packageName;
    }

    public static SmsConsentApi getClient(Activity activity) {
        return new SmsConsentApi(activity.getPackageName());
    }

    public Task<Void> startUserConsent(String sender) {
        Log.i(TAG, "startSmsUserConsent package=" + packageName + " sender=" + sender);
        return Tasks.forResult(null);
    }
}
