/*
 * Defers one call to CallActivity, Signal or Async until the runnable is run, carrying the two
 * arguments it needs. Kinds 0 to 4 report WebRTC events (a remote track, a connection state, a
 * candidate, a session description) to CallActivity, kind 5 dispatches a call message to a
 * Signal.Listener, and any other kind runs work and posts its result through Async.runAndPost.
 */
package org.velvevex.app;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Posted runnable carrying a target and one argument; kind selects the call.
 */
public final class CallRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Arguments come as first, second, then kind; nothing checks their types until the casts in
     * run, which throw ClassCastException on a mismatch with the kind.
     */
    public CallRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override public final void run() {
        // Kinds 0 to 4 need a CallActivity handler, 3 and 4 together with
        // a SessionDescription, and 5 needs a Signal.Listener with a JSONObject.
        switch (this.kind) {
            case 0: {
                CallActivity.onRemoteTrack((CallActivity) this.first, (VideoTrack) this.second);
                return;
            }
            case 1: {
                CallActivity.onConnectionStateChanged((CallActivity) this.first, (PeerConnection.IceConnectionState) this.second);
                return;
            }
            case 2: {
                CallActivity.onCandidateFound((CallActivity) this.first, (String) this.second);
                return;
            }
            case 3: {
                CallActivity.onSessionDescription((CallActivity) this.first, (SessionDescription) this.second);
                return;
            }
            // Kind 4 reaches the same handler as kind 3, with the same argument types.
            case 4: {
                CallActivity.onSessionDescription((CallActivity) this.first, (SessionDescription) this.second);
                return;
            }
            case 5: {
                Signal.dispatchCallMessage((Signal.Listener) this.first, (JSONObject) this.second);
                return;
            }
            // Every kind outside 0 to 5 lands here, so first must be an Async.Work and second an
            // Async.Done.
            default: {
                Async.runAndPost((Async.Work) this.first, (Async.Done) this.second);
            }
        }

    }

}
