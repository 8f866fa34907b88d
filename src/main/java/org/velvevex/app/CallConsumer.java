/*
 * Accepts a signalling payload string and hands it to CallActivity, either as the remote answer
 * for kind 0 or as a remote ICE candidate otherwise.
 */
package org.velvevex.app;

import java.util.function.Consumer;

/**
 * Passes a received signalling payload to CallActivity; kind selects the handler.
 */
public final class CallConsumer implements Consumer {
    public final int kind;
    public final CallActivity activity;

    public CallConsumer(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object payload) {
        switch (this.kind) {
            case 0: {
                CallActivity.applyRemoteAnswer(this.activity, (String) payload);
                return;
            }
            // Every kind other than 0 treats the payload as an ICE candidate; a non-String payload
            // throws ClassCastException.
            default: {
                CallActivity.addRemoteIce(this.activity, (String) payload);
            }
        }

    }

}
