// Stand-in for Firebase Remote Config: the fetch it would make is written to the log.
package com.google.firebase.remoteconfig;

import android.util.Log;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void fetchAndActivate() {
        Log.i("FirebaseRemoteConfig", "fetchAndActivate");
    }
}
