// Stand-in for Firebase Performance's Trace: the trace it would send is written to the log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public final class Trace {
    private static final String TAG = "FirebasePerformance";
    private final String name;
    private long startedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "start " + name);
    }

    public void stop() {
        Log.i(TAG, "stop " + name + " " + (SystemClock.elapsedRealtime() - startedAt) + "ms");
    }
}
