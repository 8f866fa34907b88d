/*
 * Robolectric tests for the inbox, user search, key mismatch, chatting, disappearing-message
 * timers, edit and unsend, and blocking, run against the relay. Messages from the peer are built
 * with wire and sent through Api, and the app's screen is read by walking the view tree: screen
 * joins every TextView's text with newlines, and view finds one by exact text. polled and
 * Env.later move time so that the delayed refresh work in these screens runs.
 */
package org.velvevex.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @After public void reset() {
        Signal.disconnect();
        Session.lock();
    }

    @Test public void inbox() throws Exception {
        String me = Env.name("in"), peer = Env.name("ip"), pt = Env.user(peer, 1);
        String t = Env.signIn(me, 0);
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // An empty account shows the empty-inbox text before any message arrives.
        Env.until(() -> screen(h).contains("No conversations yet."));
        Api.send(pt, me, wire("hi there", 0, 1), null, null);
        // Moving time 5 seconds lets the inbox refresh pick up the new message.
        Env.later(5000);
        Env.until(() -> screen(h).contains("@" + peer + "\nhi there\n"));
        // The preview line is followed by an HH:mm time line.
        assertTrue(screen(h).matches("(?s).*hi there\n\\d\\d:\\d\\d\n.*"));
        Api.send(t, peer, wire("bye", 0, 1), null, null);
        Env.later(5000);
        // The user's own last message is prefixed with "You: ".
        Env.until(() -> screen(h).contains("You: bye"));
        h.findViewById(R.id.lockBtn).performClick();
        Env.later(5000);
        // After locking, previews can no longer be decrypted and show an unlock prompt instead.
        Env.until(() -> screen(h).contains("You: Unlock Sigil to read"));
    }

    @Test public void search() throws Exception {
        Env.signIn(Env.name("se"), 0);
        String withKey = Env.name("findme");
        Env.user(withKey, 1);
        // A second "findme" user with no uploaded key, shown as "No key yet".
        Api.register(Env.name("findme"), "password1");
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EditText box = h.findViewById(R.id.search);
        Env.until(() -> screen(h).contains("No conversations yet."));
        box.setText("f");
        Env.later(300);
        // A one-letter query must not search; the real-time sleep lets any request that did go out
        // return before the check.
        Thread.sleep(500);
        Env.until(() -> !screen(h).contains("@" + withKey) && screen(h).contains("No conversations yet."));
        // Mixed case and a trailing space still find the user.
        box.setText("FindMe ");
        Env.later(300);
        Env.until(() -> screen(h).contains("@" + withKey + "\nEncryption key ready\n"));
        assertTrue(screen(h).contains("No key yet"));
        box.setText("zzq");
        Env.later(300);
        Env.until(() -> screen(h).contains("No users found"));
        // Going back to one letter shows the inbox again.
        box.setText("z");
        Env.later(300);
        Env.until(() -> screen(h).contains("No conversations yet."));
        box.setText("findme");
        Env.later(300);
        Env.until(() -> view(h, "@" + withKey) != null);
        // Drains earlier started activities so the next one comes from the click below.
        while (shadowOf(h).getNextStartedActivity() != null) { }
        ((View) view(h, "@" + withKey).getParent().getParent()).performClick();
        Intent chat = shadowOf(h).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(withKey, chat.getStringExtra("user"));
    }

    @Test public void keyMismatch() throws Exception {
        String me = Env.name("km"), t = Env.signIn(me, 0);
        // The relay holds key 1 while the device holds key 0, so Home shows a mismatch dialog, and
        // confirming uploads the device's key.
        Api.uploadKey(t, Env.key(1).publicArmor(), Env.key(1).fingerprint());
        Robolectric.buildActivity(HomeActivity.class).setup();
        Env.until(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        Env.until(() -> "Key updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Env.key(0).fingerprint(), Api.publicKey(t, me).getString("fingerprint"));
    }

    @Test public void chat() throws Exception {
        String me = Env.name("ch"), peer = Env.name("cp"), pt = Env.user(peer, 1), bare = Env.name("cn");
        Env.signIn(me, 0);
        Api.register(bare, "password1");
        ChatActivity a = open(peer);
        View send = a.findViewById(R.id.send);
        Env.until(send::isEnabled);
        ((EditText) a.findViewById(R.id.input)).setText(" hello ");
        send.performClick();
        polled(() -> view(a, "hello") != null);
        // Own messages align to END, the peer's to START.
        assertEquals(Gravity.END, ((LinearLayout.LayoutParams) view(a, "hello").getLayoutParams()).gravity);
        JSONObject m = messages(pt, me).getJSONObject(0);
        assertEquals("hello", Pgp.decrypt(m.getString("body"), Env.key(1)));
        // Read with the peer's token, the message is not marked mine.
        assertFalse(m.getBoolean("mine"));
        Api.send(pt, me, wire("hi back", 0, 1), null, null);
        // Encrypted only to key 1, so me cannot read it.
        Api.send(pt, me, wire("not yours", 1), null, null);
        polled(() -> view(a, "Could not decrypt this message") != null);
        assertEquals(Gravity.START, ((LinearLayout.LayoutParams) view(a, "hi back").getLayoutParams()).gravity);
        ChatActivity b = open(bare);
        // A user without a public key gets a toast, and input and send stay disabled.
        Env.until(() -> ("@" + bare + " has no public key yet").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.findViewById(R.id.input).isEnabled());
        assertFalse(b.findViewById(R.id.send).isEnabled());
    }

    @Test public void timers() throws Exception {
        String me = Env.name("ti"), peer = Env.name("tp"), pt = Env.user(peer, 1);
        Env.signIn(me, 0);
        // The peer sets the chat timer to one day, which the chip shows.
        Api.setTimer(pt, me, 86400);
        ChatActivity a = open(peer);
        TextView chip = a.findViewById(R.id.chatTimer), next = a.findViewById(R.id.nextTimer);
        Env.until(() -> chip.getText().toString().equals("Timer: 1d"));
        chip.performClick();
        Env.until(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Applies only to messages sent from now on. Older messages keep their own rules.", new StringBuilder()).isShown());
        // Item 3 sets the chat timer to one hour on the relay.
        pick(3);
        Env.until(() -> chip.getText().toString().equals("Timer: 1h"));
        assertEquals(3600, Api.getTimer(pt, me).getInt("ttlSeconds"));
        next.performClick();
        // Item 2 sets a 10-second timer for the next message only; after a send the label returns
        // to the chat default.
        pick(2);
        assertEquals("Next message: 10s", next.getText().toString());
        EditText input = a.findViewById(R.id.input);
        Env.until(a.findViewById(R.id.send)::isEnabled);
        input.setText("brief");
        a.findViewById(R.id.send).performClick();
        Env.until(() -> input.getText().length() == 0);
        assertEquals("Next message: chat default", next.getText().toString());
        input.setText("stays");
        a.findViewById(R.id.send).performClick();
        polled(() -> screen(a).contains("brief\ndisappears\nstays\ndisappears\n"));
        JSONArray ms = messages(pt, me);
        assertEquals(10, ttl(ms.getJSONObject(0)));
        assertEquals(3600, ttl(ms.getJSONObject(1)));
        // Sleeps until the first message has expired plus 100 ms, after which it leaves the screen
        // and the relay.
        Thread.sleep(Math.max(0, Instant.parse(ms.getJSONObject(0).getString("expiresAt")).toEpochMilli() - System.currentTimeMillis() + 100));
        polled(() -> view(a, "brief") == null);
        assertEquals(1, messages(pt, me).length());
    }

    @Test public void editUnsend() throws Exception {
        String me = Env.name("ed"), peer = Env.name("ep"), pt = Env.user(peer, 1);
        String t = Env.signIn(me, 0);
        Api.send(t, peer, wire("draft", 0, 1), null, null);
        Api.send(pt, me, wire("theirs", 0, 1), null, null);
        ChatActivity a = open(peer);
        Env.until(() -> view(a, "theirs") != null);
        // Long-pressing one's own message opens a menu; item 0 edits and item 1 unsends after
        // confirmation.
        assertTrue(view(a, "draft").performLongClick());
        pick(0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(edit.getWindow().getDecorView(), "draft", new StringBuilder())).setText("final");
        edit.getButton(BUTTON_POSITIVE).performClick();
        polled(() -> screen(a).contains("final\nedited\n"));
        assertEquals("final", Pgp.decrypt(messages(pt, me).getJSONObject(0).getString("body"), Env.key(1)));
        assertTrue(view(a, "final").performLongClick());
        pick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        polled(() -> view(a, "final") == null);
        assertEquals(1, messages(pt, me).length());
        Object last = ShadowDialog.getLatestDialog();
        // Long-pressing the peer's message is not handled and opens no dialog.
        assertFalse(view(a, "theirs").performLongClick());
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test public void block() throws Exception {
        String me = Env.name("bl"), peer = Env.name("bp"), pt = Env.user(peer, 1);
        String t = Env.signIn(me, 0);
        ChatActivity a = open(peer);
        TextView title = a.findViewById(R.id.headerTitle);
        Env.until(() -> a.findViewById(R.id.send).isEnabled());
        title.performClick();
        // Item 1 of the header menu toggles blocking, shown in the title.
        pick(1);
        Env.until(() -> title.getText().toString().equals("@" + peer + "  (blocked)"));
        try {
            Api.send(pt, me, wire("hey", 0), null, null);
            fail();
        } catch (Exception e) {
            // While blocked, the relay refuses the peer's send with this message.
            assertEquals("@" + me + " is not accepting your messages", e.getMessage());
        }
        a.findViewById(R.id.callBtn).performClick();
        assertEquals("Unblock @" + peer + " to call", ShadowToast.getTextOfLatestToast());
        // Calling a blocked user only shows a toast and starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        title.performClick();
        pick(1);
        Env.until(() -> title.getText().toString().equals("@" + peer));
        Api.send(pt, me, wire("hey", 0), null, null);
        // Blocking again through Api, then unblocking from SettingsActivity, empties the relay's
        // block list.
        Api.block(t, peer);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Env.until(() -> view(s, "Unblock @" + peer) != null);
        view(s, "Unblock @" + peer).performClick();
        Env.until(() -> view(s, "Unblock @" + peer) == null);
        assertEquals("No blocked users", ((TextView) s.findViewById(R.id.blockedEmpty)).getText().toString());
        assertEquals(0, Api.getBlocks(t).getJSONArray("blocked").length());
    }

    private static ChatActivity open(String peer) {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(Env.ctx(), ChatActivity.class).putExtra("user", peer)).setup().get();
    }

    /**
     * Each check first moves time 3 seconds so delayed reloads can run.
     */
    static void polled(BooleanSupplier c) throws Exception {
        Env.until(() -> {
            Env.later(3000);
            return c.getAsBoolean();
        });
    }

    /** Taps a choice that the dialog's window shows. */
    private static void pick(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Running the looper lays out the list, so the item is a shown child before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(item) != null && list.getChildAt(item).isShown());
        list.performItemClick(list.getChildAt(item), item, item);
    }

    /**
     * Encrypts text to the listed Env keys; with no keys the recipient list is empty.
     */
    static String wire(String text, int... keys) throws Exception {
        List<PGPPublicKey> to = new ArrayList<>();
        for (int k : keys) to.add(Env.key(k).selfEncryptionKey());
        return Pgp.encrypt(text, to);
    }

    private static JSONArray messages(String token, String peer) throws Exception {
        return Api.messages(token, peer).getJSONArray("messages");
    }

    /**
     * Seconds between createdAt and expiresAt, the timer the relay applied.
     */
    private static long ttl(JSONObject m) throws Exception {
        return Duration.between(Instant.parse(m.getString("createdAt")), Instant.parse(m.getString("expiresAt"))).getSeconds();
    }

    /**
     * Every TextView's text in depth-first order, each followed by a newline, so checks read like
     * "final\nedited\n".
     */
    static String screen(Activity a) {
        StringBuilder b = new StringBuilder();
        find(a.getWindow().getDecorView(), null, b);
        return b.toString();
    }

    static TextView view(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text, new StringBuilder());
    }

    /**
     * Appends each text it passes and stops at the first exact match; with text null nothing
     * matches, so b collects the whole tree.
     */
    private static TextView find(View v, String text, StringBuilder b) {
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
            if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text, b);
            if (t != null) return t;
        }
        return null;
    }
}
