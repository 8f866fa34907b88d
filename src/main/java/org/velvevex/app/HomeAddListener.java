/*
 * Forwards a button click in a HomeActivity dialog to the unlock handler, together with the input
 * field, context, dialog and clicked view it was built with.
 */
package org.velvevex.app;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Button handler of a HomeActivity dialog that reads an input field.
 */
public final class HomeAddListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final EditText input;
    public final Context context;
    public final AlertDialog dialog;

    /**
     * The constructor takes context first, while onClick passes activity, input, context, dialog
     * and view in that order.
     */
    public HomeAddListener(Context context, EditText input, AlertDialog dialog, HomeActivity activity) {
        this.activity = activity;
        this.input = input;
        this.context = context;
        this.dialog = dialog;
    }

    @Override public final void onClick(View view) {
        HomeActivity.onUnlockClick(this.activity, this.input, this.context, this.dialog, view);
    }
}
