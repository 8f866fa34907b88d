/*
 * Reads and writes app preferences in their own private file, separate from the session's: three
 * on/off flags that read as true until first set, and an optional ringtone URI. Setters use apply,
 * so the disk write happens in the background while later reads in the process already see the new
 * value.
 */
package org.velvevex.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings {
    private static final String PREFS = "sigil_settings";

    private Settings() {}

    public static boolean autoLock(Context context) {
        return prefs(context).getBoolean("autoLock", true);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Relay-only calling; on by default. */
    public static boolean relayOnly(Context context) {
        return prefs(context).getBoolean("relayOnly", true);
    }

    /** The picked ringtone URI, or null if none was picked. */
    public static String ringtone(Context context) {
        return prefs(context).getString("ringtone", null);
    }

    public static void setAutoLock(Context context, boolean on) {
        prefs(context).edit().putBoolean("autoLock", on).apply();
    }

    public static void setRelayOnly(Context context, boolean on) {
        prefs(context).edit().putBoolean("relayOnly", on).apply();
    }

    public static void setRingtone(Context context, String uri) {
        // A null uri removes the key, so ringtone returns null again.
        prefs(context).edit().putString("ringtone", uri).apply();
    }

    public static void setVibrate(Context context, boolean on) {
        prefs(context).edit().putBoolean("vibrate", on).apply();
    }

    /** On by default. */
    public static boolean vibrate(Context context) {
        return prefs(context).getBoolean("vibrate", true);
    }
}
