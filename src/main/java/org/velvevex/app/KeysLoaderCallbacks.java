/*
 * Connects KeysActivity to a picked backup URI, to a background peer key fetch and to that fetch's
 * completion, each forwarded to a static KeysActivity method. A single instance can serve as both
 * the work and its completion.
 */
package org.velvevex.app;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import org.json.JSONObject;

/**
 * Activity result, background work and completion callbacks for KeysActivity.
 */
public final class KeysLoaderCallbacks implements Async.Work, Async.Done, ActivityResultCallback {
    public final KeysActivity activity;

    public KeysLoaderCallbacks(KeysActivity activity) {
        this.activity = activity;
    }

    /**
     * The result is cast to Uri; a null result passes the cast unchanged.
     */
    @Override public void onActivityResult(Object uri) {
        KeysActivity.onBackupPicked(this.activity, (Uri) uri);
    }

    @Override public void done(Object result, Exception error) {
        KeysActivity.onPeerKeyLoaded(this.activity, (JSONObject) result, error);
    }

    @Override public Object run() throws Exception {
        return KeysActivity.fetchPeerKey(this.activity);
    }

}
