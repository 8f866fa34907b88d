/*
 * Routes taps on HomeActivity views to one of its static handlers, chosen by the int fixed at
 * construction, so one class serves every button.
 */
package org.velvevex.app;

import android.view.View;

// Click listener for HomeActivity; the int selects the handler.
public final class HomeClickListener implements View.OnClickListener {
    public final int which;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (which) {
            case 0: HomeActivity.onSettingsClick(activity, view); break;
            case 1: HomeActivity.onAboutClick(activity, view); break;
            case 2: HomeActivity.onKeysClick(activity, view); break;
            case 3: HomeActivity.onLockClick(activity, view); break;
            // Any value other than 0 to 3 reaches onSignOutClick, so a wrong index signs the user
            // out instead of failing.
            default: HomeActivity.onSignOutClick(activity, view); break;
        }
    }
}
