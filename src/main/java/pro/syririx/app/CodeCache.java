package pro.syririx.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the one-time code of the last consented SMS until the page acknowledges it or it goes
 * stale. Times are on the elapsedRealtime clock, in milliseconds.
 */
final class CodeCache {
    /** The consent result itself is only accepted within five minutes. */
    private static final long MAX_AGE = 300_000L;
    private static final Pattern CODE = Pattern.compile("(?<![0-9])[0-9]{4,8}(?![0-9])");

    private String code;
    private long storedAt;
    private boolean acknowledged;

    /** Keeps the first run of 4 to 8 digits in the message; a message without one keeps nothing. */
    void store(String message, long now) {
        Matcher matcher = CODE.matcher(message == null ? "" : message);
        code = matcher.find() ? matcher.group() : null;
        storedAt = now;
        acknowledged = false;
    }

    /** The code while it is fresh and not yet acknowledged, else null. */
    String codeAt(long now) {
        if (code == null || acknowledged || now - storedAt >= MAX_AGE)
            return null;
        return code;
    }

    void acknowledge(String delivery) {
        if (code != null && code.equals(delivery))
            acknowledged = true;
    }

    void clear() {
        code = null;
        acknowledged = false;
    }
}
