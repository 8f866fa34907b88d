package org.velvevex.app;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.sidesheet.SideSheetBehavior;

import org.json.JSONObject;

/**
 * Sets a side sheet state as an accessibility action, or runs the chat timer
 * request for ChatActivity.
 */
public final class SideSheetChatTask implements Async.Work, Async.Done, AccessibilityViewCommand {
    /**
     * Holds a SideSheetBehavior for the accessibility action, or a ChatActivity for the timer
     * request. value is then the target state, or the value passed to requestChatTimer.
     */
    public final Object target;
    public final int value;

    public SideSheetChatTask(int value, Object target) {
        this.target = target;
        this.value = value;
    }

    /**
     * Returns true for every accepted state.
     */
    @Override public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        // States 1 and 2 are rejected with IllegalArgumentException because they should not be set
        // externally.
        ((SideSheetBehavior) this.target).setState(this.value);
        return true;
    }

    @Override public void done(Object result, Exception error) {
        ChatActivity.onChatTimerSaved((ChatActivity) this.target, this.value, (JSONObject) result, error);
    }

    @Override public Object run() throws Exception {
        return ChatActivity.requestChatTimer((ChatActivity) this.target, this.value);
    }

}
