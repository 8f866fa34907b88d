package org.velvevex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Loops the chosen ringtone and vibration for an incoming call until stopped. */
public final class Ringer {
    /** Vibrate: wait, buzz, rest — repeating until stopped. */
    private static final long[] PATTERN = {0, 800, 600};

    /**
     * Static helpers only. The caller owns any player or vibrator returned and must pass it back
     * to stop() or stopVibration().
     */
    private Ringer() {}

    /** Starts looping the given sound. Returns null if nothing could play. */
    private static MediaPlayer play(Context context, Uri uri) {
        // Declared outside the try so the catch can release a half-built player. Returning null
        // instead of throwing lets startLoop fall back.
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(context, uri);
            player.setLooping(true);
            player.setVolume(1f, 1f);
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            if (player != null) {
                player.release();
            }
            return null;
        }
    }

    public static MediaPlayer startLoop(Context context) {
        MediaPlayer player = play(context, Notifier.ringtone(context));
        if (player == null) {
            // Fall back to the system default ringtone rather than ringing nothing.
            player = play(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        // Still null if both sounds fail, so callers must check.
        return player;
    }

    /** Starts the repeating vibration if enabled; it runs until cancelled. */
    public static Vibrator startVibration(Context context) {
        if (!Settings.vibrate(context)) {
            return null;
        }
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null) {
            // Repeat index 0 loops the whole pattern (0 ms wait, 800 ms buzz, 600 ms rest, a 1400
            // ms cycle) until cancel().
            vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0));
        }
        return vibrator;
    }

    public static void stop(MediaPlayer player) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (IllegalStateException ignored) {
            // Never started.
        }
        // Release runs even when stop() throws. The player must not be used afterwards.
        player.release();
    }

    public static void stopVibration(Vibrator vibrator) {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
