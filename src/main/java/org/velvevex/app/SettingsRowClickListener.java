/*
 * Handles a row click either by unblocking a user in SettingsActivity (kind 0) or by passing a
 * UserAdapter row to its adapter (any other kind).
 */
package org.velvevex.app;

import android.view.View;

/**
 * Row click handler for a blocked user in SettingsActivity or a row in UserAdapter.
 */
public final class SettingsRowClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * A SettingsActivity with a String item for kind 0, otherwise a UserAdapter with a
     * UserAdapter.Row item.
     */
    public final Object owner;
    public final Object item;

    public SettingsRowClickListener(Object owner, Object item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                SettingsActivity.unblockUser((SettingsActivity) this.owner, (String) this.item, view);
                return;
            }
            default: {
                UserAdapter.handleRowClick((UserAdapter) this.owner, (UserAdapter.Row) this.item, view);
            }
        }

    }

}
