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
                CallActivity thisInstance = (CallActivity)this.target;
                CallActivity.onGatheringComplete(thisInstance);
                return;
            }
            case 1: {
                ChatActivity activity = (ChatActivity)this.target;
                ChatActivity.scrollToLatest(activity);
                return;
            }
            case 2: {
                HomeActivity activity = (HomeActivity)this.target;
                HomeActivity.runSearch(activity);
                return;
            }
            default: {
                MediaPlayer player = (MediaPlayer)this.target;
                SettingsActivity.stopRingtone(player);
            }
        }

    }

}
