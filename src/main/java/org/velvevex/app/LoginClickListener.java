/*
 * Forwards a click to LoginActivity's submit handler when kind is 0, or to its toggle handler for
 * any other kind, passing the clicked view.
 */
package org.velvevex.app;

import android.view.View;

/**
 * Click handlers of LoginActivity; kind selects the handler.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final int kind;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                LoginActivity.onSubmitClick(this.activity, view);
                return;
            }
            default: {
                LoginActivity.onToggleClick(this.activity, view);
            }
        }

    }

}
