/*
 * Gives the user two ways to get a key pair: generate a new one, or import one from a secret-key
 * file and a public-key file. Both paths run the same steps in an Async.run task: build the
 * identity, save both armored keys, upload the public key with its fingerprint under the session
 * token, and set the session identity. On success the screen opens home and finishes. Import runs
 * as a chain: the import button checks the passphrase and opens the secret picker, its result
 * opens the public picker, and that result calls doImport. The pending fields carry the texts
 * between these steps.
 */
package org.velvevex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SetupKeysActivity extends AppCompatActivity {

    private EditText keyName, passphrase, confirm;
    private Button createKey, importKey;

    // Import needs two files. The public one is read before the import runs.
    private String pendingPublic;
    /**
     * onSecretFilePicked sets this. Once a public file is chosen, onPublicFilePicked or doImport
     * clears both pending fields, whether or not the import goes ahead.
     */
    private String pendingSecret;
    /**
     * Launchers are registered in field initializers so they exist before the activity starts, as
     * the result API requires.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> pickPublic =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                    this::onPublicFilePicked);
    private final androidx.activity.result.ActivityResultLauncher<String[]> pickSecret =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onSecretFilePicked);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this screen, with its passphrase fields, out of screenshots and screen
        // recordings.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_setup_keys);
        EdgeToEdge.apply(this);

        keyName = findViewById(R.id.keyName);
        passphrase = findViewById(R.id.passphrase);
        confirm = findViewById(R.id.confirm);
        createKey = findViewById(R.id.createKey);
        importKey = findViewById(R.id.importKey);

        // The key name starts as the signed-in username and stays editable.
        keyName.setText(Session.username(this));

        createKey.setOnClickListener(v -> createKeys());
        importKey.setOnClickListener(this::onImportClick);
    }

    private void onImportClick(View v) {
        // Import checks only the length and ignores the confirm field. No picker opens unless that
        // check passes.
        if (checkPassphrase(false)) pickSecret.launch(new String[]{"*/*"});
    }
    /**
     * Static wrappers that forward to the private handlers.
     */
    static void dispatchImportClick(SetupKeysActivity a, View v) { a.onImportClick(v); }
    static void dispatchCreateClick(SetupKeysActivity a, View v) { a.createKeys(); }

    /**
     * Returns true when the passphrase has at least 8 UTF-16 chars and, if confirmed is set,
     * equals the confirm field exactly. Otherwise it shows a toast and returns false. For example,
     * "abcdefg" (7) fails, while "abcdefgh" passes unless confirmation is required and differs.
     */
    private boolean checkPassphrase(boolean confirmed) {
        String typed = passphrase.getText().toString();
        if (typed.length() < 8) {
            Toast.makeText(this, "Passphrase must be at least 8 characters", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (confirmed && !typed.equals(confirm.getText().toString())) {
            Toast.makeText(this, "Passphrases do not match", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // Generate a key, save it and publish the public key.
    private void createKeys() {
        // The name is trimmed first, so a name of only spaces counts as empty. The limit applies
        // after trimming, so 40 chars pass and 41 fail.
        String nameText = keyName.getText().toString().trim();
        if (nameText.isEmpty() || nameText.length() > 40) {
            Toast.makeText(this, "Enter a key name (1-40 characters)", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!checkPassphrase(true)) return;

        // Both buttons stay disabled until the done callback runs, so a second create or import
        // cannot start in the meantime.
        setBusy(true);
        Toast.makeText(this, "Generating your key. This can take a few seconds.", Toast.LENGTH_SHORT).show();
        // The task uses only these captured values, never the views. saveKeys gets the application
        // context.
        char[] passphraseChars = passphrase.getText().toString().toCharArray();
        String token = Session.token(this);
        Context appContext = getApplicationContext();
        // Steps run in order. An exception skips every later step and is reported through the
        // error argument. For example, if the upload fails, the keys are already saved but the
        // identity is not set.
        Async.run(() -> {
            Pgp.Identity identity = Pgp.generate(nameText, passphraseChars);
            Session.saveKeys(appContext, identity.secretArmor(), identity.publicArmor());
            Api.uploadKey(token, identity.publicArmor(), identity.fingerprint());
            Session.setIdentity(identity);
            return identity;
        }, this::createKeysDone);
    }

    /**
     * Re-enables the buttons in both outcomes. On error it shows Async.message's text and stays
     * here.
     */
    private void createKeysDone(Pgp.Identity identity, Exception error) {
        setBusy(false);
        if (error != null) {
            Toast.makeText(this, Async.message(error), Toast.LENGTH_LONG).show();
            return;
        }
        openHome();
    }
    static void dispatchCreateDone(SetupKeysActivity a, Pgp.Identity identity, Exception error) { a.createKeysDone(identity, error); }

    /**
     * A null uri means the picker was cancelled. An unreadable file leaves pendingSecret null, but
     * the public picker still opens, and the null is caught after the second pick.
     */
    private void onSecretFilePicked(Uri uri) {
        if (uri == null) return;
        pendingSecret = readText(uri);
        Toast.makeText(this, "Now choose your public key file", Toast.LENGTH_SHORT).show();
        pickPublic.launch(new String[]{"*/*"});
    }
    static void dispatchSecretFileResult(SetupKeysActivity a, Uri uri) { a.onSecretFilePicked(uri); }

    private void onPublicFilePicked(Uri uri) {
        if (uri == null) return;
        pendingPublic = readText(uri);
        // readText returns null when the stream is null or reading throws IOException.
        if (pendingSecret == null || pendingPublic == null) {
            Toast.makeText(this, "Could not read those key files", Toast.LENGTH_LONG).show();
            pendingSecret = null;
            pendingPublic = null;
            return;
        }
        doImport();
    }
    static void dispatchPublicFileResult(SetupKeysActivity a, Uri uri) { a.onPublicFilePicked(uri); }

    private void doImport() {
        // The passphrase is checked again once both files are in. If it fails, the picked files
        // are dropped.
        if (!checkPassphrase(false)) {
            pendingSecret = pendingPublic = null;
            return;
        }
        setBusy(true);
        char[] passphraseChars = passphrase.getText().toString().toCharArray();
        // Texts are copied to locals and the fields cleared before the task starts. The task keeps
        // its own copies, and a new import starts empty.
        String secret = pendingSecret, publicArmor = pendingPublic;
        pendingSecret = pendingPublic = null;
        String token = Session.token(this);
        Context appContext = getApplicationContext();
        Async.run(() -> {
            // Pgp.load takes both armored texts and the passphrase. Any failure here or later
            // reaches importDone with the "Import failed: " prefix.
            Pgp.Identity identity = Pgp.load(secret, publicArmor, passphraseChars);
            Session.saveKeys(appContext, identity.secretArmor(), identity.publicArmor());
            Api.uploadKey(token, identity.publicArmor(), identity.fingerprint());
            Session.setIdentity(identity);
            return identity;
        }, this::importDone);
    }

    private void importDone(Pgp.Identity identity, Exception error) {
        setBusy(false);
        if (error != null) {
            Toast.makeText(this, "Import failed: " + Async.message(error), Toast.LENGTH_LONG).show();
            return;
        }
        openHome();
    }
    static void dispatchImportDone(SetupKeysActivity a, Pgp.Identity identity, Exception error) { a.importDone(identity, error); }

    /**
     * finish removes this screen, so going back from home does not return to key setup.
     */
    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Reads the whole document into memory in 4096-byte blocks and decodes it as UTF-8.
     * try-with-resources closes the stream on every path, and any IOException, including a missing
     * file, yields null.
     */
    private String readText(Uri uri) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) return null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[4096];
            int count;
            while ((count = inputStream.read(block)) != -1) buffer.write(block, 0, count);
            // Decoding the full buffer once keeps a multi-byte UTF-8 character whole when it spans
            // a block boundary.
            return buffer.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Turns both action buttons off or on together.
     */
    private void setBusy(boolean busy) {
        createKey.setEnabled(!busy);
        importKey.setEnabled(!busy);
    }
}
