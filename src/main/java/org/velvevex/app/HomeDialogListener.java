/*
 * Routes a dialog button press, with the dialog and the pressed button, to one of two HomeActivity
 * sign-out handlers chosen by kind.
 */
package org.velvevex.app;

import android.content.DialogInterface;

/**
 * Dialog button handlers of HomeActivity; kind selects the handler.
 */
public final class HomeDialogListener implements DialogInterface.OnClickListener {
    /**
     * 0 selects sign-out from the unlock dialog; every other value selects the confirmed sign-out.
     */
    public final int kind;
    public final HomeActivity activity;

    public HomeDialogListener(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                HomeActivity.onUnlockSignOut(this.activity, dialog, which);
                return;
            }
            default: {
                HomeActivity.onSignOutConfirmed(this.activity, dialog, which);
            }
        }

    }

}
