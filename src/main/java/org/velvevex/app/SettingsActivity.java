/*
 * Builds the settings screen: it loads each saved preference into its switch or label, writes
 * changes back through Settings, and opens system screens for ringtone choice, battery exemption
 * and links. The ringtone picker's result comes back through a launcher registered when the
 * activity is constructed; the choice is stored, passed to Notifier.ensureChannel and shown in the
 * label. The blocked-user list is fetched with the session token read in onCreate. Each row's tap
 * sends an unblock request and then fetches the list again, so the screen redraws from the
 * server's answer. Two test buttons play the call ringtone loop and a short vibration.
 */
package org.velvevex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    static final String APKPURE_URL = "https://apkpure.com/sigil/org.velvevex.app";
    /**
     * Bound to the main looper; used to schedule the delayed stop of the test ringtone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registered as a field initializer because the activity-result API needs registration before
     * the activity reaches STARTED; registering later throws.
     */
    private final ActivityResultLauncher<Intent> ringtonePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onRingtonePicked);

    private void onRingtonePicked(ActivityResult result) {
        // A cancelled picker, or a result with no data, leaves the stored ringtone unchanged.
        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
            return;
        }
        Uri picked = result.getData().getParcelableExtra(
                RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null picked URI removes the saved choice rather than storing a string.
        Settings.setRingtone(this, picked == null ? null : picked.toString());
        // This is the same step the vibrate switch takes after its setting changes.
        Notifier.ensureChannel(this);
        refreshRingtone();
    }
    static void onRingtonePicked(SettingsActivity a, ActivityResult result) { a.onRingtonePicked(result); }
    private LinearLayout blockedList;
    private TextView blockedEmpty;
    private TextView ringtoneLabel;
    private String token;

    private void allowBackground() {
        // Asks the system to exempt this app from battery optimization; the package: URI names
        // which app the dialog is about.
        Intent ask = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
        try {
            startActivity(ask);
        } catch (ActivityNotFoundException e) {
            // Some devices have no screen for this intent, so the user is told the manual path
            // instead.
            Toast.makeText(this, "Open Settings > Battery and set Sigil to unrestricted",
                    Toast.LENGTH_LONG).show();
        }
    }
    static void onBatteryClick(SettingsActivity a, View v) { a.allowBackground(); }

    private void loadBlocked() {
        // Async.run calls fetchBlocks and hands its response, or the exception it threw, to
        // showBlocked.
        Async.run(this::fetchBlocks, this::showBlocked);
    }

    private JSONObject fetchBlocks() throws Exception {
        return Api.getBlocks(token);
    }
    static JSONObject fetchBlocks(SettingsActivity a) throws Exception { return a.fetchBlocks(); }

    private void showBlocked(JSONObject response, Exception error) {
        // Cleared first so a reload after an unblock does not add rows twice.
        blockedList.removeAllViews();
        if (error != null) {
            // On failure the empty-state label carries the error text and no rows are shown.
            blockedEmpty.setText(Async.message(error));
            blockedEmpty.setVisibility(View.VISIBLE);
            return;
        }
        JSONArray blocked = response.optJSONArray("blocked");
        // A response with no "blocked" array counts as zero and shows "No blocked users".
        int count = blocked == null ? 0 : blocked.length();
        blockedEmpty.setText("No blocked users");
        blockedEmpty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < count; i++) {
            // Captured per iteration, so each button's click unblocks its own user.
            String username = blocked.optString(i);
            // One pill button per blocked user; a tap unblocks.
            MaterialButton row = new MaterialButton(this, null, 2130903733);
            row.setText("Unblock @" + username);
            row.setSingleLine(true);
            row.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 8 dp converted to pixels; at a density of 2.0 this gives a 16 px top margin.
            lp.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
            row.setLayoutParams(lp);
            row.setOnClickListener(v -> unblockUser(username, v));
            blockedList.addView(row);
        }
    }
    static void showBlocked(SettingsActivity a, JSONObject response, Exception error) { a.showBlocked(response, error); }

    private void unblockUser(String username, View v) {
        Async.run(() -> requestUnblock(username), this::onUnblockDone);
    }
    static void unblockUser(SettingsActivity a, String username, View v) { a.unblockUser(username, v); }

    private JSONObject requestUnblock(String username) throws Exception {
        return Api.unblock(token, username);
    }
    static JSONObject requestUnblock(SettingsActivity a, String username) throws Exception { return a.requestUnblock(username); }

    private void onUnblockDone(JSONObject r, Exception e) {
        if (e != null) {
            Toast.makeText(this, Async.message(e), Toast.LENGTH_SHORT).show();
        }
        // Reloads after success and failure alike, so the list matches what the server now
        // reports.
        loadBlocked();
    }
    static void onUnblockDone(SettingsActivity a, JSONObject r, Exception e) { a.onUnblockDone(r, e); }

    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app to open the link, the URL itself is shown so the user can still see
            // where it leads.
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }
    static void openApkpure(SettingsActivity a, View v) { a.openUrl(APKPURE_URL); }

    private void pickRingtone() {
        // Offers ringtones only, hides the silent entry, shows the default entry, and pre-selects
        // the current sound from Notifier.ringtone.
        Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Incoming call sound")
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Notifier.ringtone(this));
        ringtonePicker.launch(picker);
    }
    static void onRingtoneClick(SettingsActivity a, View v) { a.pickRingtone(); }

    private void refreshRingtone() {
        String title;
        try {
            // getRingtone can return null for a URI it cannot open; the resulting
            // NullPointerException, like any other runtime error here, falls through to the
            // "Default" label.
            title = RingtoneManager.getRingtone(this, Notifier.ringtone(this)).getTitle(this);
        } catch (RuntimeException e) {
            title = null;
        }
        ringtoneLabel.setText(title == null ? "Default" : title);
    }

    private void testRingtone() {
        // Plays through the same loop a real call uses, for three seconds.
        MediaPlayer player = Ringer.startLoop(this);
        if (player == null) {
            Toast.makeText(this, "Could not play a ringtone on this phone", Toast.LENGTH_LONG).show();
            return;
        }
        // The posted stop runs on the main looper after 3000 ms even if the user has left the
        // screen, so the loop still ends.
        handler.postDelayed(() -> Ringer.stop(player), 3000);
    }
    static void onTestRingtoneClick(SettingsActivity a, View v) { a.testRingtone(); }
    static void stopRingtone(MediaPlayer player) { Ringer.stop(player); }

    private void testVibration() {
        Vibrator vibrator = getSystemService(Vibrator.class);
        if (vibrator == null) {
            Toast.makeText(this, "This phone has no vibration motor", Toast.LENGTH_LONG).show();
            return;
        }
        // Waits 0 ms, buzzes 600 ms, pauses 300 ms, buzzes 600 ms; a repeat index of -1 plays the
        // pattern once, about 1.5 s in all.
        vibrator.vibrate(VibrationEffect.createWaveform(new long[] {0, 600, 300, 600}, -1));
    }
    static void onTestVibrateClick(SettingsActivity a, View v) { a.testVibration(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        EdgeToEdge.apply(this);

        // Read once; later fetch and unblock calls reuse this value.
        token = Session.token(this);
        // An empty username shows "@" and a "?" avatar; otherwise the avatar is the first
        // character upper-cased.
        String username = Session.username(this);
        ((TextView) findViewById(R.id.username)).setText("@" + username);
        ((TextView) findViewById(R.id.avatar)).setText(
                username.isEmpty() ? "?" : username.substring(0, 1).toUpperCase());

        MaterialSwitch autoLock = findViewById(R.id.autoLock);
        // Each switch gets its stored value before its listener is attached, so this initial
        // setChecked does not write a value back.
        autoLock.setChecked(Settings.autoLock(this));
        autoLock.setOnCheckedChangeListener(this::onAutoLockChanged);

        MaterialSwitch relayOnly = findViewById(R.id.relaySwitch);
        relayOnly.setChecked(Settings.relayOnly(this));
        relayOnly.setOnCheckedChangeListener(this::onRelayOnlyChanged);

        MaterialSwitch vibrate = findViewById(R.id.vibrateSwitch);
        vibrate.setChecked(Settings.vibrate(this));
        // Re-apply the notification channel after the vibrate setting changes.
        vibrate.setOnCheckedChangeListener(this::onVibrateChanged);

        // Must be assigned before refreshRingtone, which writes into it.
        ringtoneLabel = findViewById(R.id.ringtoneLabel);
        findViewById(R.id.ringtoneBtn).setOnClickListener(v -> pickRingtone());
        refreshRingtone();
        findViewById(R.id.testRingtoneBtn).setOnClickListener(v -> testRingtone());
        findViewById(R.id.testVibrateBtn).setOnClickListener(v -> testVibration());

        findViewById(R.id.batteryBtn).setOnClickListener(v -> allowBackground());

        findViewById(R.id.apkpureBtn).setOnClickListener(
                v -> openUrl(APKPURE_URL));
        findViewById(R.id.keysBtn).setOnClickListener(this::onKeysClick);

        findViewById(R.id.aboutBtn).setOnClickListener(this::openAbout);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Both views must be found before loadBlocked, whose callback fills them.
        blockedList = findViewById(R.id.blockedList);
        blockedEmpty = findViewById(R.id.blockedEmpty);
        loadBlocked();
    }

    /**
     * Each switch handler stores the new state at once; there is no separate save step.
     */
    private void onAutoLockChanged(CompoundButton b, boolean on) { Settings.setAutoLock(getApplicationContext(), on); }
    static void onAutoLockChanged(SettingsActivity a, CompoundButton b, boolean on) { a.onAutoLockChanged(b, on); }
    private void onRelayOnlyChanged(CompoundButton b, boolean on) { Settings.setRelayOnly(getApplicationContext(), on); }
    static void onRelayOnlyChanged(SettingsActivity a, CompoundButton b, boolean on) { a.onRelayOnlyChanged(b, on); }

    private void onVibrateChanged(CompoundButton b, boolean on) {
        Settings.setVibrate(getApplicationContext(), on);
        Notifier.ensureChannel(this);
    }
    static void onVibrateChanged(SettingsActivity a, CompoundButton b, boolean on) { a.onVibrateChanged(b, on); }

    /**
     * Key management and about screens open on top of this one, so back returns here.
     */
    private void onKeysClick(View v) { startActivity(new Intent(this, KeysActivity.class)); }
    static void onKeysClick(SettingsActivity a, View v) { a.onKeysClick(v); }
    private void openAbout(View v) { startActivity(new Intent(this, AboutActivity.class)); }
    static void openAbout(SettingsActivity a, View v) { a.openAbout(v); }
    static void onBackClick(SettingsActivity a, View v) { a.finish(); }
}
