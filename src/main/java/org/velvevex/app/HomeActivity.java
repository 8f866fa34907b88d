/*
 * Runs the signed-in home screen, which lists conversations from the inbox endpoint and switches
 * to user search results once two or more characters are typed. onCreate sends the user to login
 * or key setup when needed and wires the views. onResume starts a self-reposting inbox poll,
 * attaches the signal listener, asks for the passphrase if keys are stored but locked, and checks
 * the server's copy of the public key. Network work goes through Async.run, whose callbacks share
 * the rows list, the inboxBusy flag and the inboxIdentity snapshot, so a stale inbox or search
 * result is dropped instead of replacing newer state.
 */
package org.velvevex.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    /**
     * Poll interval of the inbox in milliseconds: inboxTick reloads and then reposts itself this
     * far ahead, so the list refreshes every 5 seconds while the screen is resumed.
     */
    private static final long INBOX_MS = 5000;
    /**
     * Shows only the hour and minute in the phone's time zone, so a last-message time reads like
     * 14:05 with no date.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    private String token;
    private EditText search;
    private TextView empty;
    private TextView who;
    private RecyclerView list;
    private UserAdapter adapter;
    /**
     * The rows shown in the list, handed to the adapter in onCreate; every change to it is
     * followed by notifyDataSetChanged, and both the inbox and the search paths clear and refill
     * it.
     */
    private final List<UserAdapter.Row> rows = new ArrayList<>();
    /**
     * Search debounce and inbox polling are both posted to the main looper, so they run on the UI
     * thread and removeCallbacks can cancel them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable searchTask = () -> doSearch();
    /**
     * Reposts itself after each run, so the single post from onResume starts a poll that only the
     * removeCallbacks in onPause stops.
     */
    private final Runnable inboxTick = new Runnable() {
        @Override public void run() {
            loadInbox();
            handler.postDelayed(this, INBOX_MS);
        }
    };
    /**
     * True from the moment loadInbox starts a request until onInboxLoaded runs, whether that
     * request succeeded or failed.
     */
    private boolean inboxBusy = false;
    // The identity the load in flight decrypts with.
    private Pgp.Identity inboxIdentity;
    /**
     * Set once the server's fingerprint has been fetched and compared, so verifyServerKey checks
     * once per unlock; onLockClick clears it.
     */
    private boolean keyChecked = false;

    private final Signal.Listener homeListener = this::handleSignal;

    /**
     * Opens the call screen for an incoming call offer, passing the caller, call id, video flag
     * and offer body as extras; any other signal, or an offer that arrives while no identity is
     * unlocked, is ignored.
     */
    private void handleSignal(JSONObject data) {
        if ("call".equals(data.optString("type"))
                && "offer".equals(data.optString("kind"))
                && Session.identity() != null) {
            startActivity(new Intent(HomeActivity.this, CallActivity.class)
                    .putExtra("peer", data.optString("from"))
                    .putExtra("callId", data.optString("callId"))
                    .putExtra("video", data.optBoolean("video"))
                    .putExtra("offer", data.optString("body")));
        }
    }
    static void handleSignal(HomeActivity a, JSONObject data) { a.handleSignal(data); }
    /**
     * Guards promptUnlock so repeated onResume calls or lock taps never stack a second passphrase
     * dialog; the dialog's dismiss listener clears it.
     */
    private boolean unlockShowing = false;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; the grant result is ignored, so a denial changes nothing here.
     */
    private final ActivityResultLauncher<String> notifPermission =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), granted -> { });

    /**
     * Only Android 13 and newer need a runtime grant to post notifications, so older versions skip
     * the request, as does a phone that already granted it.
     */
    private void askNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The home list lists your conversations; keep the recents peek
        // empty on the multitasking switcher.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        token = Session.token(this);
        // Without a session token nothing here can reach the server, so the login screen replaces
        // this one; the return stops onCreate before any view is wired.
        if (token == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // No keys on this phone and none unlocked: set up keys first.
        if (Session.identity() == null && !Session.hasKeys(this)) {
            startActivity(new Intent(this, SetupKeysActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        EdgeToEdge.apply(this);

        search = findViewById(R.id.search);
        empty = findViewById(R.id.empty);
        who = findViewById(R.id.headerSubtitle);
        list = findViewById(R.id.list);
        who.setText("Signed in as @" + Session.username(this));

        adapter = new UserAdapter(rows, this::onRowClick);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Each text change cancels the pending search and schedules it again, so doSearch
                // runs only once the text has been still for 300 ms.
                handler.removeCallbacks(searchTask);
                handler.postDelayed(searchTask, 300);
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        findViewById(R.id.settingsBtn).setOnClickListener(this::onSettingsClick);
        findViewById(R.id.aboutBtn).setOnClickListener(this::onAboutClick);
        findViewById(R.id.keysBtn).setOnClickListener(this::onKeysClick);
        findViewById(R.id.lockBtn).setOnClickListener(this::onLockClick);
        findViewById(R.id.signOutBtn).setOnClickListener(this::onSignOutClick);

        askNotifications();
        Push.register(this);
    }

    private void onAboutClick(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }
    static void onAboutClick(HomeActivity a, View v) { a.onAboutClick(v); }

    @Override
    public void onResume() {
        super.onResume();
        // The first tick loads the inbox at once even while locked; previews then read as a prompt
        // to unlock.
        handler.post(inboxTick);
        Signal.connect(token);
        Signal.setListener(homeListener);
        // ensureUnlocked runs before verifyServerKey; while still locked the key check returns
        // early and is run again from the unlock callback.
        ensureUnlocked();
        verifyServerKey();
    }

    /** Re-enroll this phone's public key if the server holds a different one. */
    private void verifyServerKey() {
        Pgp.Identity id = Session.identity();
        if (id == null || keyChecked) return;
        String me = Session.username(this);
        // keyChecked is set only after a non-empty fingerprint comes back, so a failed or empty
        // fetch is retried on the next resume. Fingerprints that differ only in letter case count
        // as equal. Whether the user uploads or picks Later, keyChecked stays true, so the dialog
        // returns only after a lock and a new unlock.
        Async.run(() -> fetchServerFingerprint(me), (fp, err) -> {
            if (err != null || fp == null || fp.isEmpty()) return;
            keyChecked = true;
            if (!fp.equalsIgnoreCase(id.fingerprint())) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Key mismatch")
                        .setMessage("The server has a different public key for @" + me
                                + " than this phone. Messages sent to the server's key can only "
                                + "be read on the phone that owns it.\n\n"
                                + "Upload this phone's key so new messages reach you here?")
                        .setPositiveButton("Upload this phone's key", (d, w) -> onUploadConfirmed(id, d, w))
                        .setNegativeButton("Later", null)
                        .show();
            }
        });
    }

    private String fetchServerFingerprint(String me) throws Exception {
        return Api.publicKey(token, me).optString("fingerprint");
    }
    static String fetchServerFingerprint(HomeActivity a, String me) throws Exception { return a.fetchServerFingerprint(me); }

    private void onUploadConfirmed(Pgp.Identity id, DialogInterface d, int w) {
        Async.run(() -> uploadKey(id), this::onKeyUploaded);
    }
    static void onUploadConfirmed(HomeActivity a, Pgp.Identity id, DialogInterface d, int w) { a.onUploadConfirmed(id, d, w); }

    private JSONObject uploadKey(Pgp.Identity id) throws Exception {
        return Api.uploadKey(token, id.publicArmor(), id.fingerprint());
    }
    static JSONObject uploadKey(HomeActivity a, Pgp.Identity id) throws Exception { return a.uploadKey(id); }

    private void onKeyUploaded(JSONObject r, Exception e) {
        Toast.makeText(HomeActivity.this,
                e == null ? "Key updated" : Async.message(e),
                Toast.LENGTH_LONG).show();
    }
    static void onKeyUploaded(HomeActivity a, JSONObject r, Exception e) { a.onKeyUploaded(r, e); }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(inboxTick);
    }

    /** Asks for the passphrase when keys are stored but none is unlocked. */
    private void ensureUnlocked() {
        // Returns without a dialog when an identity is already unlocked or when the phone holds no
        // keys; onCreate already sends the no-keys case to key setup.
        if (Session.identity() != null) return;
        if (!Session.hasKeys(this)) return;
        promptUnlock();
    }

    private void promptUnlock() {
        if (unlockShowing) return;
        unlockShowing = true;
        EditText pass = new EditText(this);
        pass.setHint("Key passphrase");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Converts 20 dp to pixels, e.g. 40 px at a density of 2.0.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        pass.setPadding(pad, pad, pad, pad);
        // The Unlock button gets a null listener here and its real one in the show listener,
        // because the default button handler dismisses the dialog; this way a wrong passphrase
        // leaves it open. setCancelable(false) leaves Unlock and Sign out as the only exits.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("Unlock Sigil")
                .setMessage("Enter your key passphrase. It stays only in memory and is never stored.")
                .setView(pass)
                .setCancelable(false)
                .setPositiveButton("Unlock", null)
                .setNegativeButton("Sign out", (d, w) -> confirmSignOut())
                .create();
        Context appCtx = getApplicationContext();
        dialog.setOnShowListener(d -> bindUnlockButton(dialog, pass, appCtx, d));
        dialog.setOnDismissListener(d -> unlockShowing = false);
        dialog.show();
    }
    static void onUnlockSignOut(HomeActivity a, DialogInterface d, int w) { a.confirmSignOut(); }

    private void bindUnlockButton(AlertDialog dialog, EditText pass, Context appCtx, DialogInterface d) {
        // getButton returns the button only once the dialog is shown, which is why this binding
        // runs from the show listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onUnlockClick(pass, appCtx, dialog, v));
    }
    static void bindUnlockButton(HomeActivity a, AlertDialog dialog, EditText pass, Context appCtx, DialogInterface d) { a.bindUnlockButton(dialog, pass, appCtx, d); }

    private void onUnlockClick(EditText pass, Context appCtx, AlertDialog dialog, View v) {
        // Any failure from Session.unlock is reported as a wrong passphrase and keeps the dialog
        // open for another try; on success the dialog closes and the inbox and server key check
        // are rerun with the new identity.
        char[] passphrase = pass.getText().toString().toCharArray();
        Async.run(() -> unlockIdentity(appCtx, passphrase),
                (id, err) -> {
                    if (err != null) {
                        pass.setError("Wrong passphrase");
                        return;
                    }
                    dialog.dismiss();
                    loadInbox();
                    verifyServerKey();
                });
    }
    static void onUnlockClick(HomeActivity a, EditText pass, Context appCtx, AlertDialog dialog, View v) { a.onUnlockClick(pass, appCtx, dialog, v); }
    static Pgp.Identity unlockIdentity(Context appCtx, char[] passphrase) throws Exception { return Session.unlock(appCtx, passphrase); }

    private String query() {
        // Locale.ROOT keeps lowercasing independent of the phone's language; e.g. "  Alice "
        // becomes "alice".
        return search.getText().toString().trim().toLowerCase(Locale.ROOT);
    }

    private void doSearch() {
        String q = query();
        // Queries of zero or one character return to the inbox.
        if (q.length() < 2) {
            loadInbox();
            return;
        }
        // q is captured so onSearchResults can tell whether the text changed while the request
        // ran.
        Async.run(() -> searchUsers(q), (res, err) -> onSearchResults(q, res, err));
    }
    static void runSearch(HomeActivity a) { a.doSearch(); }

    private JSONObject searchUsers(String q) throws Exception {
        return Api.search(token, q);
    }
    static JSONObject searchUsers(HomeActivity a, String q) throws Exception { return a.searchUsers(q); }

    private void onSearchResults(String q, JSONObject res, Exception err) {
        // E.g. a search for "al" that returns after the box reads "ali" is dropped here.
        if (!q.equals(query())) return; // typed on; a newer search runs
        rows.clear();
        if (err != null) {
            empty.setText(Async.message(err));
            empty.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            return;
        }
        // Each result becomes a row with an empty time column; hasPublicKey picks the subtitle and
        // is also passed as the row's last argument. A missing results array or a non-object entry
        // just yields fewer rows.
        JSONArray results = res.optJSONArray("results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject u = results.optJSONObject(i);
                if (u == null) continue;
                boolean hasKey = u.optBoolean("hasPublicKey");
                rows.add(new UserAdapter.Row(
                        u.optString("username"),
                        hasKey ? "Encryption key ready" : "No key yet",
                        "",
                        hasKey));
            }
        }
        adapter.notifyDataSetChanged();
        boolean isEmpty = rows.isEmpty();
        // The empty text is cleared when there are results, so an earlier error message does not
        // linger.
        empty.setText(isEmpty ? "No users found" : "");
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
    static void onSearchResults(HomeActivity a, String q, JSONObject res, Exception err) { a.onSearchResults(q, res, err); }

    private void loadInbox() {
        // Skipped while a search (two or more characters) is typed, so search results are not
        // overwritten. Also skipped while a load is already in flight, because the tick, unlock
        // and search paths can all call this.
        if (query().length() >= 2 || inboxBusy || token == null) return;
        inboxBusy = true;
        Pgp.Identity id = Session.identity();
        // Snapshot of the identity: fetchInbox decrypts with exactly this one, and onInboxLoaded
        // compares it with the current identity.
        inboxIdentity = id;
        Async.run(() -> fetchInbox(id), this::onInboxLoaded);
    }

    private List<UserAdapter.Row> fetchInbox(Pgp.Identity id) throws Exception {
        org.json.JSONObject res = Api.inbox(token);
        org.json.JSONArray convos = res.optJSONArray("conversations");
        java.util.ArrayList<UserAdapter.Row> out = new java.util.ArrayList<>();
        // A missing conversations array yields an empty list, which onInboxLoaded shows as the
        // start-a-chat hint.
        if (convos != null) for (int i = 0; i < convos.length(); i++) {
            org.json.JSONObject c = convos.optJSONObject(i);
            if (c == null) continue;
            String preview;
            // Without an unlocked identity no decryption is tried; when decryption fails the
            // preview stays "Encrypted message" instead of failing the whole load.
            if (id == null) {
                preview = "Unlock Sigil to read";
            } else {
                preview = "Encrypted message";
                try { preview = Pgp.decrypt(c.optString("lastBody"), id); }
                catch (Exception ignored) { }
            }
            // The prefix is added after decryption, so it also applies to locked and failed
            // previews, e.g. "You: Encrypted message".
            if (c.optBoolean("lastFromMe")) preview = "You: " + preview;
            // Every conversation row passes true as its last argument, unlike search rows, where
            // it follows hasPublicKey.
            out.add(new UserAdapter.Row(
                    c.optString("username"),
                    preview,
                    formatTime(c.optString("lastAt")),
                    true));
        }
        return out;
    }
    static List<UserAdapter.Row> fetchInbox(HomeActivity a, Pgp.Identity id) throws Exception { return a.fetchInbox(id); }

    private void onInboxLoaded(List<UserAdapter.Row> rows, Exception err) {
        // Cleared before the checks below, so a failed or discarded load never blocks the next
        // tick.
        inboxBusy = false;
        // The query is checked again because the user may have typed while the request ran, and
        // the identity because the user may have locked, so no decrypted preview shows locked.
        if (err != null || query().length() >= 2 || inboxIdentity != Session.identity()) return;
        // The parameter rows shadows the field, so the field is reached through this.
        this.rows.clear();
        this.rows.addAll(rows);
        adapter.notifyDataSetChanged();
        boolean isEmpty = this.rows.isEmpty();
        empty.setText(isEmpty
                ? "No conversations yet.\nSearch a username above to start a private chat."
                : "");
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
    static void onInboxLoaded(HomeActivity a, List<UserAdapter.Row> rows, Exception err) { a.onInboxLoaded(rows, err); }

    private void onRowClick(UserAdapter.Row row) {
        Intent chat = new Intent(this, ChatActivity.class);
        chat.putExtra("user", row.username);
        startActivity(chat);
    }
    static void onRowClick(HomeActivity a, UserAdapter.Row row) { a.onRowClick(row); }

    private void onSettingsClick(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
    static void onSettingsClick(HomeActivity a, View v) { a.onSettingsClick(v); }

    private void onKeysClick(View v) {
        startActivity(new Intent(this, KeysActivity.class));
    }
    static void onKeysClick(HomeActivity a, View v) { a.onKeysClick(v); }

    private void onLockClick(View v) {
        // keyChecked is reset so the server key is compared again after the next unlock, and the
        // rows are cleared so decrypted previews leave the list at once; a load still in flight is
        // discarded by the identity check in onInboxLoaded.
        Session.lock();
        keyChecked = false;
        rows.clear();
        adapter.notifyDataSetChanged();
        promptUnlock();
    }
    static void onLockClick(HomeActivity a, View v) { a.onLockClick(v); }

    private void onSignOutClick(View v) {
        confirmSignOut();
    }
    static void onSignOutClick(HomeActivity a, View v) { a.onSignOutClick(v); }

    /** Keys stay on the phone, so signing back in restores readability. */
    private void confirmSignOut() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Sign out?")
                .setMessage("Your encrypted key stays on this phone, so signing back in "
                        + "restores your messages. To erase the key, use Keys, then Delete keys.")
                .setPositiveButton("Sign out", this::onSignOutConfirmed)
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void onSignOutConfirmed(DialogInterface d, int w) {
        Session.signOut(getApplicationContext());
        Intent login = new Intent(this, LoginActivity.class);
        // Clearing the task means Back from the login screen cannot return to this signed-out home
        // screen.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
        finish();
    }
    static void onSignOutConfirmed(HomeActivity a, DialogInterface d, int w) { a.onSignOutConfirmed(d, w); }

    private static String formatTime(String ts) {
        // A missing or malformed timestamp makes Instant.parse throw, which leaves the time column
        // blank instead of failing the inbox load.
        try {
            return TIME.format(Instant.parse(ts));
        } catch (Exception e) {
            return "";
        }
    }
}
