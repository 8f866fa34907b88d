/*
 * Routes three HomeActivity callbacks to static handlers: completion of background work, a row
 * pick from UserAdapter, and a call message from Signal.
 */
package org.velvevex.app;

import java.util.List;

import org.json.JSONObject;

/**
 * Completion, row pick and signalling callbacks for HomeActivity.
 */
public final class HomeCallbacks implements Async.Done, UserAdapter.OnPick, Signal.Listener {
    /**
     * Only done reads it: 0 treats the result as the inbox list, any other value as the key upload
     * response; pick and onCallMessage ignore it.
     */
    public final int kind;
    public final HomeActivity activity;

    public HomeCallbacks(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public void done(Object result, Exception error) {
        switch (this.kind) {
            case 0: {
                HomeActivity.onInboxLoaded(this.activity, (List) result, error);
                return;
            }
            default: {
                HomeActivity.onKeyUploaded(this.activity, (JSONObject) result, error);
            }
        }

    }

    @Override public void onCallMessage(JSONObject config) {
        HomeActivity.handleSignal(this.activity, config);
    }

    @Override public void pick(UserAdapter.Row row) {
        HomeActivity.onRowClick(this.activity, row);
    }

}
