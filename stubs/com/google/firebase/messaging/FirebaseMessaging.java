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

    public static FirebaseMessaging s() {
        return INSTANCE;
    }

    /** Turns auto-init on or off. */
    public void N(boolean enabled) {
        Log.i(TAG, "autoInit " + enabled);
    }

    /** Gives the registration token, made once and kept until o() deletes it. */
    public Task<String> v() {
        if (token == null) {
            token = UUID.randomUUID().toString();
            Log.i(TAG, "register " + token);
        }
        return Tasks.forResult(token);
    }

    /** Deletes the registration token. */
    public void o() {
        Log.i(TAG, "delete " + token);
        token = null;
    }
}
