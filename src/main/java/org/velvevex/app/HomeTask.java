/*
 * Background work on a string for HomeActivity, either a user search or a server fingerprint
 * fetch, whose result goes to the search results handler along with the same string.
 */
package org.velvevex.app;

import org.json.JSONObject;

/**
 * Background work for HomeActivity taking a string; both kinds report to the
 * same completion handler.
 */
public final class HomeTask implements Async.Work, Async.Done {
    public final int kind;
    public final HomeActivity activity;
    public final String name;

    public HomeTask(HomeActivity activity, String name, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.name = name;
    }

    /**
     * Ignores kind, so the fingerprint fetch result is also cast to JSONObject and handled as
     * search results.
     */
    @Override public void done(Object result, Exception error) {
        HomeActivity.onSearchResults(this.activity, this.name, (JSONObject) result, error);
    }

    @Override public Object run() throws Exception {
        switch (this.kind) {
            case 0: {
                return HomeActivity.searchUsers(this.activity, this.name);
            }
            default:
                return HomeActivity.fetchServerFingerprint(this.activity, this.name);
        }
    }

}
