package org.velvevex.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the UI thread and delivers the result back onto it.
 */
public final class Async {
    private Async() {}

    /**
     * At most four jobs run at once; later ones wait in the pool's queue.
     */
    private static final ExecutorService POOL =
            Executors.newFixedThreadPool(4);
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());

    public interface Work<T> { T run() throws Exception; }
    public interface Done<T> { void done(T result, Exception error); }

    /** Run work on a background thread; callback runs on the main thread. */
    public static <T> void run(Work<T> work, Done<T> done) {
        POOL.execute(() -> runAndPost(work, done));
    }

    static <T> void runAndPost(Work<T> work, Done<T> done) {
        T result = null;
        Exception error = null;
        // Only Exception is captured. An Error escapes on the pool thread, and done is never
        // called.
        try { result = work.run(); } catch (Exception e) { error = e; }
        final T finalResult = result;
        final Exception finalError = error;
        // On success error is null; on failure result is null.
        MAIN.post(() -> done.done(finalResult, finalError));
    }

    public static String message(Exception e) {
        String m = e == null ? null : e.getMessage();
        // Null or empty messages fall back to a generic text.
        return (m == null || m.isEmpty()) ? "Something went wrong" : m;
    }
}
