/*
 * Carries one boolean for two uses: as a success listener it writes that boolean into a private
 * preferences file, and as background work plus completion it sends it for a ChatActivity and
 * reports the response back.
 */
package org.velvevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONObject;

/**
 * Stores the "proxy_retention" preference on success, or sends a flag update
 * for ChatActivity.
 */
public final class ProxyPrefsTask implements Async.Work, Async.Done, OnSuccessListener {
    public final Context context;
    public final boolean flag;

    public ProxyPrefsTask(Context context, boolean flag) {
        this.context = context;
        this.flag = flag;
    }

    @Override public void onSuccess(Object v) {
        // MODE_PRIVATE keeps the file to this app; apply() updates the in-memory value at once and
        // writes to disk asynchronously.
        SharedPreferences.Editor editor = this.context.getSharedPreferences("com.google.firebase.messaging",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("proxy_retention", this.flag);
        editor.apply();
    }

    /**
     * context must be a ChatActivity for done and run; only onSuccess works with any Context.
     */
    @Override public void done(Object result, Exception error) {
        ChatActivity.onFlagUpdated((ChatActivity) this.context, this.flag, (JSONObject) result, error);
    }

    @Override public Object run() throws Exception {
        return ChatActivity.sendFlagUpdate((ChatActivity) this.context, this.flag);
    }
}
