/*
 * When the dialog is shown, hands the stored dialog, input field and context, together with the
 * shown dialog interface, to HomeActivity.bindUnlockButton. All four stored values are set once in
 * the constructor.
 */
package org.velvevex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

// Show listener for a HomeActivity dialog with a text input.
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final HomeActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final Context context;

    public DialogShowListener(Context context, EditText input, AlertDialog dialog, HomeActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.context = context;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        HomeActivity.bindUnlockButton(activity, this.dialog, this.input, this.context, dialogInterface);
    }
}
