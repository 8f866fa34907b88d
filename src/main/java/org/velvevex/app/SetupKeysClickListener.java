/*
 * Forwards a click to SetupKeysActivity's create handler for kind 0, or to its import handler for
 * any other kind, passing the clicked view.
 */
package org.velvevex.app;

import android.view.View;

/**
 * Click handlers of SetupKeysActivity; kind selects the handler.
 */
public final class SetupKeysClickListener implements View.OnClickListener {
    public final int kind;
    public final SetupKeysActivity activity;

    public SetupKeysClickListener(SetupKeysActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                SetupKeysActivity.dispatchCreateClick(this.activity, view);
                return;
            }
            default: {
                SetupKeysActivity.dispatchImportClick(this.activity, view);
            }
        }

    }

}
