package org.velvevex.app;

import android.media.MediaPlayer;

/**
 * Posted runnable carrying one target; kind selects the call.
 */
public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void run() {
        // Each kind fixes the type of target: 0 is a CallActivity, 1 a ChatActivity and 2 a
        // HomeActivity. Any other kind is a MediaPlayer passed to stopRingtone.
        switch(this.kind) {
            case 0: {
                CallActivity.onGatheringComplete((CallActivity) this.target);
                return;
            }
            case 1: {
                ChatActivity.scrollToLatest((ChatActivity) this.target);
                return;
            }
            case 2: {
                HomeActivity.runSearch((HomeActivity) this.target);
                return;
            }
            default: {
                SettingsActivity.stopRingtone((MediaPlayer) this.target);
            }
        }

    }

}
