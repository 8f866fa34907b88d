/*
 * Keeps one WebSocket to the API base URL and sends an auth message with the stored token as soon
 * as it opens. It counts as usable only after the server sends "ready". Only "call" and "error"
 * messages reach the registered listener, posted to the main thread. connect sets the token and
 * the wantConnected flag that every reconnect checks, and disconnect clears both. A failed or
 * closed current socket is replaced after RETRY_DELAY_MS, and one that stays unready beyond
 * STALE_MS is replaced on the next ensureConnected.
 */
package org.velvevex.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

// Holds the single signaling connection.
public final class Signal {
    /**
     * Gets only "call" and "error" messages, always on the main thread.
     */
    public interface Listener {
        void onCallMessage(JSONObject message);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The current socket. Callbacks from any other socket are ignored, so a replaced socket cannot
     * change state. Fields are volatile because OkHttp threads and the main thread both use them.
     */
    private static volatile WebSocket socket;
    private static volatile long openedAt;
    private static volatile Listener listener;
    private static volatile String token;
    /**
     * True only after the server's "ready" message. drop and disconnect reset it.
     */
    private static volatile boolean ready;
    private static volatile boolean wantConnected;

    /**
     * For example, a socket opened at t=0 and still unready at t=10001 ms is cancelled and
     * reopened by the next ensureConnected call.
     */
    private static final long STALE_MS = 10_000; // replace a socket that is still not ready after this long
    private static final long RETRY_DELAY_MS = 3_000;
    /**
     * A single shared instance, so removeCallbacks in disconnect can cancel whatever drop posted.
     */
    private static final Runnable RECONNECT = new CleanupRunnable(0);
    /**
     * OkHttp pings every 25 s, and a missed pong fails the socket, which reaches onFailure and
     * then drop.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .build();

    private Signal() {
    }

    // Start (or restart) the signaling connection. Safe to call repeatedly.
    public static void connect(String newToken) {
        // The token is set before wantConnected, so ensureConnected sees both.
        token = newToken;
        wantConnected = true;
        ensureConnected();
    }

    // Tear down the connection and stop any reconnect loop.
    public static void disconnect() {
        wantConnected = false;
        MAIN.removeCallbacks(RECONNECT);
        // socket is cleared before close, so the resulting onClosed sees a replaced socket and
        // does not call drop.
        WebSocket ws = socket;
        socket = null;
        ready = false;
        if (ws != null) ws.close(1000, "bye");
        token = null;
    }

    /**
     * Clears the connection state and schedules a reconnect only while still wanted.
     */
    private static void drop() {
        ready = false;
        socket = null;
        if (wantConnected) MAIN.postDelayed(RECONNECT, RETRY_DELAY_MS);
    }

    /**
     * Synchronized so that concurrent callers, such as the retry loop and the reconnect, cannot
     * open two sockets. A ready socket is kept whatever its age. A new one opens only when none
     * exists or the current one is older than STALE_MS.
     */
    public static synchronized void ensureConnected() {
        if (!wantConnected || token == null) return;
        if (!ready) {
            if (socket == null || System.currentTimeMillis() - openedAt > STALE_MS) {
                WebSocket old = socket;
                socket = null;
                if (old != null) old.cancel();
                open();
            }
        }
    }

    private static void open() {
        openedAt = System.currentTimeMillis();
        String url = BuildConfig.API_BASE.replaceFirst("^https", "wss") + "/ws";
        socket = HTTP.newWebSocket(
                new Request.Builder().url(url).build(),
                new WebSocketListener() {
                    @Override public void onMessage(WebSocket ws, String text) {
                        // Messages from a replaced socket are ignored. Malformed JSON is swallowed
                        // by the catch below.
                        if (ws != socket) return;
                        try {
                            JSONObject message = new JSONObject(text);
                            String type = message.optString("type");
                            if ("ready".equals(type)) {
                                ready = true;
                                return;
                            }
                            if ("call".equals(type) || "error".equals(type)) {
                                Listener l = listener;
                                // The listener is read once into a local, so a releaseListener
                                // between the null check and the post cannot make it null.
                                if (l != null) MAIN.post(() -> dispatchCallMessage(l, message));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    @Override public void onOpen(WebSocket ws, Response response) {
                        // ensureConnected holds this lock until socket is assigned, so a fast open
                        // is not mistaken for a replaced socket.
                        synchronized (Signal.class) { if (ws != socket) return; }
                        try {
                            // The auth message carries the static token as it is when the socket
                            // opens.
                            String auth = new JSONObject()
                                    .put("type", "auth").put("token", token).toString();
                            ws.send(auth);
                        } catch (Exception e) {
                            ws.cancel();
                        }
                    }
                    @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                        // Only a failure of the current socket triggers drop and its reconnect.
                        if (ws != socket) return;
                        Signal.drop();
                    }
                    @Override public void onClosed(WebSocket ws, int code, String reason) {
                        if (ws != socket) return;
                        Signal.drop();
                    }
                }
        );
    }

    /**
     * Clears only when l is still the registered listener, so a newer one set meanwhile is kept.
     */
    public static void releaseListener(Listener l) {
        if (listener == l) listener = null;
    }

    /**
     * Returns false without queuing unless the socket is ready. Otherwise it returns OkHttp's send
     * result, which is false when the socket is closing or its buffer is full.
     */
    public static boolean send(JSONObject message) {
        WebSocket ws = socket;
        if (!ready || ws == null) return false;
        return ws.send(message.toString());
    }

    // Wait up to six seconds for the socket to be ready, then send.
    public static boolean sendWithRetry(JSONObject message) throws InterruptedException {
        // Sleeps between attempts and so blocks the caller for up to about 6 s, trying roughly
        // every 250 ms. The deadline check comes after a failed send, so one final try can run
        // just past it.
        long deadline = System.currentTimeMillis() + 6000;
        while (true) {
            ensureConnected();
            if (send(message)) return true;
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(250);
        }
    }

    /**
     * Replaces any earlier listener.
     */
    public static void setListener(Listener l) { listener = l; }

    static void dispatchCallMessage(Listener l, JSONObject message) { l.onCallMessage(message); }
}
