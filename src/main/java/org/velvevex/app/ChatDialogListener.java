/*
 * Passes a dialog choice, with the dialog and the chosen index, to one of three ChatActivity
 * handlers picked by kind.
 */
package org.velvevex.app;

import android.content.DialogInterface;

/**
 * Dialog choice handlers of ChatActivity; kind selects the handler.
 */
public final class ChatDialogListener implements DialogInterface.OnClickListener {
    /**
     * 0 picks the next timer, 1 the chat timer, and every other value goes to the peer menu choice
     * handler.
     */
    public final int kind;
    public final ChatActivity activity;

    public ChatDialogListener(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0: {
                ChatActivity.onNextTimerPicked(this.activity, dialogInterface, i);
                return;
            }
            case 1: {
                ChatActivity.onChatTimerPicked(this.activity, dialogInterface, i);
                return;
            }
            default: {
                ChatActivity.onPeerMenuChoice(this.activity, dialogInterface, i);
            }
        }

    }

}
