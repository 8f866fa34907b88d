/*
 * Routes a dialog button press, with the dialog and pressed button, either to the CallActivity
 * unlock-cancel handler or to the KeysActivity wipe confirmation, by kind.
 */
package org.velvevex.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Dialog button handler for CallActivity or KeysActivity; kind selects the handler.
 */
public final class CallKeysDialogListener implements DialogInterface.OnClickListener {

    /**
     * 0 needs owner to be a CallActivity and any other value a KeysActivity; the constructor
     * accepts any AppCompatActivity, so a mismatch only fails at the cast in onClick.
     */
    public final int kind;
    public final AppCompatActivity owner;

    public CallKeysDialogListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.owner = activity;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                CallActivity.onUnlockCancel((CallActivity) this.owner, dialog, which);
                return;
            }
            default: {
                KeysActivity.onWipeConfirmed((KeysActivity) this.owner, dialog, which);
            }
        }

    }

}
