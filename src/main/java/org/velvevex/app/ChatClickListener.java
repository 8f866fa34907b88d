/*
 * Forwards a click on a ChatActivity view, together with that view, to one of seven static
 * ChatActivity handlers chosen by kind.
 */
package org.velvevex.app;

import android.view.View;

/**
 * Click handlers of ChatActivity; kind selects the handler.
 */
public final class ChatClickListener implements View.OnClickListener {
    /**
     * 0 is back, 1 keys, 2 send, 3 chat timer, 4 next timer, 5 call; any other value, negatives
     * included, runs the peer menu handler.
     */
    public final int kind;
    public final ChatActivity activity;

    public ChatClickListener(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ChatActivity.finishFromBack(this.activity, view);
                return;
            }
            case 1: {
                ChatActivity.onKeysClick(this.activity, view);
                return;
            }
            case 2: {
                ChatActivity.onSendClick(this.activity, view);
                return;
            }
            case 3: {
                ChatActivity.onChatTimerClick(this.activity, view);
                return;
            }
            case 4: {
                ChatActivity.onNextTimerClick(this.activity, view);
                return;
            }
            case 5: {
                ChatActivity.onCallClick(this.activity, view);
                return;
            }
            default: {
                ChatActivity.onPeerMenuClick(this.activity, view);
            }
        }

    }

}
