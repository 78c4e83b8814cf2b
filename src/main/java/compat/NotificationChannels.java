package compat;

import android.app.NotificationChannel;

/** Builds notification channels; callers check for API 26 first. */
public final class NotificationChannels {
    private NotificationChannels() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
