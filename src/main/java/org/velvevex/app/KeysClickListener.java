/*
 * Routes taps on KeysActivity views to one of its static handlers, chosen by the int fixed at
 * construction, so one class serves several buttons.
 */
package org.velvevex.app;

import android.view.View;

// Click listener for KeysActivity; the int selects the handler.
public final class KeysClickListener implements View.OnClickListener {
    public final int which;
    public final KeysActivity activity;

    public KeysClickListener(KeysActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (which) {
            case 0: KeysActivity.onBackClick(activity, view); break;
            case 1: KeysActivity.onCopyClick(activity, view); break;
            case 2: KeysActivity.onExportClick(activity, view); break;
            // Any value other than 0, 1 or 2 calls onWipeClick.
            default: KeysActivity.onWipeClick(activity, view); break;
        }
    }
}
