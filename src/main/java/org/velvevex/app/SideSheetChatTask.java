package org.velvevex.app;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

import l0.t0_2;

import org.json.JSONObject;

/**
 * Sets a side sheet state as an accessibility action, or runs the chat timer
 * request for ChatActivity.
 */
public final class SideSheetChatTask implements Async.Work, Async.Done, m0.s_2 {
    /**
     * Holds a SideSheetBehavior for the accessibility action, or a ChatActivity for the timer
     * request. did is then the target state, or the value passed to requestChatTimer.
     */
    public final Object objectWork;
    public final int did;

    public SideSheetChatTask(int did, Object objectWork) {
        this.objectWork = objectWork;
        this.did = did;
    }

    /**
     * Returns true for every accepted state.
     */
    @Override public boolean b(View view) {
        SideSheetBehavior behavior = (SideSheetBehavior)this.objectWork;
        int state = this.did;

        // States 1 and 2 are rejected with IllegalArgumentException because they should not be set
        // externally.
        if (state != 1 && state != 2) {
            Reference viewReference = behavior.p;
            if (viewReference != null && viewReference.get() != null) {
                View viewSettle = (View)behavior.p.get();

                c0.n_2 callback = new c0.n_2(this.did, 1, behavior);

                // Defer until layout when one is pending and the view is attached.
                ViewParent parent = viewSettle.getParent();
                if (parent != null && parent.isLayoutRequested()) {
                    WeakHashMap hashMap = t0_2.a;
                    if (viewSettle.isAttachedToWindow()) {
                        viewSettle.post(callback);
                        return true;
                    }
                }

                // With no pending layout, or with the view detached, the callback runs at once
                // instead of being posted.
                callback.run();
                return true;
            }

            // With no live view reference, the state goes straight to the behavior.
            behavior.r(state);
            return true;
        }
        else {
            throw new IllegalArgumentException(a6.b_2.n(new StringBuilder("STATE_"), state == 1 ? "DRAGGING" : "SETTLING", " should not be set externally."));
        }
    }

    @Override public void done(Object result, Exception error) {
        ChatActivity.onChatTimerSaved((ChatActivity) this.objectWork, this.did, (JSONObject) result, error);
    }

    @Override public Object run() throws Exception {
        return ChatActivity.requestChatTimer((ChatActivity) this.objectWork, this.did);
    }

}
