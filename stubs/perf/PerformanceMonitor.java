// Stand-in for Firebase Performance: it hands out traces, which write to the log.
package perf;

import com.google.firebase.perf.metrics.Trace;

public final class PerformanceMonitor {
    private static final PerformanceMonitor INSTANCE = new PerformanceMonitor();

    public static PerformanceMonitor getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
