package org.velvevex.app;

// Lets CallActivity show over the lock screen and turn the screen on.
public abstract class CallWindowHelper {
    /**
     * Both setters need API level 27 or newer.
     */
    public static void showWhenLocked(CallActivity activity) {
        activity.setShowWhenLocked(true);
    }
    public static void turnScreenOn(CallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
