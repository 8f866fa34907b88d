/*
 * Shows the app's about screen: it fills text views with the build version, the relay base address
 * and the in-app privacy text, and wires four buttons to closing the screen or handing a link or
 * mail address to another app. Each click handler is a private method bound as a method reference
 * in onCreate, with a static twin that takes the activity explicitly and forwards to it. The link
 * and mail handlers share one fallback: if no installed app can take the intent, the target text
 * is shown in a long toast instead.
 */
package org.velvevex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** About screen: version, server, privacy policy, and developer links. */
public class AboutActivity extends AppCompatActivity {

    /**
     * Targets for the developer-link buttons; EMAIL also feeds the mailto URI, the toast fallback
     * and the last line of PRIVACY.
     */
    static final String GITHUB = "https://repo.example/sigil";
    static final String INSTAGRAM = "https://social.example/developer";
    static final String EMAIL = "contact@mail.example";
    static final String SERVER = "https://relay.example";

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        EdgeToEdge.apply(this);

        ((TextView) findViewById(R.id.version)).setText(
                "Version " + BuildConfig.VERSION_NAME + " (build " + BuildConfig.VERSION_CODE + ")");
        ((TextView) findViewById(R.id.server)).setText("Server: " + BuildConfig.API_BASE);
        ((TextView) findViewById(R.id.policy)).setText(PRIVACY);

        // Each of these ids must exist in activity_about, because findViewById returns null for a
        // missing id and the setOnClickListener call would then throw, ending onCreate.
        findViewById(R.id.back).setOnClickListener(this::goBack);
        findViewById(R.id.github).setOnClickListener(this::openGithub);
        findViewById(R.id.instagram).setOnClickListener(this::openInstagram);
        findViewById(R.id.email).setOnClickListener(this::sendEmail);
    }

    private void goBack(View v) { finish(); }
    /**
     * Static entry point that runs the same handler on a given activity, e.g. onBackClick(a, v)
     * finishes a exactly as tapping back does.
     */
    static void onBackClick(AboutActivity a, View v) { a.goBack(v); }

    private void openGithub(View v) { open(GITHUB); }
    private void openInstagram(View v) { open(INSTAGRAM); }
    /**
     * Same forwarding pattern as onBackClick: the View argument is passed through untouched and
     * the private handler does the work.
     */
    static void onGithubClick(AboutActivity a, View v) { a.openGithub(v); }
    static void onInstagramClick(AboutActivity a, View v) { a.openInstagram(v); }

    private void sendEmail(View v) {
        try {
            // ACTION_SENDTO with a mailto: URI narrows the receivers to mail apps, and the address
            // travels in the URI itself, so no extras are needed.
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL)));
        } catch (ActivityNotFoundException e) {
            // With no mail app installed, startActivity throws ActivityNotFoundException and the
            // address is shown instead, so the user still sees where to write.
            Toast.makeText(this, EMAIL, Toast.LENGTH_LONG).show();
        }
    }
    static void onEmailClick(AboutActivity a, View v) { a.sendEmail(v); }

    /**
     * Hands any URL to whichever app handles ACTION_VIEW for it; on failure the URL itself appears
     * in the toast, as in sendEmail.
     */
    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }

    /** Shown in-app. */
    static final String PRIVACY =
        "Privacy Policy\n"
        + "Effective date: November 4, 2026\n\n"
        + "Sigil (\"we\", \"our\", \"us\") runs the Sigil Android app and the relay "
        + "server at " + "https://relay.example. Sigil is open source and built "
        + "so that we cannot read your messages or access your private keys.\n\n"
        + "1. What the server stores\n"
        + "- Account data: your username and a bcrypt hash of your password. "
        + "We never see your plaintext password.\n"
        + "- Public keys: your public GPG key, so others can encrypt to you. "
        + "Anyone can look it up by username.\n"
        + "- Ciphertext: encrypted messages, which the server cannot read.\n"
        + "- Metadata: timestamps, sender and recipient usernames, and your "
        + "timer settings, used to delete expired messages.\n\n"
        + "2. What the server never receives\n"
        + "- Message contents, private keys, or key passphrases.\n"
        + "- Profile pictures, avatars, or device identifiers. Sigil has no "
        + "such feature.\n\n"
        + "3. What stays on your phone\n"
        + "- Your private key is saved in app-private storage, protected by "
        + "your key passphrase. It is never uploaded.\n"
        + "- Sign-out keeps this encrypted key on the phone. Delete keys in "
        + "the Keys screen erases it.\n"
        + "- Decrypted messages are kept only in memory and are cleared when "
        + "you leave a chat.\n"
        + "- Android cloud backups are disabled, so keys and messages are not "
        + "copied off the device.\n\n"
        + "4. Retention and deletion\n"
        + "- Messages with a timer are deleted from the server automatically "
        + "when the timer expires.\n"
        + "- You can delete messages you sent. Deleting a message removes its "
        + "ciphertext from the server.\n"
        + "- Deleting your account and all server data can be requested "
        + "through the contact details below.\n\n"
        + "5. Sharing\n"
        + "We do not sell, rent, or share user data with third parties, "
        + "advertisers, or analytics providers. The server holds no readable "
        + "message content to share.\n\n"
        + "6. Security notes\n"
        + "- Screens use FLAG_SECURE, which blocks screenshots and "
        + "recent-apps previews.\n"
        + "- The server only sees metadata (who messages whom and when). "
        + "End-to-end encryption protects content, not metadata.\n"
        + "- If you lose your private key and have no backup, past messages "
        + "cannot be recovered.\n\n"
        + "7. Changes\n"
        + "We may update this policy as the app changes. The current version "
        + "ships with the app and is published on GitHub.\n\n"
        + "Contact: " + EMAIL;
}
