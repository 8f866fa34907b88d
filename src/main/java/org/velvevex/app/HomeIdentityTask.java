/*
 * Background work that hands an identity to HomeActivity, fetching the inbox for kind 0 and
 * uploading the key for any other kind, and returns what that call returns.
 */
package org.velvevex.app;

/**
 * Background work for HomeActivity taking an identity; kind selects the call.
 */
public final class HomeIdentityTask implements Async.Work {
    public final int kind;
    public final HomeActivity activity;
    /**
     * Passed unchanged to whichever call kind selects.
     */
    public final Pgp.Identity identity;

    public HomeIdentityTask(HomeActivity activity, Pgp.Identity identity, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.identity = identity;
    }

    @Override public final Object run() throws Exception {
        switch (this.kind) {
            case 0: {
                return HomeActivity.fetchInbox(this.activity, this.identity);
            }
            default: {
                return HomeActivity.uploadKey(this.activity, this.identity);
            }
        }

    }

}
