/*
 * Forwards a click on a CallActivity view, together with that view, to one of seven static
 * CallActivity handlers picked by kind. The activity and kind are fixed at construction.
 */
package org.velvevex.app;

import android.view.View;

/**
 * Click handlers of CallActivity; kind selects the handler.
 */
public final class CallClickListener implements View.OnClickListener {
    /**
     * 0 ends, 1 declines, 2 accepts, 3 mutes, 4 toggles the camera, 5 the speaker; any other
     * value, negatives included, runs the flip handler.
     */
    public final int kind;
    public final CallActivity activity;

    public CallClickListener(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                CallActivity.onEndClick(this.activity, view);
                return;
            }
            case 1: {
                CallActivity.onDeclineClick(this.activity, view);
                return;
            }
            case 2: {
                CallActivity.onAcceptClick(this.activity, view);
                return;
            }
            case 3: {
                CallActivity.onMuteClick(this.activity, view);
                return;
            }
            case 4: {
                CallActivity.onCameraClick(this.activity, view);
                return;
            }
            case 5: {
                CallActivity.onSpeakerClick(this.activity, view);
                return;
            }
            default: {
                CallActivity.onFlipClick(this.activity, view);
                return;
            }
        }

    }

}
