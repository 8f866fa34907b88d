/*
 * Shows a key screen in one of two modes, chosen by the "user" extra. Without it, the unlocked
 * identity's fingerprint and public key are shown, along with export of the secret key to a file
 * the user picks and wiping of the stored keys. With it, that peer's public key and fingerprint
 * are fetched from the server. In both modes the key text lives in armored, which the copy button
 * puts on the clipboard.
 */
package org.velvevex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

/** Shows this phone's own keys or a peer's public key. */
public class KeysActivity extends AppCompatActivity {

    private String peer;
    private String token;
    private Pgp.Identity self;
    /**
     * Starts empty and stays empty when the own key cannot be read or a peer fetch fails; copy
     * treats an empty value as nothing to copy.
     */
    private String armored = "";
    private TextView fpr;
    private TextView key;
    private View exportBtn;
    private View wipeBtn;

    /**
     * CreateDocument lets the user choose where the backup goes; onBackupPicked receives the
     * chosen Uri, or null when the picker is cancelled.
     */
    private final ActivityResultLauncher<String> exportLauncher =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("*/*"), this::onBackupPicked);

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_keys);
        EdgeToEdge.apply(this);

        peer = getIntent().getStringExtra("user");
        token = Session.token(this);
        self = Session.identity();
        TextView title = findViewById(R.id.title);
        fpr = findViewById(R.id.fpr);
        key = findViewById(R.id.armored);
        exportBtn = findViewById(R.id.exportBtn);
        wipeBtn = findViewById(R.id.wipeBtn);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        findViewById(R.id.copyBtn).setOnClickListener(this::onCopyClick);

        // Own-key mode needs an unlocked identity, because both the public and the secret armor
        // come from it; when locked, the screen closes with a hint. Only this branch shows and
        // wires the export and wipe buttons.
        if (peer == null) {
            if (self == null) {
                Toast.makeText(this, "Unlock Sigil first", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            title.setText("My keys");
            exportBtn.setVisibility(View.VISIBLE);
            wipeBtn.setVisibility(View.VISIBLE);
            try {
                armored = self.publicArmor();
            } catch (java.io.IOException e) {
                armored = "";
            }
            fpr.setText(fmt(self.fingerprint()));
            // Copy does nothing while armored is empty.
            key.setText(armored.isEmpty() ? "Could not read your key" : armored);
            exportBtn.setOnClickListener(this::onExportClick);
            wipeBtn.setOnClickListener(this::onWipeClick);
            return;
        }
        title.setText("@" + peer + " keys");
        // The placeholder stays until onPeerKeyLoaded replaces it with the key or an error
        // message.
        key.setText("Loading...");
        Async.run(this::fetchPeerKey, this::onPeerKeyLoaded);
    }

    private void onBackClick(View v) {
        finish();
    }
    static void onBackClick(KeysActivity a, View v) { a.onBackClick(v); }

    private void onCopyClick(View v) {
        copy();
    }
    static void onCopyClick(KeysActivity a, View v) { a.onCopyClick(v); }

    private JSONObject fetchPeerKey() throws Exception {
        return Api.publicKey(token, peer);
    }
    static JSONObject fetchPeerKey(KeysActivity a) throws Exception { return a.fetchPeerKey(); }

    private void onPeerKeyLoaded(JSONObject res, Exception e) {
        // On error armored stays empty, so copy does nothing, and the fingerprint text is left
        // unchanged.
        if (e != null) {
            key.setText(Async.message(e));
            return;
        }
        armored = res.optString("publicKey");
        fpr.setText(fmt(res.optString("fingerprint")));
        key.setText(armored);
    }
    static void onPeerKeyLoaded(KeysActivity a, JSONObject res, Exception e) { a.onPeerKeyLoaded(res, e); }

    private void onExportClick(View v) {
        // The suggested file name embeds the username, e.g. sigil-backup-alice.asc; the user may
        // change it in the picker.
        exportLauncher.launch("sigil-backup-" + Session.username(this) + ".asc");
    }
    static void onExportClick(KeysActivity a, View v) { a.onExportClick(v); }

    private void onBackupPicked(Uri uri) {
        // A null Uri means the picker was cancelled, so nothing is written.
        if (uri == null || self == null) return;
        try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
            // openOutputStream can return null; turning that into an exception sends it to the
            // same failure toast, and try-with-resources closes the stream on both paths.
            if (out == null) throw new java.io.IOException("Cannot open the file");
            out.write(self.secretArmor().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            Toast.makeText(this, "Backup saved. Keep it somewhere safe.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Backup failed: " + Async.message(e), Toast.LENGTH_LONG).show();
        }
    }
    static void onBackupPicked(KeysActivity a, Uri uri) { a.onBackupPicked(uri); }

    private void onWipeClick(View v) {
        confirmWipe();
    }
    static void onWipeClick(KeysActivity a, View v) { a.onWipeClick(v); }

    /** Erases this device's private key. Past messages become unreadable here. */
    private void confirmWipe() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Delete keys from this phone?")
                .setMessage("Your private key will be erased. Messages encrypted to it will be "
                        + "unreadable on this phone. Back up first if you may need them.")
                .setPositiveButton("Delete keys", this::onWipeConfirmed)
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void onWipeConfirmed(DialogInterface d, int w) {
        Session.wipeKeys(getApplicationContext());
        Intent setup = new Intent(this, SetupKeysActivity.class);
        // Clearing the task also drops the home screen, so the user lands on key setup with
        // nothing behind it.
        setup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(setup);
        finish();
    }
    static void onWipeConfirmed(KeysActivity a, DialogInterface d, int w) { a.onWipeConfirmed(d, w); }

    private void copy() {
        if (armored.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Sigil public key", armored));
        Toast.makeText(this, "Public key copied", Toast.LENGTH_SHORT).show();
    }

    /** "1234abcd..." -> "1234 abcd ..." groups of 4 for readability. */
    private static String fmt(String f) {
        if (f == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length(); i++) {
            // A space goes before every fourth character except the first, so "12345678" becomes
            // "1234 5678", and a length that is not a multiple of four leaves a short last group:
            // "12345" becomes "1234 5".
            if (i > 0 && i % 4 == 0) sb.append(' ');
            sb.append(f.charAt(i));
        }
        return sb.toString();
    }
}
