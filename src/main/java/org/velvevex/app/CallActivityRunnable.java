/*
 * When posted, runs one of several CallActivity tasks, chosen by the int fixed at construction:
 * finishing the activity or one of its timeout and decline steps.
 */
package org.velvevex.app;

// Runnable posted for CallActivity; the int selects the task.
public final class CallActivityRunnable implements Runnable {
    public final int which;
    public final CallActivity activity;

    public CallActivityRunnable(CallActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (which) {
            case 0: activity.finish(); break;
            case 1: CallActivity.expireUnanswered(activity); break;
            case 2: CallActivity.onDeclineOnlyClick(activity); break;
            case 3: CallActivity.onGatheringTimeout(activity); break;
            // Any value other than 0 to 3 runs the connect-timeout check.
            default: CallActivity.checkConnectTimeout(activity); break;
        }
    }
}
