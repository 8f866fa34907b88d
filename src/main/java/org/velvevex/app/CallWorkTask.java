/*
 * Background work taking two strings: sends a busy signal through CallActivity for kind 0, or a
 * push token through Push for any other kind, returning the call's result.
 */
package org.velvevex.app;

/**
 * Background work taking two strings; kind selects the call.
 */
public final class CallWorkTask implements Async.Work {
    public final int kind;
    public final String first;
    public final String second;

    public CallWorkTask(int kind, String first, String second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override public final Object run() throws Exception {
        switch (this.kind) {
            case 0: {
                return CallActivity.sendBusySignal(this.first, this.second);
            }
            // Any kind except 0 sends the push token, with first and second passed in that order.
            default: {
                return Push.sendPushToken(this.first, this.second);
            }
        }

    }

}
