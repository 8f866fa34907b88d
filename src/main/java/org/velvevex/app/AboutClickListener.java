/*
 * Routes taps on AboutActivity views to one of its static handlers, chosen by the int fixed at
 * construction, so one class serves several buttons.
 */
package org.velvevex.app;

import android.view.View;

// Click listener for AboutActivity; the int selects the handler.
public final class AboutClickListener implements View.OnClickListener {
    public final int which;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (which) {
            case 0: AboutActivity.onBackClick(activity, view); break;
            case 1: AboutActivity.onGithubClick(activity, view); break;
            case 2: AboutActivity.onInstagramClick(activity, view); break;
            // Any value other than 0, 1 or 2, negatives included, reaches the email handler.
            default: AboutActivity.onEmailClick(activity, view); break;
        }
    }
}
