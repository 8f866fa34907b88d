/*
 * Robolectric tests that drive the account screens through their real views: login and
 * registration, key creation and import, the unlock dialog, sign-out and the keys screen. Each
 * test builds an activity, fills fields with the type or keys helpers, clicks, and waits with
 * Env.until for background work to land. It then checks what the user sees (toasts, dialogs, the
 * next started activity) and the resulting state in Session and on the relay through Api. reset
 * locks the session and drops signalling around every test, and each test takes fresh usernames
 * from Env.name.
 */
package org.velvevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Shared context for Session calls and for checking key files under getFilesDir.
     */
    private final Context ctx = Env.ctx();

    /**
     * Runs both before and after each test, so every test starts locked and disconnected even when
     * an earlier one failed midway.
     */
    @Before @After public void reset() {
        Session.lock();
        Signal.disconnect();
    }

    @Test public void register() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The same form serves login and registration; the button label proves the mode switched
        // to registration.
        click(a, R.id.toggleMode);
        assertEquals("Create account", text(a, R.id.actionButton));
        String name = Env.name("reg");
        // "ab" has two characters, below the 3-24 username rule, so the form rejects it with a
        // toast before anything is sent.
        type(a, "ab", "password1");
        assertEquals("Username: 3-24 characters, a-z, 0-9, underscore", ShadowToast.getTextOfLatestToast());
        // "passwo7" has seven characters, one short of the eight the password rule needs.
        type(a, name, "passwo7");
        assertEquals("Password must be at least 8 characters", ShadowToast.getTextOfLatestToast());
        // Two rejected attempts leave the button enabled, so a validation failure does not lock
        // the form.
        assertTrue(a.findViewById(R.id.actionButton).isEnabled());
        // A padded, upper-cased name still ends up stored as plain name (next assertions), so
        // input is trimmed and lower-cased before registering.
        type(a, " " + name.toUpperCase() + " ", "password1");
        // A new account has no keys, so success routes to SetupKeysActivity; compare logIn, which
        // lands on HomeActivity.
        Env.until(a::isFinishing);
        assertEquals(SetupKeysActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(name, Session.username(ctx));
        // Api.inbox with the saved token only succeeds if the relay accepts it.
        assertNotNull(Api.inbox(Session.token(ctx)));
        Session.signOut(ctx);
        // Registering the same name again with another password must fail on the relay side and
        // save no token.
        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(b, R.id.toggleMode);
        type(b, name, "password2");
        Env.until(() -> "That username is taken".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Session.token(ctx));
    }

    @Test public void logIn() throws Exception {
        String name = Env.name("log");
        // Env.user creates the account on the relay; the successful login further down shows its
        // password is "password1".
        Env.user(name, 0);
        // Saving a login and keys and then signing out leaves the secret key file on disk
        // (assertSignedOut checks this), so the later login has keys and goes to Home.
        Session.saveLogin(ctx, "old", name);
        Session.saveKeys(ctx, Env.key(0).secretArmor(), Env.key(0).publicArmor());
        Session.signOut(ctx);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, name, "password2");
        Env.until(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login keeps the screen open for another try.
        assertFalse(a.isFinishing());
        type(a, name, "password1");
        Env.until(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Api.inbox(Session.token(ctx)));
    }

    @Test public void createKeys() throws Exception {
        String name = Env.name("gen");
        // The account is registered straight through Api, so SetupKeysActivity is the first screen
        // under test.
        String token = Api.register(name, "password1").getString("token");
        Session.saveLogin(ctx, token, name);
        SetupKeysActivity a = Robolectric.buildActivity(SetupKeysActivity.class).setup().get();
        // The key name field is prefilled with the username.
        assertEquals(name, text(a, R.id.keyName));
        // Two spaces fail the 1-40 rule, so the name is trimmed before its length is checked.
        keys(a, "  ", "passphrase1", "passphrase1", R.id.createKey);
        assertEquals("Enter a key name (1-40 characters)", ShadowToast.getTextOfLatestToast());
        // "short" is five characters, below the eight-character passphrase minimum.
        keys(a, "Me", "short", "short", R.id.createKey);
        assertEquals("Passphrase must be at least 8 characters", ShadowToast.getTextOfLatestToast());
        keys(a, "Me", "passphrase1", "passphrase2", R.id.createKey);
        assertEquals("Passphrases do not match", ShadowToast.getTextOfLatestToast());
        keys(a, "Me", "passphrase1", "passphrase1", R.id.createKey);
        Env.until(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Session.hasKeys(ctx));
        // The created public key was uploaded: the relay's fingerprint and armor match the local
        // identity.
        org.json.JSONObject onRelay = Api.publicKey(token, name);
        assertEquals(Session.identity().fingerprint(), onRelay.getString("fingerprint"));
        assertEquals(Session.identity().publicArmor(), onRelay.getString("publicKey"));
        // Unlocking from storage with the chosen passphrase yields the same identity.
        assertEquals(Session.identity().fingerprint(), Session.unlock(ctx, "passphrase1".toCharArray()).fingerprint());
    }

    @Test public void importKeys() throws Exception {
        String name = Env.name("imp");
        String token = Api.register(name, "password1").getString("token");
        Session.saveLogin(ctx, token, name);
        Pgp.Identity id = Env.key(1);
        // Both armored halves of key 1 are written to cache files for the file picker to return.
        File secret = file("s.asc", id.secretArmor()), pub = file("p.asc", id.publicArmor());
        SetupKeysActivity a = Robolectric.buildActivity(SetupKeysActivity.class).setup().get();
        // The confirm field is left empty and the retry with it empty succeeds, so import does not
        // check it; "passphrase2" is the wrong passphrase for key 1.
        keys(a, name, "passphrase2", "", R.id.importKey);
        // Import asks for the secret file first, then the public one, with a toast between the two
        // picks.
        pick(a, secret);
        assertEquals("Now choose your public key file", ShadowToast.getTextOfLatestToast());
        pick(a, pub);
        // With the wrong passphrase the import fails only after both files are chosen, and nothing
        // is stored.
        Env.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Import failed: "));
        assertFalse(Session.hasKeys(ctx));
        // A retry starts over and needs both files picked again.
        keys(a, name, "passphrase1", "", R.id.importKey);
        pick(a, secret);
        pick(a, pub);
        Env.until(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Session.hasKeys(ctx));
        assertEquals(id.fingerprint(), Session.identity().fingerprint());
        assertEquals(id.fingerprint(), Api.publicKey(token, name).getString("fingerprint"));
    }

    @Test public void unlockAndLock() throws Exception {
        String name = Env.name("unl"), peer = Env.name("pal");
        Env.signIn(name, 0);
        // The peer sends a message encrypted to key 0, so the inbox has a preview to decrypt once
        // unlocked.
        Api.send(Env.user(peer, 1), name, Pgp.encrypt("hello there", List.of(Env.key(0).selfEncryptionKey())), null, null);
        Session.lock();
        // With the session locked, HomeActivity opens with a passphrase dialog.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText pass = find(d.getWindow().getDecorView(), EditText.class, null);
        pass.setText("passphrase2");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong passphrase sets an error on the field and keeps the dialog open with no identity
        // loaded.
        Env.until(() -> pass.getError() != null);
        assertEquals("Wrong passphrase", pass.getError().toString());
        assertNull(Session.identity());
        pass.setText("passphrase1");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Env.until(() -> !d.isShowing());
        assertEquals(Env.key(0).fingerprint(), Session.identity().fingerprint());
        View list = a.findViewById(R.id.list);
        // Each poll moves time 20 ms so the inbox load and its decrypted preview can run.
        Env.until(() -> { Env.later(20); return find(list, TextView.class, "hello there") != null; });
        Env.later(5000); // the next load, with previews, is in flight when the lock is pressed
        // Locking while the load is in flight must clear the identity at once.
        click(a, R.id.lockBtn);
        assertNull(Session.identity());
        // inboxBusy is read by reflection; once that load ends, the list must still be empty, so
        // its result is not shown after the lock.
        Env.until(() -> !(boolean) CallTest.field(a, "inboxBusy"));
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) list).getAdapter().getItemCount());
        // Locking opens a new unlock dialog rather than reusing the first one.
        assertNotSame(d, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void signOut() throws Exception {
        String name = Env.name("out");
        String token = Env.signIn(name, 0);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Sign-out asks first; the positive button confirms.
        click(a, R.id.signOutBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertSignedOut(a, name);
        // Restoring the login lets a second HomeActivity open with a dialog showing.
        Session.saveLogin(ctx, token, name);
        HomeActivity b = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Declining that dialog brings up another whose positive button signs out, as
        // assertSignedOut then confirms.
        answer(DialogInterface.BUTTON_NEGATIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertSignedOut(b, name);
    }

    @Test public void keysScreen() throws Exception {
        String name = Env.name("kee"), peer = Env.name("pee");
        Env.signIn(name, 0);
        Env.user(peer, 1);
        Pgp.Identity id = Env.key(0);
        KeysActivity a = Robolectric.buildActivity(KeysActivity.class).setup().get();
        // The fingerprint is shown in groups of four characters, as built by grouped.
        assertEquals(grouped(id.fingerprint()), text(a, R.id.fpr));
        assertEquals(id.publicArmor(), text(a, R.id.armored));
        click(a, R.id.copyBtn);
        assertEquals(id.publicArmor(), ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // Export asks the system to create a document with the backup file name as its title.
        click(a, R.id.exportBtn);
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("sigil-backup-" + name + ".asc", create.getStringExtra(Intent.EXTRA_TITLE));
        File backup = file("backup.asc", "");
        // Answering with a file URI makes the activity write the secret key armor into that file.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(id.secretArmor(), Files.readString(backup.toPath()));
        assertEquals("Backup saved. Keep it somewhere safe.", ShadowToast.getTextOfLatestToast());
        // Wiping, once confirmed, removes the stored keys and the secret file, then routes to key
        // setup.
        click(a, R.id.wipeBtn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Session.hasKeys(ctx));
        assertFalse(new File(ctx.getFilesDir(), "secret_" + name + ".asc").exists());
        assertEquals(SetupKeysActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // With a "user" extra the screen shows that user's key, fetched in the background, hence
        // the wait.
        KeysActivity b = Robolectric.buildActivity(KeysActivity.class, new Intent(ctx, KeysActivity.class).putExtra("user", peer)).setup().get();
        String fp = grouped(Env.key(1).fingerprint());
        Env.until(() -> text(b, R.id.fpr).equals(fp));
        assertEquals(Env.key(1).publicArmor(), text(b, R.id.armored));
    }

    /**
     * Sign-out clears the token and username but keeps the secret key file; Login starts with
     * FLAG_ACTIVITY_CLEAR_TASK, which clears the activities already in the task.
     */
    private void assertSignedOut(Activity a, String name) {
        assertNull(Session.token(ctx));
        assertEquals("", Session.username(ctx));
        assertTrue(new File(ctx.getFilesDir(), "secret_" + name + ".asc").exists());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * Presses a button on the newest dialog, then Env.later(0) lets the work it posted run.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Env.later(0);
    }

    /**
     * Inserts a space after each run of four characters not at the end: "ABCDEFGH" becomes "ABCD
     * EFGH", and "ABCDEF" becomes "ABCD EF".
     */
    private static String grouped(String fp) {
        return fp.replaceAll("(.{4})(?!$)", "$1 ");
    }

    /**
     * Writes text into a cache file, replacing any file with that name, and returns it.
     */
    private File file(String name, String text) throws Exception {
        return Files.writeString(new File(ctx.getCacheDir(), name).toPath(), text).toFile();
    }

    /**
     * Takes the latest startActivityForResult request and answers it with RESULT_OK and the file's
     * URI; call it once for each picker opened, in order.
     */
    private static void pick(Activity a, File f) {
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /**
     * Fills key name, passphrase and confirm, then presses the given button (create or import).
     */
    private static void keys(Activity a, String name, String pass, String again, int button) {
        ((EditText) a.findViewById(R.id.keyName)).setText(name);
        ((EditText) a.findViewById(R.id.passphrase)).setText(pass);
        ((EditText) a.findViewById(R.id.confirm)).setText(again);
        click(a, button);
    }

    private static void type(Activity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(pass);
        click(a, R.id.actionButton);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first view of type whose text equals text, or any view of type
     * when text is null; a non-null text needs type to be TextView or a subclass.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }
}
