/*
 * Runs one encrypted conversation with the user named in the "user" extra. It loads the peer's
 * public key, the chat's disappearing-message timer and the block list through Async.run, then
 * polls the message list every three seconds while the screen is shown. Outgoing and edited text
 * is encrypted to both the peer's key and the user's own key before Api sends it. Each fetched
 * body is decrypted with the local identity and cached by id and body hash. The shared items list
 * feeds MessageAdapter; onStop empties it and the cache, and the visible and polling flags keep
 * polls from overlapping or refilling the list after the chat leaves the screen.
 */
package org.velvevex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvevex.app.MessageAdapter.Msg;

/** encrypted 1:1 chat. */
public class ChatActivity extends AppCompatActivity {
    /**
     * Delay between polls in milliseconds; tick reposts itself with it, so a poll starts about
     * every three seconds while the activity is resumed.
     */
    private static final int POLL_MS = 3000;
    /**
     * Chat timer choices in seconds, matched by index to CHAT_LABELS, so picking "1 hour" at index
     * 3 stores 3600; 0 means no timer.
     */
    private static final int[] CHAT_VALUES = {0, 10, 60, 3600, 86400, 604800};
    private static final String[] CHAT_LABELS = {"Off", "10 seconds", "1 minute", "1 hour", "1 day", "1 week"};
    /**
     * Per-message choices matched by index to NEXT_LABELS: -1 means fall back to the chat timer
     * and send no ttl, 0 turns expiry off for that one message, and other values are seconds.
     */
    private static final int[] NEXT_VALUES = {-1, 0, 10, 60, 3600, 86400};
    private static final String[] NEXT_LABELS = {"Chat timer default", "Off for this message",
        "10 seconds", "1 minute", "1 hour", "1 day"};

    private Pgp.Identity identity;
    private PGPPublicKey peerKey;
    private PGPPublicKey selfKey;
    private String peer;
    private String token;
    private EditText input;
    private Button sendBtn;
    private MaterialButton chatTimerBtn;
    private MaterialButton nextTimerBtn;
    private RecyclerView list;
    private MessageAdapter adapter;
    /**
     * Chat-wide timer in seconds as last confirmed by the server; it stays 0 if loading fails.
     */
    private int chatTtl = 0;
    /**
     * One-shot override for the next send; onSendDone resets it to -1 after a successful send.
     */
    private int nextTtl = -1;
    /**
     * True while a fetch is in flight, so ticks, sends and edits that land during a fetch do not
     * start a second one.
     */
    private boolean polling = false;
    /**
     * Set in onResume and cleared only in onStop, so a result that arrives after the chat is
     * hidden is dropped instead of repopulating the cleared list.
     */
    private boolean visible = false;
    private boolean blockedPeer = false;
    /**
     * Decrypted text keyed by message id plus body hash, so each body is decrypted once while the
     * chat stays on screen; a failed decryption is cached too.
     */
    private final Map<String, String> cache = new HashMap<>();
    private final List<Msg> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Polls and reschedules itself on the main looper; onPause removes it, which ends the loop
     * until onResume posts it again.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            poll();
            handler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // an encrypted chat should never show up in screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_chat);
        EdgeToEdge.apply(this);
        findViewById(R.id.back).setOnClickListener(v -> finishFromBack(v));

        identity = Session.identity();
        peer = getIntent().getStringExtra("user");
        token = Session.token(this);
        // Without a session identity, a peer name or a token nothing can be loaded or decrypted,
        // so the activity closes before any view is wired.
        if (identity == null || peer == null || token == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.headerTitle)).setText("@" + peer);
        list = findViewById(R.id.messages);
        input = findViewById(R.id.input);
        sendBtn = findViewById(R.id.send);
        chatTimerBtn = findViewById(R.id.chatTimer);
        nextTimerBtn = findViewById(R.id.nextTimer);

        findViewById(R.id.keysBtn).setOnClickListener(this::onKeysClick);

        // The long-press callback opens the edit and unsend menu; the adapter shares the items
        // list, so changes to it must be followed by a notify call.
        adapter = new MessageAdapter(items, msg -> onMyMessageLongPress(msg));
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Anchors content at the bottom so a short conversation sits just above the input.
        lm.setStackFromEnd(true);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);
        // A bottom edge that moved up, as when the keyboard opens, would hide the newest message,
        // so the list scrolls back to it after the layout pass.
        list.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (b < ob && !items.isEmpty()) list.post(() -> scrollToLatest());
        });

        selfKey = identity.selfEncryptionKey();
        // Sending stays off until the peer key arrives in onPeerKeyLoaded, since there is nothing
        // to encrypt to before then.
        sendBtn.setEnabled(false);
        sendBtn.setOnClickListener(v -> send());
        chatTimerBtn.setOnClickListener(v -> pickChatTimer());
        nextTimerBtn.setOnClickListener(v -> pickNextTimer());
        // The four loads run independently and may finish in any order; each callback updates only
        // its own state.
        loadPeer();
        loadBlockState();
        findViewById(R.id.callBtn).setOnClickListener(v -> startCall(false));
        findViewById(R.id.headerTitle).setOnClickListener(v -> peerMenu());
        loadTimer();
        updateChips();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session may have ended while the chat was in the background, in which case the
        // decrypted view is not restored.
        if (Session.identity() == null) {
            finish();
            return;
        }
        visible = true;
        // Posting at once gives a fresh poll right on return rather than after the first
        // three-second delay.
        handler.post(tick);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    @Override
    public void onStop() {
        super.onStop();
        // drop decrypted bodies from memory the moment a chat leaves the screen
        visible = false;
        items.clear();
        cache.clear();
        adapter.notifyDataSetChanged();
    }

    private void finishFromBack(View v) { finish(); }
    /**
     * The static forms forward to the private instance methods with the activity passed
     * explicitly.
     */
    static void finishFromBack(ChatActivity a, View v) { a.finishFromBack(v); }

    private void onKeysClick(View v) {
        startActivity(new Intent(this, KeysActivity.class).putExtra("user", peer));
    }
    static void onKeysClick(ChatActivity a, View v) { a.onKeysClick(v); }
    static void onSendClick(ChatActivity a, View v) { a.send(); }
    static void onChatTimerClick(ChatActivity a, View v) { a.pickChatTimer(); }
    static void onNextTimerClick(ChatActivity a, View v) { a.pickNextTimer(); }
    static void onCallClick(ChatActivity a, View v) { a.startCall(false); }
    static void onPeerMenuClick(ChatActivity a, View v) { a.peerMenu(); }

    private void pickChatTimer() {
        // AlertDialog shows no list beside a message, so the note stands below the list.
        TextView note = new TextView(this);
        note.setText("Applies only to messages sent from now on. Older messages keep their own rules.");
        // 24 dp in pixels, for example 48 px on a density of 2.0.
        int p = (int) (24 * getResources().getDisplayMetrics().density);
        note.setPadding(p, 0, p, p);
        new MaterialAlertDialogBuilder(this)
            .setTitle("Chat timer")
            .setView(note)
            .setItems(CHAT_LABELS, this::onChatTimerPicked)
            .show();
    }

    /**
     * The tapped row index picks the seconds from CHAT_VALUES; the chip only changes once the
     * server accepts the value.
     */
    private void onChatTimerPicked(DialogInterface d, int i) { setChatTimer(CHAT_VALUES[i]); }
    static void onChatTimerPicked(ChatActivity a, DialogInterface d, int i) { a.onChatTimerPicked(d, i); }

    private void pickNextTimer() {
        new MaterialAlertDialogBuilder(this)
            .setTitle("Next message only")
            .setItems(NEXT_LABELS, this::onNextTimerPicked)
            .show();
    }

    private void onNextTimerPicked(DialogInterface d, int i) {
        // Stored locally only; it travels with the next message and is not saved to the server.
        nextTtl = NEXT_VALUES[i];
        updateChips();
    }
    static void onNextTimerPicked(ChatActivity a, DialogInterface d, int i) { a.onNextTimerPicked(d, i); }

    private void updateChips() {
        chatTimerBtn.setText("Timer: " + label(chatTtl));
        nextTimerBtn.setText(nextTtl < 0
            ? "Next message: chat default"
            : "Next message: " + label(nextTtl));
    }

    /**
     * Shortens seconds to the largest whole unit, truncating: 90 gives "1m", 7200 gives "2h",
     * 604800 gives "1w", and 0 or a negative value gives "off".
     */
    public static String label(int seconds) {
        if (seconds <= 0) return "off";
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        if (seconds < 86400) return (seconds / 3600) + "h";
        if (seconds < 604800) return (seconds / 86400) + "d";
        return (seconds / 604800) + "w";
    }

    private void loadTimer() {
        Async.run(this::fetchTimer, this::onTimerLoaded);
    }

    private JSONObject fetchTimer() throws Exception { return Api.getTimer(token, peer); }
    static JSONObject fetchTimer(ChatActivity a) throws Exception { return a.fetchTimer(); }

    private void onTimerLoaded(JSONObject res, Exception err) {
        // A failed load leaves chatTtl as it was; a response without ttlSeconds reads as 0.
        if (err == null && res != null) chatTtl = res.optInt("ttlSeconds", 0);
        updateChips();
    }
    static void onTimerLoaded(ChatActivity a, JSONObject res, Exception err) { a.onTimerLoaded(res, err); }

    private void setChatTimer(int seconds) {
        // The chosen value is captured by both lambdas so the callback can store it once the
        // server confirms.
        Async.run(() -> requestChatTimer(seconds), (res, err) -> onChatTimerSaved(seconds, res, err));
    }

    private JSONObject requestChatTimer(int seconds) throws Exception { return Api.setTimer(token, peer, seconds); }
    static JSONObject requestChatTimer(ChatActivity a, int seconds) throws Exception { return a.requestChatTimer(seconds); }

    private void onChatTimerSaved(int seconds, JSONObject res, Exception err) {
        if (err != null) {
            Toast.makeText(this, Async.message(err), Toast.LENGTH_LONG).show();
            return;
        }
        chatTtl = seconds;
        updateChips();
    }
    static void onChatTimerSaved(ChatActivity a, int seconds, JSONObject res, Exception err) { a.onChatTimerSaved(seconds, res, err); }

    private void loadPeer() {
        Async.run(this::fetchPeerKey, this::onPeerKeyLoaded);
    }

    /**
     * Fetches the peer's armored public key and extracts its encryption key; any failure reaches
     * onPeerKeyLoaded as an error.
     */
    private PGPPublicKey fetchPeerKey() throws Exception { return Pgp.encryptionKeyFrom(Api.publicKey(token, peer).getString("publicKey")); }
    static PGPPublicKey fetchPeerKey(ChatActivity a) throws Exception { return a.fetchPeerKey(); }

    private void onPeerKeyLoaded(PGPPublicKey key, Exception err) {
        if (err != null) {
            Toast.makeText(this, Async.message(err), Toast.LENGTH_LONG).show();
            // Without a peer key the chat cannot send, so typing is disabled and sendBtn stays
            // off.
            input.setEnabled(false);
            return;
        }
        peerKey = key;
        sendBtn.setEnabled(true);
    }
    static void onPeerKeyLoaded(ChatActivity a, PGPPublicKey key, Exception err) { a.onPeerKeyLoaded(key, err); }

    private void loadBlockState() {
        Async.run(this::fetchBlockState, this::onBlockStateLoaded);
    }

    private JSONObject fetchBlockState() throws Exception { return Api.getBlocks(token); }
    static JSONObject fetchBlockState(ChatActivity a) throws Exception { return a.fetchBlockState(); }

    private void onBlockStateLoaded(JSONObject res, Exception err) {
        // On error the previous block state and header are kept.
        if (err != null || res == null) return;
        JSONArray blocked = res.optJSONArray("blocked");
        // Reset first so a peer missing from the list reads as unblocked; a duplicate entry just
        // sets the flag again.
        blockedPeer = false;
        if (blocked != null) {
            for (int i = 0; i < blocked.length(); i++) {
                if (peer.equals(blocked.optString(i))) blockedPeer = true;
            }
        }
        ((TextView) findViewById(R.id.headerTitle)).setText(
            "@" + peer + (blockedPeer ? "  (blocked)" : ""));
    }
    static void onBlockStateLoaded(ChatActivity a, JSONObject res, Exception err) { a.onBlockStateLoaded(res, err); }

    private void peerMenu() {
        // This local array of menu rows hides the items field inside this method; row 1 toggles
        // between block and unblock from the current state.
        String[] items = {"Video call", blockedPeer ? "Unblock @" + peer : "Block @" + peer, "Keys"};
        new MaterialAlertDialogBuilder(this)
            .setTitle("@" + peer)
            .setItems(items, this::onPeerMenuChoice)
            .show();
    }

    private void onPeerMenuChoice(DialogInterface d, int which) {
        // Row 0 starts a video call, row 1 flips the block state, and any other row opens the keys
        // screen.
        if (which == 0) startCall(true);
        else if (which == 1) setBlocked(!blockedPeer);
        else startActivity(new Intent(this, KeysActivity.class).putExtra("user", peer));
    }
    static void onPeerMenuChoice(ChatActivity a, DialogInterface d, int which) { a.onPeerMenuChoice(d, which); }

    private void setBlocked(boolean block) {
        Async.run(() -> sendFlagUpdate(block),
            (body, err) -> onFlagUpdated(block, body, err));
    }

    private JSONObject sendFlagUpdate(boolean block) throws Exception { return block ? Api.block(token, peer) : Api.unblock(token, peer); }
    static JSONObject sendFlagUpdate(ChatActivity a, boolean block) throws Exception { return a.sendFlagUpdate(block); }

    private void onFlagUpdated(boolean block, JSONObject body, Exception err) {
        if (err != null) {
            Toast.makeText(this, Async.message(err), Toast.LENGTH_LONG).show();
            return;
        }
        // Local state and header change only after the server call succeeds.
        blockedPeer = block;
        ((TextView) findViewById(R.id.headerTitle)).setText(
            "@" + peer + (block ? "  (blocked)" : ""));
        Toast.makeText(this, block
            ? "Blocked. They cannot message or call you."
            : "Unblocked", Toast.LENGTH_SHORT).show();
    }
    static void onFlagUpdated(ChatActivity a, boolean block, JSONObject body, Exception err) { a.onFlagUpdated(block, body, err); }

    private void startCall(boolean video) {
        // Calls to a blocked peer are refused here before CallActivity starts.
        if (blockedPeer) {
            Toast.makeText(this, "Unblock @" + peer + " to call", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, CallActivity.class)
            .putExtra("peer", peer)
            .putExtra("outgoing", true)
            .putExtra("video", video));
    }

    private void scrollToLatest() {
        list.scrollToPosition(items.size() - 1);
    }
    static void scrollToLatest(ChatActivity a) { a.scrollToLatest(); }

    private void send() {
        String text = input.getText().toString().trim();
        // Blank input after trimming, or a key not yet loaded, makes the tap do nothing.
        if (text.isEmpty() || peerKey == null) return;
        sendBtn.setEnabled(false);
        // A null ttl sends no per-message override, leaving the chat timer in charge; 0 or more is
        // sent as is.
        Integer ttl = nextTtl >= 0 ? nextTtl : null;

        Async.run(() -> {
            // Encrypting to selfKey as well as peerKey lets this device decrypt its own sent
            // messages when they come back in the poll.
            String armored = Pgp.encrypt(text, Arrays.asList(peerKey, selfKey));
            Api.send(token, peer, armored, ttl, identity.fingerprint());
            return true;
        }, this::onSendDone);
    }

    private void onSendDone(Boolean ok, Exception err) {
        // Re-enabled on both paths so a failed send can be retried; the typed text is kept on
        // failure.
        sendBtn.setEnabled(true);
        if (err != null) {
            Toast.makeText(this, Async.message(err), Toast.LENGTH_LONG).show();
            return;
        }
        input.setText("");
        // The next-message override is spent on this one send.
        nextTtl = -1;
        updateChips();
        // Polls straight away so the new message appears without waiting for the next tick; it is
        // skipped if a poll is already running.
        poll();
    }
    static void onSendDone(ChatActivity a, Boolean ok, Exception err) { a.onSendDone(ok, err); }

    private void poll() {
        // Skipped while a fetch is in flight or the chat is hidden; only onPolled clears the flag.
        if (polling || !visible) return;
        polling = true;
        Async.run(this::loadMessages, this::onPolled);
    }

    private List<Msg> loadMessages() throws Exception {
        JSONObject res = Api.messages(token, peer);
        JSONArray arr = res.optJSONArray("messages");
        List<Msg> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m == null) continue;
                String id = m.optString("id");
                String body = m.optString("body");
                // Including the body hash means an edited message, which keeps its id but gets a
                // new body, misses the cache and is decrypted again.
                String key = id + "|" + body.hashCode();
                String text = cache.get(key);
                if (text == null) {
                    try {
                        text = Pgp.decrypt(body, identity);
                    } catch (Exception e) {
                        // A body that fails to decrypt becomes a placeholder, and the placeholder
                        // is cached, so the same body is not retried until the cache is cleared.
                        text = "Could not decrypt this message";
                    }
                    cache.put(key, text);
                }
                // Any non-null expiresAt marks the message as disappearing; the time itself is not
                // used here.
                boolean disappearing = m.has("expiresAt") && !m.isNull("expiresAt");
                // Missing mine or edited fields read as false.
                out.add(new Msg(id, m.optBoolean("mine"), text, disappearing, m.optBoolean("edited")));
            }
        }
        return out;
    }
    static List<Msg> loadMessages(ChatActivity a) throws Exception { return a.loadMessages(); }

    private void onPolled(List<Msg> list, Exception err) {
        // Cleared before the checks so a failed or late poll never blocks later ones.
        polling = false;
        if (err != null || !visible) return;
        // Each poll replaces the whole list with the server's copy, so messages the server no
        // longer returns, such as unsent ones, drop out.
        items.clear();
        items.addAll(list);
        adapter.notifyDataSetChanged();
        if (!items.isEmpty()) this.list.scrollToPosition(items.size() - 1);
    }
    static void onPolled(ChatActivity a, List<Msg> list, Exception err) { a.onPolled(list, err); }

    private void onMyMessageLongPress(Msg m) {
        new MaterialAlertDialogBuilder(this)
            .setTitle("Your message")
            .setItems(new String[]{"Edit", "Unsend", "Cancel"}, (d, which) -> onMessageMenuChoice(m, d, which))
            .show();
    }
    static void onMessageLongPress(ChatActivity a, Msg m) { a.onMyMessageLongPress(m); }

    private void onMessageMenuChoice(Msg m, DialogInterface d, int which) {
        // Row 2, Cancel, matches neither branch and only closes the menu.
        if (which == 0) showEditDialog(m);
        else if (which == 1) confirmUnsend(m);
    }
    static void onMessageMenuChoice(ChatActivity a, Msg m, DialogInterface d, int which) { a.onMessageMenuChoice(m, d, which); }

    private void confirmUnsend(Msg m) {
        new MaterialAlertDialogBuilder(this)
            .setTitle("Unsend message?")
            .setMessage("It will be removed from the server for both of you.")
            .setPositiveButton("Unsend", (d, w) -> unsend(m))
            .setNegativeButton("Cancel", null)
            .show();
    }
    static void onUnsendConfirmed(ChatActivity a, Msg m, DialogInterface d, int w) { a.unsend(m); }

    private void unsend(Msg m) {
        Async.run(() -> requestUnsend(m), this::onUnsendDone);
    }

    private JSONObject requestUnsend(Msg m) throws Exception { return Api.unsend(token, m.id); }
    static JSONObject requestUnsend(ChatActivity a, Msg m) throws Exception { return a.requestUnsend(m); }

    private void onUnsendDone(JSONObject r, Exception err) {
        if (err != null) {
            Toast.makeText(this, Async.message(err), Toast.LENGTH_LONG).show();
            return;
        }
        // Polls so the removed message drops out of the list.
        poll();
    }
    static void onUnsendDone(ChatActivity a, JSONObject r, Exception err) { a.onUnsendDone(r, err); }

    private void showEditDialog(Msg msg) {
        EditText field = new EditText(this);
        field.setText(msg.text);
        // Places the cursor after the existing text.
        field.setSelection(field.getText().length());
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        field.setPadding(p, p, p, p);
        new MaterialAlertDialogBuilder(this)
            .setTitle("Edit message")
            .setView(field)
            .setPositiveButton("Save", (d, w) -> onEditDialogSave(field, msg, d, w))
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void onEditDialogSave(EditText field, Msg msg, DialogInterface d, int w) {
        String text = field.getText().toString().trim();
        // As with send, blank text or a missing key aborts, and the dialog still closes.
        if (text.isEmpty() || peerKey == null) return;
        Async.run(() -> {
            // Encrypted to both keys as in send so the edited text stays readable on this device.
            String armored = Pgp.encrypt(text, Arrays.asList(peerKey, selfKey));
            Api.editMessage(token, msg.id, armored);
            return true;
        }, this::onEditSaved);
    }
    static void onEditDialogSave(ChatActivity a, EditText field, Msg msg, DialogInterface d, int w) { a.onEditDialogSave(field, msg, d, w); }

    private void onEditSaved(Boolean ok, Exception err) {
        if (err != null) {
            Toast.makeText(this, Async.message(err), Toast.LENGTH_LONG).show();
            return;
        }
        // Polls so the new body, and with it a new cache key, shows up.
        poll();
    }
    static void onEditSaved(ChatActivity a, Boolean ok, Exception err) { a.onEditSaved(ok, err); }
}
