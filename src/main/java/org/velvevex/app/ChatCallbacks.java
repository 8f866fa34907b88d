/*
 * Serves ChatActivity as background work, as the completion handler for that work and as the
 * MessageAdapter long-press callback. run maps 0, 2 and 4 and sends every other kind to the block
 * state fetch; done maps 1, 3, 5, 6, 7 and 9 and sends every other kind to the edit-saved handler.
 * Each result is cast to the type its handler expects.
 */
package org.velvevex.app;

import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.json.JSONObject;

/**
 * Background work, completion and message callbacks for ChatActivity.
 */
public final class ChatCallbacks implements Async.Work, Async.Done, MessageAdapter.OnMine {
    /**
     * Read by run and done with separate numbering; open ignores it.
     */
    public final int kind;
    public final ChatActivity activity;

    public ChatCallbacks(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public void done(Object result, Exception error) {
        switch (this.kind) {
            case 1:
                ChatActivity.onTimerLoaded(this.activity, (JSONObject) result, error);
                return;
            case 3:
                ChatActivity.onPeerKeyLoaded(this.activity, (PGPPublicKey) result, error);
                return;
            case 5:
                ChatActivity.onPolled(this.activity, (List) result, error);
                return;
            case 6:
                ChatActivity.onSendDone(this.activity, (Boolean) result, error);
                return;
            case 7:
                ChatActivity.onUnsendDone(this.activity, (JSONObject) result, error);
                return;
            case 9:
                ChatActivity.onBlockStateLoaded(this.activity, (JSONObject) result, error);
                return;
            // Any kind not listed above, such as 0, 2, 4 or 8, is reported as an edit save and
            // needs a Boolean or null result.
            default:
                ChatActivity.onEditSaved(this.activity, (Boolean) result, error);
        }

    }

    /**
     * Every instance forwards long presses the same way, whatever its kind.
     */
    @Override public void open(MessageAdapter.Msg message) {
        ChatActivity.onMessageLongPress(this.activity, message);
    }

    @Override public Object run() throws Exception {
        switch (this.kind) {
            case 0: {
                return ChatActivity.fetchTimer(this.activity);
            }
            case 2: {
                return ChatActivity.fetchPeerKey(this.activity);
            }
            case 4: {
                return ChatActivity.loadMessages(this.activity);
            }
            // Covers every kind except 0, 2 and 4, so the block state fetch is the fallback work.
            default:
                return ChatActivity.fetchBlockState(this.activity);
        }
    }

}
