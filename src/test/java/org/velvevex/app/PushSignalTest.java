/*
 * Covers the push service, the incoming-call notification and its Decline action, the Signal
 * socket's reconnect timing and the call notification channel. Before each test this phone signs
 * in as a new user with key 0. A peer with key 1 holds its own socket, whose incoming messages
 * collect in got. Teardown cancels that socket and resets the static Signal and Session state.
 */
package org.velvevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushSignalTest {
    /**
     * Copy-on-write because the peer socket's callbacks add from OkHttp threads while the test
     * thread reads.
     */
    private final List<JSONObject> got = new CopyOnWriteArrayList<>();
    private final NotificationManager nm = Env.ctx().getSystemService(NotificationManager.class);
    private WebSocket ws;
    private String me, peer, token;

    @Before public void up() throws Exception {
        Signal.disconnect();
        me = Env.name("me");
        token = Env.signIn(me, 0);
        peer = Env.name("peer");
        ws = CallTest.socket(Env.user(peer, 1), got);
    }

    @After public void down() {
        ws.cancel();
        Signal.disconnect();
        Signal.setListener(null);
        Session.lock();
    }

    /**
     * Takes alternating key and value arguments, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage msg(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sigil@fcm.googleapis.com");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    /**
     * Returns the first posted notification with that title, or null.
     */
    private Notification titled(String title) {
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    @Test public void push() throws Exception {
        SigilMessagingService s = Robolectric.setupService(SigilMessagingService.class);
        s.onMessageReceived(msg("type", "test"));
        assertEquals("Firebase push works", titled("Sigil push test").extras.getString(Notification.EXTRA_TEXT));
        s.onMessageReceived(msg("type", "call", "from", peer));
        // A call push with no caller in its data adds nothing beside the test notification.
        assertEquals(1, shadowOf(nm).size());
        // FCM keeps "from" out of getData(), so the call notification is posted as the service would post it
        Notifier.showIncomingCall(s, peer, "c9", true);
        Notification n = titled("Incoming video call");
        assertNotNull(n.fullScreenIntent);
        assertEquals("Decline", n.actions[0].title);
        assertEquals("Answer", n.actions[1].title);

        // Decline opens CallActivity, which shows its status at once and sends hangup for c9 to
        // the peer once 1500 ms pass. It then finishes and clears the notification 1200 ms later.
        CallActivity a = CallTest.start(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertEquals("Declining...", CallTest.status(a));
        Env.later(1_500);
        assertEquals("c9", CallTest.take(got, "hangup").getString("callId"));
        Env.later(1_200);
        assertTrue(a.isFinishing());
        assertNull(titled("Incoming video call"));

        s.onNewToken("fcm1");
        // The new FCM token must reach the relay for this user.
        Env.until(() -> "fcm1".equals(Env.RELAY.pushToken(me)));
    }

    @Test public void signal() throws Exception {
        JSONObject hi = new JSONObject().put("type", "call").put("kind", "hangup").put("to", peer).put("callId", "s1");
        Signal.connect(token);
        // send returns false until the socket is up, so polling it waits for the connection.
        Env.until(() -> Signal.send(hi));
        assertEquals(me, CallTest.take(got, "hangup").getString("from"));

        // After the relay drops sockets the client reconnects 3000 ms later: at 2999 ms send still
        // fails and one more millisecond brings it back. The real sleeps give the network threads
        // time to act.
        Env.RELAY.dropSockets();
        Env.until(() -> !Signal.send(hi));
        Thread.sleep(300);
        Env.later(2_999);
        Thread.sleep(500);
        assertFalse(Signal.send(hi));
        Env.later(1);
        Env.until(() -> Signal.send(hi));

        Env.RELAY.dropSockets();
        Env.until(() -> !Signal.send(hi));
        // disconnect cancels the pending reconnect, so passing the delay leaves the socket down.
        Signal.disconnect();
        Env.later(3_000);
        Thread.sleep(1_000);
        assertFalse(Signal.send(hi));

        Signal.connect("not-a-token");
        long t = System.currentTimeMillis();
        // With a token the relay refuses, sendWithRetry gives up after between 6 and 8 seconds of
        // real time.
        assertFalse(Signal.sendWithRetry(hi));
        t = System.currentTimeMillis() - t;
        assertTrue(t >= 6_000 && t < 8_000);
    }

    @Test public void callChannel() {
        Context c = Env.ctx();
        // Channel ids are "calls_", then the absolute hash of the ringtone URI string, then "v"
        // with vibration or "q" without. Changing either setting replaces the channel, so one
        // remains.
        String id = "calls_" + Math.abs(Notifier.ringtone(c).toString().hashCode());
        Notifier.ensureChannel(c);
        assertTrue(nm.getNotificationChannel(id + "v").shouldVibrate());
        Settings.setVibrate(c, false);
        Notifier.ensureChannel(c);
        assertNull(nm.getNotificationChannel(id + "v"));
        assertFalse(nm.getNotificationChannel(id + "q").shouldVibrate());
        Settings.setRingtone(c, "content://media/internal/audio/media/5");
        Notifier.ensureChannel(c);
        Uri tone = Uri.parse("content://media/internal/audio/media/5");
        assertEquals(tone, nm.getNotificationChannel("calls_" + Math.abs(tone.toString().hashCode()) + "q").getSound());
        assertEquals(1, nm.getNotificationChannels().size());
    }
}
