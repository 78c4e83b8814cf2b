// Stand-in for Play services' SmsRetriever and its SMS User Consent client, which need Play services
// on the device: the request is logged, and the SMS itself reaches the app as the SMS_RETRIEVED
// broadcast that a test sends. getClient hands out this class as the client.
package com.google.android.gms.auth.api.phone;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SmsRetriever {
    private static final String TAG = "SmsRetriever";
    private final String packageName;

    private SmsRetriever(String packageName) {
        this.packageName = packageName;
    }

    public static SmsRetriever getClient(Activity activity) {
        return new SmsRetriever(activity.getPackageName());
    }

    public Task<Void> startSmsUserConsent(String sender) {
        Log.i(TAG, "startSmsUserConsent package=" + packageName + " sender=" + sender);
        return Tasks.forResult(null);
    }
}
