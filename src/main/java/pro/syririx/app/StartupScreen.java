/*
 * Builds a full-size overlay of a spinner, a message and a retry button on top of the root
 * FrameLayout, and switches it between a loading state and an error state. beginLoading shows the
 * spinner and starts polling the given WebView's progress every 100 ms through watchProgress,
 * which hides the overlay once progress reaches 100. showError stops that polling and shows the
 * message with the retry button instead. The loading field is the shared state: while it is
 * non-null a poll is pending, and showError and dispose clear it. The retry button just runs the
 * action the caller passed in.
 */
package pro.syririx.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.webkit.WebView;

/**
 * Covers the WebView while a page loads, and shows load failures with a retry button.
 */
final class StartupScreen {
    /** How often the WebView's load progress is read, in milliseconds. */
    private static final long POLL_INTERVAL = 100L;

    /**
     * Bound to the main looper, so every poll runs on the UI thread that owns the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout screen;
    private final ProgressBar progress;
    private final TextView message;
    private final Button retry;
    /**
     * The view whose progress is being polled; null means no load is being watched.
     */
    private WebView loading;

    private final Runnable watchProgress = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the polling loop once the watched load has been
            // dropped.
            if (loading == null)
                return;
            // At 100 the loop ends without reposting; only the overlay is hidden, and its child
            // views keep their loading state.
            if (loading.getProgress() >= 100) {
                loading = null;
                screen.setVisibility(View.GONE);
            } else {
                handler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    StartupScreen(Context context, FrameLayout root, Runnable retryAction) {
        screen = new LinearLayout(context);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(context.getColor(R.color.background));

        progress = new ProgressBar(context);
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        retry = new Button(context);
        // "Try again"
        retry.setText("\u062A\u0644\u0627\u0634 \u062F\u0648\u0628\u0627\u0631\u0647");
        retry.setOnClickListener(view -> retryAction.run());

        screen.addView(progress);
        screen.addView(message);
        screen.addView(retry);
        // Added after whatever root already holds and sized MATCH_PARENT, so in the FrameLayout it
        // draws on top and covers everything.
        root.addView(screen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Shows the loading state until the view reports its page fully loaded. */
    void beginLoading(WebView view) {
        // Removing any earlier poll first keeps at most one watchProgress queued, even when loads
        // restart quickly.
        handler.removeCallbacks(watchProgress);
        loading = view;
        progress.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        screen.setVisibility(View.VISIBLE);
        handler.postDelayed(watchProgress, POLL_INTERVAL);
    }

    void showError(String text) {
        handler.removeCallbacks(watchProgress);
        loading = null;
        progress.setVisibility(View.GONE);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
        screen.setVisibility(View.VISIBLE);
    }

    /** Cancels the pending progress check so nothing runs after the activity is destroyed. */
    void dispose() {
        handler.removeCallbacks(watchProgress);
        loading = null;
    }
}
