/*
 * Runs once when the process starts, before any activity. It tags crash reports with the
 * distribution and version, creates the update notification channel on API 26+, and starts a
 * Remote Config fetch and activate without waiting for it.
 */
package pro.syririx.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class SyririxApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseCrashlytics.getInstance().setCustomKey("distribution", "direct");
        FirebaseCrashlytics.getInstance().setCustomKey("app_version", "2.2.5");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications on API 26+ need a channel. Creating one with an existing ID again
            // leaves its importance unchanged.
            NotificationChannel channel = new NotificationChannel(
                    "syririx_updates",
                    "Syririx updates",
                    NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }
}
