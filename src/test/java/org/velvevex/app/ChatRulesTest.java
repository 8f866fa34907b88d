/*
 * Tests for smaller rules in chat and inbox: timer labels, re-decrypting an edited message, inbox
 * time formatting, and keeping typed search results when older work finishes. Pure functions are
 * called directly or through reflection; the rest run activities against the relay the way
 * ChatTest does, reusing its wire, view, screen and polled helpers. reset drops signalling and
 * locks the session after each test.
 */
package org.velvevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    @After public void reset() {
        Signal.disconnect();
        Session.lock();
    }

    @Test public void labelUnits() {
        // Pairs seconds with labels: zero or less is "off", under 60 is seconds, and larger values
        // round down to the biggest unit, so 90 gives "1m", 86399 "23h" and 604800 "1w".
        int[] s = {-5, 0, 1, 59, 60, 90, 3599, 3600, 5400, 86399, 86400, 604799, 604800, 1209600};
        String[] l = {"off", "off", "1s", "59s", "1m", "1m", "59m", "1h", "1h", "23h", "1d", "6d", "1w", "2w"};
        for (int i = 0; i < s.length; i++) assertEquals(l[i], ChatActivity.label(s[i]));
    }

    @Test public void decryptCacheFollowsBody() throws Exception {
        String me = Env.name("dc"), peer = Env.name("dp"), pt = Env.user(peer, 1);
        Env.signIn(me, 0);
        // This message is encrypted only to key 1, so me, holding key 0, sees the decrypt failure.
        String id = Api.send(pt, me, ChatTest.wire("hidden", 1), null, null).getString("id");
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class,
                new Intent(Env.ctx(), ChatActivity.class).putExtra("user", peer)).setup().get();
        Env.until(() -> ChatTest.view(a, "Could not decrypt this message") != null);
        String wire = ChatTest.wire("readable", 0, 1);
        // After the body is edited to one readable by both keys, the screen must show the new text
        // rather than the earlier failure, with a matching fresh message beside it.
        Api.editMessage(pt, id, wire);
        Api.send(pt, me, wire, null, null);
        ChatTest.polled(() -> ChatTest.screen(a).contains("readable\nedited\nreadable\n\n"));
    }

    @Test public void inboxTime() throws Exception {
        Method f = HomeActivity.class.getDeclaredMethod("formatTime", String.class);
        f.setAccessible(true);
        // An instant built at 16:07 local time must print as "16:07".
        String at = ZonedDateTime.of(2024, 5, 1, 16, 7, 0, 0, ZoneId.systemDefault()).toInstant().toString();
        assertEquals("16:07", f.invoke(null, at));
        // Null, empty or non-ISO input gives an empty string instead of throwing.
        for (String bad : new String[] {null, "", "2024-05-01 16:07"}) assertEquals("", f.invoke(null, bad));
    }

    @Test public void typedResultsStay() throws Exception {
        String me = Env.name("gu"), peer = Env.name("gp"), pt = Env.user(peer, 1), found = Env.name("guardx");
        Env.signIn(me, 0);
        Env.user(found, 1);
        Api.send(pt, me, ChatTest.wire("hi", 0), null, null);
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EditText box = h.findViewById(R.id.search);
        Env.until(() -> ChatTest.screen(h).contains("@" + peer));
        box.setText("guardx");
        // 300 ms lets the search box's delay pass so the query runs.
        Env.later(300);
        Env.until(() -> ChatTest.view(h, "@" + found) != null);
        // Clearing the box starts the inbox view again, and retyping races that work.
        box.setText("");
        Env.later(300);
        box.setText("guardx");
        // Whatever arrives next must leave search results on screen, not the inbox row for peer.
        arrive();
        assertNull(ChatTest.view(h, "@" + peer));
        // A different query, then the first one again: the newer results for "guardx" must remain.
        box.setText("guardxz");
        Env.later(300);
        box.setText("guardx");
        arrive();
        assertNotNull(ChatTest.view(h, "@" + found));
    }

    /**
     * Sleeps in 10 ms steps, at most 500 times, until the main looper has a task, then runs what
     * is queued.
     */
    private static void arrive() throws Exception {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
