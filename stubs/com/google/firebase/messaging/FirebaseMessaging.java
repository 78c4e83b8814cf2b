// Stand-in for Firebase Cloud Messaging: the registration token is made here, and what would go to
// the server is written to the log.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        Log.i(TAG, "autoInit " + enabled);
    }

    /** Gives the registration token, made once and kept until deleteToken(). */
    public Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
            Log.i(TAG, "register " + token);
        }
        return Tasks.forResult(token);
    }

    public void deleteToken() {
        Log.i(TAG, "delete " + token);
        token = null;
    }
}
