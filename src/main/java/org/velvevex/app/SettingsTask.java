/*
 * Serves SettingsActivity as a ringtone picker result callback, as background work that fetches
 * the block list, and as the completion handler of that work. onActivityResult ignores kind; done
 * uses it to choose between the unblock result and the block list display.
 */
package org.velvevex.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import org.json.JSONObject;

/**
 * Activity result, background work and completion callbacks for SettingsActivity.
 */
public final class SettingsTask implements Async.Done, ActivityResultCallback, Async.Work {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsTask(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public void onActivityResult(Object result) {
        SettingsActivity.onRingtonePicked(this.activity, (ActivityResult) result);
    }

    @Override public void done(Object result, Exception error) {
        switch (this.kind) {
            case 0:
                SettingsActivity.onUnblockDone(this.activity, (JSONObject) result, error);
                return;
            default:
                // Every kind except 0 displays the result as the block list.
                SettingsActivity.showBlocked(this.activity, (JSONObject) result, error);
        }

    }

    @Override public Object run() throws Exception {
        switch (this.kind) {
            // Every kind fetches the block list, so kind matters only in done.
            case 0:
            default:
                return SettingsActivity.fetchBlocks(this.activity);
        }

    }

}
