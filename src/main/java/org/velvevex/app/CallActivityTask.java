/*
 * Routes three kinds of callbacks to static CallActivity handlers: a permissions result,
 * background work chosen by method, and the completion of that work. done and run each read method
 * with their own numbering, and each switch has its own fallback path.
 */
package org.velvevex.app;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * Activity result, background work and completion callbacks for CallActivity.
 */
public final class CallActivityTask implements Async.Done, Async.Work, ActivityResultCallback {
    public final CallActivity activity;
    /**
     * done handles 0, 2 and 3 by number, and run handles only 1 by number; every other value falls
     * to offer decryption in run and to the decrypted-offer handler in done.
     */
    public final int method;

    public CallActivityTask(CallActivity activity, int method) {
        this.method = method;
        this.activity = activity;
    }

    @Override public void onActivityResult(Object result) {
        // The raw result is cast to Map, so any other result type throws ClassCastException here.
        CallActivity.onPermissionsResult(this.activity, (Map) result);
    }

    @Override public void done(Object result, Exception error) {
        switch (this.method) {
            case 0:
                CallActivity.onSignalSent(this.activity, (Boolean) result, error);
                return;
            case 2:
                CallActivity.onCallConfigReady(this.activity, (JSONObject) result, error);
                return;
            case 3:
                CallActivity.onIdentityUnlocked(this.activity, (Pgp.Identity) result, error);
                return;
            // Every method value except 0, 2 and 3 lands here, so the result must be a String or
            // null.
            default:
                CallActivity.onOfferDecrypted(this.activity, (String) result, error);
                return;
        }

    }

    @Override public Object run() throws Exception {
        switch (this.method) {
            case 1: {
                return CallActivity.fetchCallConfig(this.activity);
            }
            default: {
                return CallActivity.decryptOffer(this.activity);
            }
        }
    }

}
