/*
 * Routes a dialog button press carrying a stored payload to ChatActivity for a message (unsend
 * confirmation for kind 0, message menu choice for 1) or to HomeActivity for an identity upload
 * confirmation for any other kind.
 */
package org.velvevex.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Dialog button handler carrying a message or identity; kind selects the handler.
 */
public final class MessageDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity owner;
    /**
     * A MessageAdapter.Msg for kinds 0 and 1, a Pgp.Identity for every other kind; owner must be a
     * ChatActivity or HomeActivity to match.
     */
    public final Object payload;

    public MessageDialogListener(AppCompatActivity owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                ChatActivity.onUnsendConfirmed((ChatActivity) this.owner, (MessageAdapter.Msg) this.payload, dialog, which);
                return;
            }
            case 1: {
                ChatActivity.onMessageMenuChoice((ChatActivity) this.owner, (MessageAdapter.Msg) this.payload, dialog, which);
                return;
            }
            default: {
                HomeActivity.onUploadConfirmed((HomeActivity) this.owner, (Pgp.Identity) this.payload, dialog, which);
            }
        }

    }

}
