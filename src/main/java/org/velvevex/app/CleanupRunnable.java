/*
 * Runs a static call that takes no arguments, chosen by kind: making sure Signal is connected for
 * 0, or one of two EglConnection calls for 1 and 2.
 */
package org.velvevex.app;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

/**
 * Runnable without arguments; kind selects the call.
 */
public final class CleanupRunnable implements Runnable {
    public final int kind;

    public CleanupRunnable(int kind) {
        this.kind = kind;
    }

    @Override public final void run() {
        // Any kind outside 0 to 2 matches no case, so run returns without doing anything.
        switch (this.kind) {
            case 0: {
                Signal.ensureConnected();
                return;
            }
            case 1: {
                EglBase10Impl.EglConnection.a();
                return;
            }
            case 2: {
                EglBase14Impl.EglConnection.b();
                return;
            }
        }

    }

}
