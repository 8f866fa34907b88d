package org.velvevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Best-effort Firebase Cloud Messaging token registration.
 */
public final class Push {

    private Push() {}

    private static final String PREFS = "sigil_push";

    /** Fetch the current FCM token and register it with our server. If
     *  Firebase is not set up, getInstance() throws and we silently give up. */
    public static void register(Context ctx) {
        try {
            // A failed token fetch has no listener, so it is dropped without notice.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> saveTokenAndUpload(ctx, token));
        } catch (RuntimeException ignore) {
            // FirebaseApp not initialized — nothing to do
        }
    }

    static void saveTokenAndUpload(Context ctx, String token) {
        // Saved before uploading, so a later upload() after login can still send
        // it.
        saveToken(ctx, token);
        upload(ctx);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Upload the saved token to our server when logged in. */
    public static void upload(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        String token = prefs.getString("token", null);
        String jwt = Session.token(ctx);
        // Needs both an FCM token and a session. A token that arrives before login waits here
        // until the next call.
        if (token == null || jwt == null) return;
        // Result and error are both ignored. The token stays saved, so a later call simply sends
        // it again.
        Async.run(() -> sendPushToken(jwt, token), (r, e) -> {});
    }

    static JSONObject sendPushToken(String jwt, String token) throws Exception {
        return Api.pushToken(jwt, token);
    }

    public static void saveToken(Context ctx, String token) {
        prefs(ctx).edit().putString("token", token).apply();
    }
}
