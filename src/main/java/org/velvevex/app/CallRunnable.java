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
     * The constructor does no checking. The types of first and second are fixed by kind and are
     * only checked by the casts when run executes.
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
                CallActivity handler = (CallActivity)this.first;
                VideoTrack videoTrack = (VideoTrack)this.second;

                CallActivity.onRemoteTrack(handler, videoTrack);
                return;
            }
            case 1: {
                CallActivity handler = (CallActivity)this.first;
                PeerConnection.IceConnectionState stateVal = (PeerConnection.IceConnectionState)this.second;

                CallActivity.onConnectionStateChanged(handler, stateVal);
                return;
            }
            case 2: {
                CallActivity handler = (CallActivity)this.first;
                String str = (String)this.second;

                CallActivity.onCandidateFound(handler, str);
                return;
            }
            case 3: {
                CallActivity handler = (CallActivity)this.first;
                SessionDescription descr = (SessionDescription)this.second;

                CallActivity.onSessionDescription(handler, descr);
                return;
            }
            case 4: {
                CallActivity handler = (CallActivity)this.first;
                SessionDescription descr = (SessionDescription)this.second;

                CallActivity.onSessionDescription(handler, descr);
                return;
            }
            case 5: {
                Signal.Listener listener = (Signal.Listener) this.first;
                JSONObject config = (JSONObject) this.second;
                Signal.dispatchCallMessage(listener, config);
                return;
            }
            default: {
                // Any other kind hands work and done to Async.runAndPost, so first must be an
                // Async.Work and second an Async.Done.
                Async.Work work = (Async.Work) this.first;
                Async.Done done = (Async.Done) this.second;
                Async.runAndPost(work, done);
            }
        }

    }

}
