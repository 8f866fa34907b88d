/*
 * Handles a dialog button press by passing the dialog, the pressed button and a stored EditText to
 * the unlock handler of CallActivity or the edit-save handler of ChatActivity. The constructor
 * used fixes kind, so the casts in onClick match the stored types.
 */
package org.velvevex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Dialog button handler that reads an input field, for CallActivity or ChatActivity.
 */
public final class CallDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity owner;
    /**
     * Holds the Context in the CallActivity form and the message being edited in the ChatActivity
     * form.
     */
    public final Object payload;
    public final EditText input;

    public CallDialogListener(CallActivity activity, Context context, EditText input) {
        this.kind = 0;
        this.owner = activity;
        this.payload = context;
        this.input = input;
    }

    public CallDialogListener(ChatActivity activity, EditText input, MessageAdapter.Msg message) {
        this.kind = 1;
        this.owner = activity;
        this.input = input;
        this.payload = message;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                CallActivity.onUnlockClick((CallActivity) this.owner, (Context) this.payload, this.input, dialog, which);
                return;
            }
            // Reached for kind 1, which only the ChatActivity constructor sets.
            default: {
                ChatActivity.onEditDialogSave((ChatActivity) this.owner, this.input, (MessageAdapter.Msg) this.payload, dialog, which);
            }
        }

    }

}
