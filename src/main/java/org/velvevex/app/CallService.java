/*
 * Keeps a foreground service running for the duration of a call, posting a low-importance ongoing
 * notification that names the peer and opens the app when tapped. Callers pair start, which passes
 * the peer and the video flag as intent extras, with stop. onStartCommand reads those extras,
 * creates the notification channel on first use and promotes the service to the foreground with a
 * microphone type, plus camera for video calls.
 */
package org.velvevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that shows the "call in progress" notification while
 * a call is active.
 */
public class CallService extends Service {

    private static final String CHANNEL = "ongoing_calls";
    /**
     * ID of the call-in-progress notification.
     */
    private static final int NOTIF = 4242;

    /** Starts the foreground call service; failures to start are ignored. */
    public static void start(Context ctx, String peer, boolean video) {
        // On newer releases ContextCompat uses startForegroundService, which obliges
        // onStartCommand to call startForeground promptly after the service starts.
        try {
            ContextCompat.startForegroundService(ctx,
                    new Intent(ctx, CallService.class).putExtra("peer", peer).putExtra("video", video));
        } catch (RuntimeException ignored) { }
    }

    public static void stop(Context ctx) {
        // Stopping the service also removes its foreground notification.
        ctx.stopService(new Intent(ctx, CallService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing peer extra becomes the text "null" through String.valueOf, so the notification
        // would read "@null".
        String peer = intent == null ? "" : String.valueOf(intent.getStringExtra("peer"));
        boolean video = intent != null && intent.getBooleanExtra("video", false);

        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only when absent, so repeated starts reuse it along with any
        // settings the user changed on it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Ongoing calls", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // Tapping the notification opens the app.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Newer Android releases require an explicit mutability flag on PendingIntents; the empty
        // Intent fallback covers a package with no launcher entry.
        PendingIntent tap = PendingIntent.getActivity(this, 0,
                launch != null ? launch : new Intent(), PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL);
        builder.setSmallIcon(android.R.drawable.sym_call_outgoing);
        builder.setContentTitle("Call in progress");
        builder.setContentText("@" + peer);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        // Mark the notification as ongoing.
        builder.setOngoing(true);
        builder.setContentIntent(tap);
        Notification n = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            // For video the types are OR-ed, giving MICROPHONE | CAMERA, so the service declares
            // both uses while in the foreground.
            if (video) type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            startForeground(NOTIF, n, type);
        } else {
            startForeground(NOTIF, n);
        }
        // Not restarted if killed.
        return START_NOT_STICKY;
    }
}
