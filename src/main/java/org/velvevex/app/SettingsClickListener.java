/*
 * Forwards a click, with the clicked view, to one of eight SettingsActivity handlers chosen by
 * kind.
 */
package org.velvevex.app;

import android.view.View;

/**
 * Click handlers of SettingsActivity; kind selects the handler.
 */
public final class SettingsClickListener implements View.OnClickListener {
    /**
     * Values 0 to 6 map in order to the ringtone pick, ringtone test, vibration test, battery, the
     * handler at case 4, keys and about; every other value, negatives included, runs the back
     * handler.
     */
    public final int kind;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                SettingsActivity.onRingtoneClick(this.activity, view);
                return;
            }
            case 1: {
                SettingsActivity.onTestRingtoneClick(this.activity, view);
                return;
            }
            case 2: {
                SettingsActivity.onTestVibrateClick(this.activity, view);
                return;
            }
            case 3: {
                SettingsActivity.onBatteryClick(this.activity, view);
                return;
            }
            case 4: {
                SettingsActivity.openApkpure(this.activity, view);
                return;
            }
            case 5: {
                SettingsActivity.onKeysClick(this.activity, view);
                return;
            }
            case 6: {
                SettingsActivity.openAbout(this.activity, view);
                return;
            }
            // Catches every kind outside 0 to 6, so an unexpected kind behaves as a back click.
            default: {
                SettingsActivity.onBackClick(this.activity, view);
            }
        }

    }

}
