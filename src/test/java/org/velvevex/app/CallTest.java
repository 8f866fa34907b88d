/*
 * Robolectric tests for calls: the test acts as the peer over its own WebSocket to the relay,
 * while the app side runs CallActivity with real WebRTC peer connections. Bodies the peer sends
 * are encrypted to key 0 (me), and those the app sends are read with key 1 (peer). up signs in me,
 * registers peer, opens the peer socket that collects every incoming message into got, and grants
 * media and notification permissions. down closes the socket, signalling and session and restores
 * the relay's TURN URL. socket, take, status, start, app and field are static so other test
 * classes reuse them.
 */
package org.velvevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final String RELAY = Env.RELAY.url();
    /**
     * A copy-on-write list because the socket thread adds while take iterates and removes on the
     * test thread, which this list allows without ConcurrentModificationException.
     */
    private final List<JSONObject> got = new CopyOnWriteArrayList<>();
    private WebSocket ws;
    private String me, peer;

    @Before public void up() throws Exception {
        Signal.disconnect();
        me = Env.name("me");
        Env.signIn(me, 0);
        peer = Env.name("peer");
        ws = socket(Env.user(peer, 1), got);
        app().grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void down() {
        ws.cancel();
        Signal.disconnect();
        Signal.setListener(null);
        Session.lock();
        // Clears the static active flag so the next test does not start with a call still marked
        // active.
        CallActivity.active = false;
        // outgoingCallEnds clears the TURN URL; this puts it back.
        Env.RELAY.setTurnUrl("turn:127.0.0.1:3478?transport=udp");
    }

    /**
     * Authenticates with the token once the socket opens, then waits until the relay answers
     * "ready", consuming that message.
     */
    static WebSocket socket(String token, List<JSONObject> got) throws Exception {
        WebSocket w = new OkHttpClient().newWebSocket(new Request.Builder().url(RELAY + "/ws").build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response r) { w.send("{\"type\":\"auth\",\"token\":\"" + token + "\"}"); }
            @Override public void onMessage(WebSocket w, String s) {
                try { got.add(new JSONObject(s)); } catch (Exception e) { throw new IllegalStateException(e); }
            }
        });
        take(got, "ready");
        return w;
    }

    // the first message of this kind (or type) the peer got
    static JSONObject take(List<JSONObject> got, String kind) throws Exception {
        JSONObject[] m = new JSONObject[1];
        Env.until(() -> {
            // Matches kind, or type when there is no kind: {"type":"ready"} matches "ready". The
            // match is removed so a later take finds later messages.
            for (JSONObject o : got) if (kind.equals(o.optString("kind", o.optString("type")))) { got.remove(o); m[0] = o; return true; }
            return false;
        });
        return m[0];
    }

    static String status(Activity a) { return ((TextView) a.findViewById(R.id.status)).getText().toString(); }

    static CallActivity start(Intent i) { return Robolectric.buildActivity(CallActivity.class, i).setup().get(); }

    private JSONObject take(String kind) throws Exception { return take(got, kind); }

    private static String enc(String text) throws Exception { return Pgp.encrypt(text, List.of(Env.key(0).selfEncryptionKey())); }

    /**
     * Decrypts the body with the peer's key and returns the sdp field of the JSON inside.
     */
    private static String sdp(JSONObject signal) throws Exception { return new JSONObject(Pgp.decrypt(signal.getString("body"), Env.key(1))).getString("sdp"); }

    /**
     * Sends a call message of the given kind to me, the app's user.
     */
    private void send(String kind, String id, String body) throws Exception {
        ws.send(new JSONObject().put("type", "call").put("kind", kind).put("to", me).put("callId", id).put("body", body).toString());
    }

    // the peer's own description with a TURN candidate: an offer, or the answer to this offer
    private static String peerSdp(String offer) throws Exception {
        PeerConnectionFactory f = PeerConnectionFactory.builder().createPeerConnectionFactory();
        PeerConnection pc = f.createPeerConnection(new PeerConnection.RTCConfiguration(List.of(PeerConnection.IceServer
                .builder(List.of("turn:127.0.0.1")).setUsername("u").setPassword("p").createIceServer())),
                (PeerConnection.Observer) Proxy.newProxyInstance(CallTest.class.getClassLoader(), new Class<?>[] {PeerConnection.Observer.class}, (p, m, a) -> null));
        // An audio track gives the description a media section to gather candidates for.
        pc.addTrack(f.createAudioTrack("a", f.createAudioSource(null)), List.of("s"));
        // One adapter serves every step; only a created description reaches onCreateSuccess, and
        // it becomes the local description.
        CallActivity.SdpAdapter set = new CallActivity.SdpAdapter() {
            @Override public void onCreateSuccess(SessionDescription d) { pc.setLocalDescription(this, d); }
        };
        if (offer == null) pc.createOffer(set, new MediaConstraints());
        else {
            pc.setRemoteDescription(set, new SessionDescription(SessionDescription.Type.OFFER, offer));
            pc.createAnswer(set, new MediaConstraints());
        }
        // Waits for ICE gathering to add a relay candidate to the local description.
        Env.until(() -> pc.getLocalDescription() != null && pc.getLocalDescription().description.contains("typ relay"));
        SessionDescription d = pc.getLocalDescription();
        // Returns the description as encrypted JSON with type and sdp, the shape sdp() reads back.
        return enc(new JSONObject().put("type", d.type.canonicalForm()).put("sdp", d.description).toString());
    }

    private CallActivity call(String to) {
        return start(new Intent(Env.ctx(), CallActivity.class).putExtra("peer", to).putExtra("outgoing", true));
    }

    private CallActivity incoming(String id, String offer) {
        return start(new Intent(Env.ctx(), CallActivity.class).putExtra("peer", peer).putExtra("callId", id).putExtra("offer", offer));
    }

    private static void until(Activity a, String text) throws Exception { Env.until(() -> status(a).startsWith(text)); }

    private ChatActivity chat() {
        return Robolectric.buildActivity(ChatActivity.class, new Intent(Env.ctx(), ChatActivity.class).putExtra("user", peer)).setup().get();
    }

    static ShadowApplication app() { return shadowOf(RuntimeEnvironment.getApplication()); }

    /**
     * Looks up the field on the object's own class only, so inherited fields are not found and
     * reflection errors come back as IllegalStateException.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test public void outgoingCall() throws Exception {
        ChatActivity chat = chat();
        chat.findViewById(R.id.callBtn).performClick();
        // Runs the CallActivity that the chat's call button started.
        CallActivity call = start(shadowOf(chat).getNextStartedActivity());
        JSONObject offer = take("offer");
        assertFalse(offer.getBoolean("video"));
        String sdp = sdp(offer);
        // relay-only: the TURN candidate alone
        assertEquals(1, sdp.split("a=candidate", -1).length - 1);
        assertTrue(sdp.contains("typ relay"));
        // Answers with the peer's answer to that offer, under the offer's callId.
        send("answer", offer.getString("callId"), peerSdp(sdp));
        until(call, "Connected");
        assertTrue(ChatTest.view(call, "Speaker").isShown() && ChatTest.view(call, "Speaker").getWidth() > 0);
        assertEquals(0, ChatTest.view(call, "Flip").getWidth()); // no flip button on a voice call
    }

    @Test public void outgoingCallEnds() throws Exception {
        CallActivity call = call(peer);
        take("offer");
        // After 45 seconds without an answer the call gives up, shows "No answer" and sends a
        // hangup.
        Env.later(45_000);
        assertEquals("No answer", status(call));
        take("hangup");

        // This user exists but has no socket open, so calling it reports not available.
        String off = Env.name("off");
        Env.user(off, 1);
        until(call(off), "@" + off + " is not available");

        // With no TURN URL on the relay, the call cannot form a relay path and says so.
        Env.RELAY.setTurnUrl(null);
        until(call(peer), "No relay path could be created.");

        // Async's four threads held, so this call ends before the peer key and ICE servers are in
        CountDownLatch go = new CountDownLatch(1), after = new CountDownLatch(4);
        // Each task waits on go, keeping all four threads busy.
        for (int i = 0; i < 4; i++) Async.run(() -> { go.await(); return null; }, (r, e) -> { });
        CallActivity early = call(peer);
        // The call is ended before its setup work had a free thread.
        early.findViewById(R.id.endBtn).performClick();
        go.countDown();
        // all four threads at once only once the setup's fetch has finished and posted its result
        for (int i = 0; i < 4; i++) Async.run(() -> { after.countDown(); after.await(); return null; }, (r, e) -> { });
        // When all four latch parties meet, the setup task has finished and posted its result;
        // Env.later(0) runs that result.
        after.await();
        Env.later(0);
        // Work arriving after the end must not create a peer connection factory.
        assertNull(field(early, "factory"));
    }

    @Test public void incomingCall() throws Exception {
        // An open HomeActivity is what starts CallActivity for an incoming offer.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Retries until signalling is connected, which Signal.send reports by returning true.
        Env.until(() -> { Signal.ensureConnected(); return Signal.send(new JSONObject()); });
        send("offer", "c1", peerSdp(null));
        Env.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        CallActivity call = start(shadowOf(home).getNextStartedActivity());
        assertEquals("Incoming voice call", status(call));
        NotificationManager nm = Env.ctx().getSystemService(NotificationManager.class);
        // The incoming call is also posted as a notification with the same title.
        assertEquals("Incoming voice call", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        call.findViewById(R.id.acceptBtn).performClick();
        JSONObject answer = take("answer");
        assertEquals("c1", answer.getString("callId"));
        assertTrue(sdp(answer).contains("typ relay"));
        until(call, "Connected");
        // Once connected, the incoming-call notification is removed.
        assertEquals(0, shadowOf(nm).size());
        send("hangup", "c1", "");
        until(call, "Call ended");
    }

    @Test public void incomingRingsDeclinesAndUnlocks() throws Exception {
        // With notifications disabled, the test checks ringing through vibration, which must stop
        // on decline.
        shadowOf(Env.ctx().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        String offer = peerSdp(null);
        CallActivity call = incoming("c2", offer);
        Vibrator vib = Env.ctx().getSystemService(Vibrator.class);
        assertTrue(shadowOf(vib).isVibrating());
        call.findViewById(R.id.declineBtn).performClick();
        assertFalse(shadowOf(vib).isVibrating());
        // Declining sends a hangup carrying the call's id.
        assertEquals("c2", take("hangup").getString("callId"));

        Session.lock();
        // While locked, an incoming call first shows the unlock dialog; the passphrase goes into
        // its custom view's first child.
        call = incoming("c3", offer);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("passphrase1");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(call, "Incoming voice call");
        // After unlocking, the call returns to the incoming state with accept enabled.
        assertTrue(call.findViewById(R.id.acceptBtn).isEnabled());
    }

    @Test public void inCallControls() throws Exception {
        // With relay-only off, the offer carries all three candidate types.
        Settings.setRelayOnly(Env.ctx(), false);
        ChatActivity chat = chat();
        chat.findViewById(R.id.headerTitle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        CallActivity call = start(shadowOf(chat).getNextStartedActivity());
        JSONObject offer = take("offer");
        assertTrue(offer.getBoolean("video"));
        // host, srflx and relay
        assertEquals(3, sdp(offer).split("a=candidate", -1).length - 1);
        send("answer", offer.getString("callId"), peerSdp(sdp(offer)));
        until(call, "Connected");

        // The call started CallService; building it from that intent exposes its foreground
        // notification.
        Intent svc = app().getNextStartedService();
        CallService service = Robolectric.buildService(CallService.class, svc).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Call in progress", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("@" + peer, n.extras.getString(Notification.EXTRA_TEXT));

        for (String word : new String[]{"Mute", "Camera", "Speaker", "Flip"})
            assertTrue(ChatTest.view(call, word).isShown() && ChatTest.view(call, word).getWidth() > 0);
        AudioManager am = Env.ctx().getSystemService(AudioManager.class);
        ImageButton speaker = call.findViewById(R.id.speakerBtn), mute = call.findViewById(R.id.muteBtn), cam = call.findViewById(R.id.cameraBtn);
        // A video call starts on speaker, with the button showing selected.
        assertTrue(am.isSpeakerphoneOn() && speaker.isSelected());
        speaker.performClick();
        assertFalse(am.isSpeakerphoneOn() || speaker.isSelected());
        mute.performClick();
        // Mute disables the audio track and swaps the icon.
        assertFalse(((MediaStreamTrack) field(call, "audioTrack")).enabled());
        assertTrue(mute.isSelected());
        assertEquals(R.drawable.ic_mic_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        cam.performClick();
        assertFalse(((MediaStreamTrack) field(call, "localVideo")).enabled());
        assertEquals(R.drawable.ic_videocam_off, shadowOf(cam.getDrawable()).getCreatedFromResId());
        cam.performClick();
        assertTrue(((MediaStreamTrack) field(call, "localVideo")).enabled());
        assertFalse(cam.isSelected());
        Object capturer = field(call, "capturer");
        // The capturer starts on camera "1", and flip switches it to "0".
        assertEquals("1", field(capturer, "camera"));
        call.findViewById(R.id.flipBtn).performClick();
        assertEquals("0", field(capturer, "camera"));

        call.findViewById(R.id.endBtn).performClick();
        take("hangup");
        // Ending the call stops the service and puts audio back in normal mode.
        assertEquals(CallService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test public void parseIce() throws Exception {
        Method m = CallActivity.class.getDeclaredMethod("parseIce", JSONObject.class);
        m.setAccessible(true);
        List<PeerConnection.IceServer> l = (List<PeerConnection.IceServer>) m.invoke(null,
                new JSONObject("{iceServers:[{urls:['turn:a','turns:b'],username:u,credential:c},{urls:'stun:s'},7]}"));
        assertEquals(2, l.size());
        assertEquals(List.of("turn:a", "turns:b"), l.get(0).urls);
        assertEquals("u", l.get(0).username);
        assertEquals("c", l.get(0).password);
        assertEquals(List.of("stun:s"), l.get(1).urls);
        // Missing username and credential become empty strings; credential maps to password.
        assertEquals("", l.get(1).username + l.get(1).password);
        assertTrue(((List<?>) m.invoke(null, new JSONObject())).isEmpty());
    }

    @Test public void callIdMatching() throws Exception {
        // Without an offer the screen waits in "Connecting..." for one under callId c1.
        CallActivity a = incoming("c1", null);
        assertEquals("Connecting...", status(a));
        Env.until(() -> { Signal.ensureConnected(); return Signal.send(new JSONObject()); });
        // An offer with another callId while c1 is pending is answered with "busy" for c2.
        a.onCallMessage(new JSONObject("{type:call,kind:offer,callId:c2,from:" + peer + "}"));
        assertEquals("c2", take("busy").getString("callId"));
        // An error and a hangup for c2 leave the c1 call untouched.
        a.onCallMessage(new JSONObject("{type:error,callId:c2}"));
        a.onCallMessage(new JSONObject("{type:call,kind:hangup,callId:c2}"));
        assertEquals("Connecting...", status(a));
        // The c1 offer arriving later moves the call to incoming with accept enabled.
        a.onCallMessage(new JSONObject("{type:call,kind:offer,callId:c1,body:x}"));
        assertEquals("Incoming voice call", status(a));
        assertTrue(a.findViewById(R.id.acceptBtn).isEnabled());
        // An error for the current callId reports the peer as not available.
        a.onCallMessage(new JSONObject("{type:error,callId:c1}"));
        assertEquals("@" + peer + " is not available", status(a));
    }

    @Test public void routeSummary() throws Exception {
        // Built without setup, so no lifecycle runs and only routes and routeSummary are
        // exercised.
        CallActivity a = Robolectric.buildActivity(CallActivity.class).get();
        Method m = CallActivity.class.getDeclaredMethod("routeSummary");
        m.setAccessible(true);
        Set<String> routes = (Set<String>) field(a, "routes");
        assertTrue(((String) m.invoke(a)).startsWith("No network paths were found."));
        routes.add("srflx");
        routes.add("host");
        // Routes print in alphabetical order: srflx was added before host, yet the output reads
        // [host, srflx].
        assertTrue(((String) m.invoke(a)).startsWith("Paths found: [host, srflx]. No relay (TURN) path"));
        routes.add("relay");
        assertEquals("Paths found: [host, relay, srflx]. The relay exists but the two phones could not reach each other.", m.invoke(a));
    }
}
