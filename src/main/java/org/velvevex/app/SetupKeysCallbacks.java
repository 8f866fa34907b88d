/*
 * Routes SetupKeysActivity file picks and key setup completions to static handlers, where kind
 * picks the file type in onActivityResult and the import or create path in done.
 */
package org.velvevex.app;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

/**
 * Activity result and completion callbacks for SetupKeysActivity.
 */
public final class SetupKeysCallbacks implements ActivityResultCallback, Async.Done {
    /**
     * onActivityResult treats 0 as the public key file and anything else as the secret key file;
     * done treats 2 as import and anything else as creation, so the two methods read kind
     * independently.
     */
    public final int kind;
    public final SetupKeysActivity activity;

    public SetupKeysCallbacks(SetupKeysActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public void onActivityResult(Object uri) {
        switch (this.kind) {
            case 0: {
                SetupKeysActivity.dispatchPublicFileResult(this.activity, (Uri) uri);
                return;
            }
            default: {
                SetupKeysActivity.dispatchSecretFileResult(this.activity, (Uri) uri);
            }
        }

    }

    @Override public void done(Object result, Exception error) {
        switch (this.kind) {
            case 2: {
                SetupKeysActivity.dispatchImportDone(this.activity, (Pgp.Identity) result, error);
                return;
            }
            default: {
                SetupKeysActivity.dispatchCreateDone(this.activity, (Pgp.Identity) result, error);
            }
        }

    }

}
