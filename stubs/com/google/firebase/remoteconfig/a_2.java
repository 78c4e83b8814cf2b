// Stand-in for Firebase Remote Config: the fetch it would make is written to the log.
package com.google.firebase.remoteconfig;

import android.util.Log;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 j() {
        return INSTANCE;
    }

    /** Fetches and activates the remote config. */
    public void g() {
        Log.i("FirebaseRemoteConfig", "fetchAndActivate");
    }
}
