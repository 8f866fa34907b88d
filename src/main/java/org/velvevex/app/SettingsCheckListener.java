/*
 * Forwards a switch change, with the switch and its new checked state, to a SettingsActivity
 * handler chosen by kind.
 */
package org.velvevex.app;

import android.widget.CompoundButton;

/**
 * Apply a settings switch change.
 */
public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * 0 selects the vibration handler, 1 auto-lock, and any other value relay-only.
     */
    public final int kind;
    public final SettingsActivity activity;

    public SettingsCheckListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onCheckedChanged(CompoundButton view, boolean checked) {
        switch (this.kind) {
            case 0: {
                SettingsActivity.onVibrateChanged(this.activity, view, checked);
                return;
            }
            case 1: {
                SettingsActivity.onAutoLockChanged(this.activity, view, checked);
                return;
            }
            default: {
                SettingsActivity.onRelayOnlyChanged(this.activity, view, checked);
            }
        }

    }

}
