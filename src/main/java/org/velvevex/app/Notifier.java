/*
 * Posts and cancels the high-priority, full-screen incoming-call notification and keeps a single
 * ringing channel that matches the user's ringtone and vibration settings. ensureChannel derives
 * the channel id from those settings, deletes every other channel with the shared prefix and
 * creates the current one only when it is missing. Each call's notification id and its answer and
 * decline request codes all come from the call id's hash, which lets cancel remove the matching
 * notification. A separate test channel carries a plain notification used to confirm delivery.
 */
package org.velvevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Builds and cancels the incoming-call notification and its ringing,
 * optionally vibrating channel.
 */
public final class Notifier {

    /** Prefix shared by every incoming-call channel this app creates. */
    private static final String PREFIX = "calls_";
    /**
     * Milliseconds, 45 seconds, after which the system removes the call notification on its own.
     */
    private static final int RING_MS = 45000;

    private Notifier() {}

    public static void cancel(Context ctx, String callId) {
        // Returns before an id is computed, so a null call id never cancels anything.
        if (callId == null) return;
        NotificationManagerCompat.from(ctx).cancel(null, notifId(callId));
    }

    /**
     * Channel id encodes the current sound + vibrate settings, so changing
     * either makes a fresh channel whose defaults match.
     */
    private static String channelId(Context ctx) {
        // The ringtone URI's hash sign is dropped and the vibrate flag is appended, so a URI
        // hashing to -123 with vibration on gives "calls_123v".
        return PREFIX + Math.abs(ringtone(ctx).toString().hashCode())
                + (Settings.vibrate(ctx) ? "v" : "q");
    }

    public static void ensureChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        String id = channelId(ctx);
        for (NotificationChannel c : nm.getNotificationChannels()) {
            // Deleting every other prefixed channel leaves only one call channel visible in the
            // system settings after the user changes sound or vibration.
            if (c.getId().startsWith(PREFIX) && !c.getId().equals(id))
                nm.deleteNotificationChannel(c.getId());
        }
        // An existing channel with this id already has these settings, since the id encodes them,
        // so it is left as it is.
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id, "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Rings when someone calls you");
        ch.setSound(ringtone(ctx), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        boolean vib = Settings.vibrate(ctx);
        ch.enableVibration(vib);
        // Durations in milliseconds alternating off and on: start at once, vibrate 800, pause 600,
        // vibrate 800.
        if (vib) ch.setVibrationPattern(new long[]{0, 800, 600, 800});
        // Private visibility hides the notification's details on a secure lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ch);
    }

    private static int notifId(String callId) {
        // The same value posts the notification, cancels it and serves as the answer request code;
        // decline uses this value plus one.
        return callId == null ? 0 : Math.abs(callId.hashCode());
    }

    public static Uri ringtone(Context ctx) {
        String saved = Settings.ringtone(ctx);
        // With no saved choice the system's default ringtone is used; otherwise the saved string
        // is parsed as a URI.
        return saved == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                : Uri.parse(saved);
    }

    public static void showIncomingCall(Context ctx, String peer, String callId, boolean video) {
        // Defaults fromPush to true.
        showIncomingCall(ctx, peer, callId, video, true);
    }

    /* One-off notification that shows push notification delivery works.
     * It has no content intent, so it cannot launch UI. */
    public static void showTest(Context ctx, String bodyText) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        String channelId = "push_tests";
        // Created once; later test notifications reuse the channel.
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    "Push tests", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder note = new NotificationCompat.Builder(ctx, channelId);
        note.setSmallIcon(android.R.drawable.ic_dialog_info);
        note.setContentTitle("Sigil push test");
        note.setContentText(bodyText == null ? "Firebase push works" : bodyText);
        // auto-cancel on tap
        note.setAutoCancel(true);
        Notification notification = note.build();
        try {
            // A fixed id means each test notification replaces the previous one instead of
            // stacking.
            NotificationManagerCompat.from(ctx).notify(777, notification);
        } catch (SecurityException ignore) {
            // POST_NOTIFICATIONS denied — nothing visible can be shown.
        }
    }

    public static void showIncomingCall(Context ctx, String peer, String callId, boolean video,
                                         boolean fromPush) {
        // Runs first so the channel id passed to the builder exists with the current settings
        // before posting.
        ensureChannel(ctx);
        String what = video ? "video" : "voice";

        Intent answer = new Intent(ctx, CallActivity.class)
                .putExtra("peer", peer).putExtra("callId", callId)
                .putExtra("video", video).putExtra("fromPush", fromPush)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a repeated notification for one call carries the latest peer and video
        // values.
        PendingIntent answerPi = PendingIntent.getActivity(ctx, notifId(callId), answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent decline = new Intent(ctx, CallActivity.class)
                .putExtra("peer", peer).putExtra("callId", callId)
                .putExtra("decline", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras do not make PendingIntents distinct, so the offset request code keeps the decline
        // intent from replacing the answer intent's extras.
        PendingIntent declinePi = PendingIntent.getActivity(ctx, notifId(callId) + 1, decline,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, channelId(ctx));
        nb.setSmallIcon(android.R.drawable.sym_call_incoming);
        nb.setContentTitle("Incoming " + what + " call");
        nb.setContentText("@" + peer + " is calling");
        nb.setCategory(NotificationCompat.CATEGORY_CALL);
        nb.setPriority(NotificationCompat.PRIORITY_MAX);
        // ongoing, and not dismissed on tap
        nb.setOngoing(true);
        nb.setAutoCancel(false);
        nb.setTimeoutAfter(RING_MS);
        // Full-screen intent: the call screen takes over from lock.
        nb.setFullScreenIntent(answerPi, true);
        nb.setContentIntent(answerPi);
        nb.addAction(0, "Decline", declinePi);
        nb.addAction(0, "Answer", answerPi);

        Notification notif = nb.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled, acted on or
        // removed after RING_MS.
        notif.flags |= Notification.FLAG_INSISTENT;
        try {
            NotificationManagerCompat.from(ctx).notify(notifId(callId), notif);
        } catch (SecurityException ignore) {
            // POST_NOTIFICATIONS not granted.
        }
    }

}
