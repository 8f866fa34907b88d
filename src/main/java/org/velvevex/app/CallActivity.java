/*
 * Runs one audio or video call with a single peer over WebRTC, from ringing through connection to
 * teardown. onCreate reads the launch extras and then rings, declines after a delay, or waits for
 * the key to be unlocked. start then either calls out or waits for Accept, and both paths go
 * through the permission check, begin, the fetch of the peer key and ICE servers, initMedia and
 * createPeer. The local offer or answer is sent only after ICE gathering completes or a 4 s
 * fallback fires, so the addresses travel inside the SDP, while incoming answer, offer, ice,
 * hangup and busy signals arrive through onCallMessage. Timers on the main-thread handler end
 * calls that go unanswered or never connect, and endCall, guarded by ended, hands off to a release
 * that runs once.
 */
package org.velvevex.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * A peer-to-peer call over WebRTC. Audio always, optional video.
 *
 * The signaling server carries the SDP offer/answer and the ICE candidates,
 * each PGP-encrypted for the peer.
 */
public class CallActivity extends AppCompatActivity implements Signal.Listener {
    private static final String TAG = "SigilCall";
    /**
     * Both the ring and connect timeouts are 45 s. The ring timer is armed when an outgoing call
     * starts. The connect timer is armed each time a remote description has been applied.
     */
    private static final long RING_TIMEOUT_MS = 45_000;
    private static final long CONNECT_TIMEOUT_MS = 45_000;
    /**
     * After a local description is set, wait at most 4 s for ICE gathering to complete before
     * sending the SDP with whatever candidates exist by then.
     */
    private static final long GATHER_FALLBACK_MS = 4_000;
    /** True while a call screen is open. */
    public static volatile boolean active = false;

    /**
     * Values from the launching intent: the other user's name, the video flag, whether this side
     * places the call, whether the launch only hangs up, and the still-encrypted offer body, which
     * may instead arrive later through onCallMessage.
     */
    private String peer;
    private boolean video;
    private boolean outgoing;
    private boolean declineOnly;
    private String pendingOffer;
    /**
     * Ties every signal to this call. Outgoing calls generate a random UUID; incoming calls must
     * carry one or the activity closes. Signals with another id are never applied.
     */
    private String callId;
    /**
     * When true, startRinging plays and shows nothing.
     */
    private boolean fromPush;

    /**
     * Set as a side effect of fetchCallConfig; until then sendSignal sends an empty body.
     */
    private PGPPublicKey peerKey;
    /**
     * Becomes true on the first CONNECTED or COMPLETED ICE state and never goes back. That lets
     * DISCONNECTED show Reconnecting, and it stops connectTimeout from ending the call.
     */
    private boolean connected = false;
    /**
     * Candidate types gathered on this side, such as host, srflx or relay. The TreeSet drops
     * duplicates and sorts, so three relay candidates and one host candidate print as [host,
     * relay].
     */
    private final Set<String> routes = new TreeSet<>();
    /**
     * Ensures only one gathering fallback is posted per call.
     */
    private boolean fallbackScheduled = false;

    /**
     * Session token; without it onCreate finishes at once.
     */
    private String token;
    /**
     * Unlocked key pair used to decrypt the offer and every relayed field; set in start.
     */
    private Pgp.Identity identity;

    private AudioManager audioManager;
    private MediaPlayer ringer;
    private Vibrator vibrator;
    private PeerConnectionFactory factory;
    private EglBase egl;
    private PeerConnection pc;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoTrack localVideo;
    private VideoCapturer capturer;
    private SurfaceTextureHelper texHelper;

    private SurfaceViewRenderer localView;
    private SurfaceViewRenderer remoteView;
    private TextView title;
    private TextView status;
    private View incomingRow; // accept / decline, shown only when ringing in
    private View controls;    // mute / camera / flip / end
    private MaterialButton acceptBtn;
    private ImageButton muteBtn;
    private ImageButton cameraBtn;
    private ImageButton speakerBtn, flipBtn;
    private boolean speakerOn;

    /**
     * These only enable or disable the tracks; the tracks stay attached to the connection.
     */
    private boolean muted;
    private boolean cameraOff;
    /**
     * Holds the description set locally. descSent makes pickAndSend send at most once, and
     * gatheringDone is set by the COMPLETE callback or by the fallback.
     */
    private SessionDescription localDesc;
    private boolean gatheringDone;
    private boolean descSent;
    /**
     * Turns true on the UI thread once the remote description is applied. Before that, addIce
     * queues candidates in queuedIce, and expireUnanswered treats it as the sign that the call was
     * answered.
     */
    private boolean remoteSet;
    /**
     * ended makes endCall do its work once; released makes release run once, since both endCall
     * and onDestroy call it.
     */
    private boolean ended;
    private boolean released;
    private final List<String> queuedIce = new ArrayList<>();
    /**
     * Posts to the main thread. onDestroy clears it so no pending timeout, fallback or finish runs
     * afterwards.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registered as a field so it exists before the activity starts, as the activity result API
     * requires; the grant map goes to onPermissionsResult.
     */
    private final ActivityResultLauncher<String[]> permissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            r -> onPermissionsResult(r));

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the screen on, and marks the window secure so its content stays out of screenshots
        // and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SECURE);
        // On API 27 and later, the helper is asked to show the call over the lock screen and turn
        // the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            CallWindowHelper.showWhenLocked(this);
            CallWindowHelper.turnScreenOn(this);
        }
        setContentView(R.layout.activity_call);
        EdgeToEdge.apply(this);

        peer = getIntent().getStringExtra("peer");
        video = getIntent().getBooleanExtra("video", false);
        outgoing = getIntent().getBooleanExtra("outgoing", false);
        declineOnly = getIntent().getBooleanExtra("decline", false);
        pendingOffer = getIntent().getStringExtra("offer");
        callId = getIntent().getStringExtra("callId");
        fromPush = getIntent().getBooleanExtra("fromPush", false);
        token = Session.token(this);

        title = findViewById(R.id.title);
        status = findViewById(R.id.status);
        localView = findViewById(R.id.local);
        remoteView = findViewById(R.id.remote);
        incomingRow = findViewById(R.id.incomingRow);
        controls = findViewById(R.id.controls);
        acceptBtn = findViewById(R.id.acceptBtn);
        muteBtn = findViewById(R.id.muteBtn);
        cameraBtn = findViewById(R.id.cameraBtn);

        // Without a peer or a session token there is nothing to call, so finish before any
        // listener or signal is set up.
        if (peer == null || token == null) {
            finish();
            return;
        }
        // Outgoing calls get a new random id here, so a callId extra is needed only for incoming
        // calls.
        if (outgoing) callId = UUID.randomUUID().toString();
        if (callId == null) {
            finish();
            return;
        } // a call must be correlatable

        title.setText("@" + peer);
        findViewById(R.id.endBtn).setOnClickListener(this::onEndClick);
        findViewById(R.id.declineBtn).setOnClickListener(this::onDeclineClick);
        acceptBtn.setOnClickListener(this::onAcceptClick);
        muteBtn.setOnClickListener(this::onMuteClick);
        cameraBtn.setOnClickListener(this::onCameraClick);

        speakerBtn = findViewById(R.id.speakerBtn);
        flipBtn = findViewById(R.id.flipBtn);
        speakerOn = video; // video calls default to speaker; voice calls to the earpiece
        updateSpeakerButton();
        flipBtn.setVisibility(video ? View.VISIBLE : View.GONE);
        speakerBtn.setOnClickListener(this::onSpeakerClick);
        flipBtn.setOnClickListener(this::onFlipClick);

        Signal.connect(token); // keep the socket up so we can actually receive these signals
        // From here on, onCallMessage receives call signals for this screen; onDestroy releases
        // the listener.
        Signal.setListener(this);
        // Rings only for an incoming call that is not a decline-only launch; startRinging also
        // skips push-launched calls.
        if (!outgoing && !declineOnly) startRinging();

        // Decline-only launch: no media, hang up after a short delay and close.
        if (declineOnly) {
            // The decline-only path never sets active or initializes the renderers. The endCall
            // that runs 1.5 s later sends a hangup with an empty body, because peerKey is still
            // null.
            Notifier.cancel(this, callId);
            incomingRow.setVisibility(View.GONE);
            status.setText("Declining...");
            handler.postDelayed(this::onDeclineOnlyClick, 1_500);
            return;
        }
        // The renderers get an EGL context before any video track draws into them; initMedia later
        // gives the same context to the codec factories.
        active = true;
        setupRenderers();

        // The key must be unlocked before the call can be read.
        if (Session.identity() == null) {
            // With stored keys, the passphrase dialog takes over and calls start on success; with
            // no keys at all the call cannot be read, so the screen closes.
            if (Session.hasKeys(this)) promptUnlock(); else {
                Toast.makeText(this, "Set up your keys first", Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
        start();
    }

    /**
     * Posted 1.5 s after a decline-only launch; it ends the call and tells the peer.
     */
    private void onDeclineOnlyClick() { endCall("Call declined", true); }
    /**
     * Static forwarder to the instance method; the other static methods that take a CallActivity
     * as their first argument follow the same pattern.
     */
    static void onDeclineOnlyClick(CallActivity activity) { activity.onDeclineOnlyClick(); }

    /**
     * Both renderers share one EGL context. The local preview is mirrored and hidden on voice
     * calls, while the remote view is always initialized.
     */
    private void setupRenderers() {
        egl = EglBase.create();
        localView.init(egl.getEglBaseContext(), null);
        localView.setMirror(true);
        localView.setEnableHardwareScaler(true);
        remoteView.init(egl.getEglBaseContext(), null);
        remoteView.setEnableHardwareScaler(true);
        localView.setVisibility(video ? View.VISIBLE : View.GONE);
    }

    /** Ask for the passphrase to answer; a wrong one asks again, declining ends the call. */
    private void promptUnlock() {
        EditText et = new EditText(this);
        et.setHint("Key passphrase");
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 20 dp of padding converted to pixels; at density 2.0 that is 40 px on every side.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        et.setPadding(pad, pad, pad, pad);
        // The unlock is given the application context rather than the activity.
        Context appCtx = getApplicationContext();
        new MaterialAlertDialogBuilder(this)
                .setTitle("Unlock to answer")
                .setMessage("Enter your key passphrase to read this call.")
                .setView(et).setCancelable(false)
                .setPositiveButton("Unlock", (d, w) -> onUnlockClick(appCtx, et))
                .setNegativeButton("Decline", this::onUnlockCancel)
                .show();
    }

    /**
     * Unlocks through Async.run; the identity, or the exception from a wrong passphrase, goes to
     * onIdentityUnlocked.
     */
    private void onUnlockClick(Context appCtx, EditText et) { Async.run(() -> unlockIdentity(appCtx, et), this::onIdentityUnlocked); }
    static void onUnlockClick(CallActivity activity, Context appCtx, EditText et, DialogInterface d, int w) { activity.onUnlockClick(appCtx, et); }

    static Pgp.Identity unlockIdentity(Context appCtx, EditText et) throws Exception {
        // The passphrase is handed over as a char array.
        return Session.unlock(appCtx, et.getText().toString().toCharArray());
    }

    /**
     * Any exception counts as a wrong passphrase and reopens the dialog, so attempts are
     * unlimited. Success continues with start, which reads the identity from Session rather than
     * using id.
     */
    private void onIdentityUnlocked(Pgp.Identity id, Exception e) {
        if (e != null) {
            Toast.makeText(CallActivity.this, "Wrong passphrase", Toast.LENGTH_SHORT).show();
            promptUnlock();
            return;
        }
        start();
    }

    static void onIdentityUnlocked(CallActivity activity, Pgp.Identity id, Exception e) { activity.onIdentityUnlocked(id, e); }

    /**
     * Declining the unlock ends the call and sends a hangup, with an empty body since no peer key
     * has been fetched.
     */
    private void onUnlockCancel(DialogInterface d, int w) { endCall("Call declined", true); }
    static void onUnlockCancel(CallActivity activity, DialogInterface d, int w) { activity.onUnlockCancel(d, w); }

    /**
     * Outgoing calls go straight to permissions and media and arm the 45 s no-answer timer.
     * Incoming calls only show Accept and Decline, and Accept stays disabled until the encrypted
     * offer is present.
     */
    private void start() {
        identity = Session.identity();
        // Without an unlocked identity nothing can be decrypted, so nothing starts.
        if (identity == null) return;
        if (outgoing) {
            status.setText("Calling...");
            controls.setVisibility(View.VISIBLE); // can hang up while ringing
            requestMediaThenBegin(); // ask for the mic/camera first, then connect
            handler.postDelayed(this::expireUnanswered, RING_TIMEOUT_MS);
        } else {
            // Incoming: show the accept/decline controls and hold off until they tap accept.
            incomingRow.setVisibility(View.VISIBLE);
            acceptBtn.setEnabled(pendingOffer != null);
            // With no offer yet, the status reads Connecting... until onCallMessage delivers one
            // and enables Accept.
            status.setText(pendingOffer != null ? "Incoming " + (video ? "video" : "voice") + " call" : "Connecting...");
        }
    }

    /**
     * Fires 45 s after an outgoing call starts. remoteSet means an answer was applied and ended
     * means the call already finished; either one makes it do nothing.
     */
    private void expireUnanswered() { if (!remoteSet && !ended) endCall("No answer", true); }
    static void expireUnanswered(CallActivity activity) { activity.expireUnanswered(); }

    /**
     * Incoming calls ring in one of two ways: through the call notification when notifications are
     * enabled, or otherwise through a looping ringtone and vibration kept in ringer and vibrator.
     */
    private void startRinging() {
        // No ringing for calls we initiate or that came in through a push.
        if (outgoing || fromPush) return;
        // Depending on the notification state, ring through the call notification or here in the activity.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Notifier.showIncomingCall(this, peer, callId, video, false);
            return;
        }
        ringer = Ringer.startLoop(this);
        vibrator = Ringer.startVibration(this);
    }

    /**
     * Covers both ringing modes at once. It runs on accept, on end and in onDestroy, so it can run
     * more than once per call.
     */
    private void stopRinging() {
        Ringer.stop(ringer);
        ringer = null;
        Ringer.stopVibration(vibrator);
        vibrator = null;
        Notifier.cancel(this, callId);
    }

    /** Ask for the microphone (and camera for video) before connecting. */
    private void requestMediaThenBegin() {
        // Ringing stops as soon as Accept is pressed, even if the offer is still missing.
        stopRinging();
        if (!outgoing && pendingOffer == null) return; // accept was pressed but the offer has not arrived
        incomingRow.setVisibility(View.GONE); // accepted, so the ring buttons give way to the in-call controls
        controls.setVisibility(View.VISIBLE);
        Notifier.cancel(this, callId);
        // Only the missing permissions are requested; when all are granted, the call begins
        // without a system dialog.
        List<String> missing = missingPermissions();
        if (missing.isEmpty()) begin();
        else permissions.launch(missing.toArray(new String[0]));
    }

    /**
     * RECORD_AUDIO is always required and CAMERA only on video calls, so on a voice call a denied
     * camera still leaves the list empty.
     */
    private List<String> missingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.RECORD_AUDIO);
        if (video && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.CAMERA);
        return missing;
    }

    /**
     * Re-checks the current grants instead of reading r, so the call begins only once everything
     * missingPermissions wants is granted. Any denial ends the call with a hint and a hangup.
     */
    private void onPermissionsResult(Map<String, Boolean> r) {
        if (missingPermissions().isEmpty()) begin();
        else endCall(video ? "Microphone and camera are needed for video calls. Allow them in Settings."
                : "Microphone is needed for calls. Allow it in Settings.", true);
    }

    static void onPermissionsResult(CallActivity activity, Map<String, Boolean> r) { activity.onPermissionsResult(r); }

    /** Fetch the peer's key and the ICE servers, then set up media and either call or answer. */
    private void begin() {
        // Guards against a call that ended while the permission dialog was open, then fetches in
        // the background and continues in onCallConfigReady.
        if (ended || released) return;
        status.setText("Connecting...");
        Async.run(this::fetchCallConfig, this::onCallConfigReady);
    }

    /**
     * Two network steps in order. First the peer's public key is parsed into its encryption key
     * and stored in peerKey; then this account's ICE server list is returned. A failure in either
     * reaches onCallConfigReady as err.
     */
    private JSONObject fetchCallConfig() throws Exception {
        peerKey = Pgp.encryptionKeyFrom(Api.publicKey(token, peer).getString("publicKey"));
        return Api.ice(token);
    }

    static JSONObject fetchCallConfig(CallActivity activity) throws Exception { return activity.fetchCallConfig(); }

    /**
     * Order matters: initMedia creates the factory and tracks that createPeer needs, and pc must
     * exist before makeOffer or acceptOffer use it.
     */
    private void onCallConfigReady(JSONObject iceJson, Exception err) {
        // The call can end while the peer key and ICE servers are fetched; nothing starts then.
        if (ended || released) return;
        if (err != null) {
            // A failed fetch ends the call locally with the error text, without a hangup signal.
            endCall(Async.message(err), false);
            return;
        }
        try {
            initMedia();
            createPeer(iceJson);
            CallService.start(this, peer, video);
            if (outgoing) makeOffer(); else acceptOffer();
        } catch (Exception e) {
            endCall("Could not start the call: " + Async.message(e), true);
        }
    }

    static void onCallConfigReady(CallActivity activity, JSONObject iceJson, Exception err) { activity.onCallConfigReady(iceJson, err); }

    /** Route audio for a call, build the factory and audio track, and for video the front camera and preview. */
    private void initMedia() {
        audioManager = getSystemService(AudioManager.class);
        // Communication mode routes audio as a call. speakerOn then picks speaker or earpiece,
        // with its default taken from the video flag in onCreate.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(speakerOn);
        // The WebRTC library is initialized before the factory builder is used.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                .createInitializationOptions());
        Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);
        // The codec factories share the renderers' EGL context; the two true flags enable the
        // Intel VP8 encoder and H.264 High Profile.
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .createPeerConnectionFactory();
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("audio0", audioSource);
        // Voice calls stop here, leaving capturer, videoSource and localVideo null, which
        // createPeer and release check.
        if (!video) return;

        // Prefer the front camera, else take the first one there is.
        Camera2Enumerator enumerator = new Camera2Enumerator(this);
        String camera = null;
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) {
                camera = name;
                break;
            }
        }
        // With no front camera the first listed device is used; with no device at all, setup
        // throws.
        if (camera == null && enumerator.getDeviceNames().length > 0) camera = enumerator.getDeviceNames()[0];
        if (camera == null) throw new IllegalStateException("No camera found");
        capturer = enumerator.createCapturer(camera, null);
        // Frames are captured on a thread named CaptureThread that shares the EGL context.
        texHelper = SurfaceTextureHelper.create("CaptureThread", egl.getEglBaseContext());
        videoSource = factory.createVideoSource(capturer.isScreencast());
        capturer.initialize(texHelper, getApplicationContext(), videoSource.getCapturerObserver());
        // Requests capture at 640 by 480 pixels and 30 frames per second.
        capturer.startCapture(640, 480, 30);
        localVideo = factory.createVideoTrack("video0", videoSource);
        // The local track also feeds the preview renderer.
        localVideo.addSink(localView);
    }

    /** Build the PeerConnection and attach the local tracks. */
    private void createPeer(JSONObject iceJson) {
        // An empty list still builds a valid configuration; the count is passed to log.
        List<PeerConnection.IceServer> ice = parseIce(iceJson);
        log("ICE servers configured: " + ice.size());
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(ice);
        // Unified plan is what addTrack and onTrack work with. Max-bundle together with required
        // RTCP mux puts all media on one transport.
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // With the relay-only setting, only TURN candidates are gathered. maybeSendLocal later
        // checks that a relay path was actually found.
        cfg.iceTransportsType = Settings.relayOnly(this)
                ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;
        log("relay only: " + Settings.relayOnly(this));

        pc = factory.createPeerConnection(cfg, observer);
        // createPeerConnection returns null on failure; this throw ends the call through
        // onCallConfigReady.
        if (pc == null) throw new IllegalStateException("Could not create the connection");

        // Audio is always sent; video only on a video call.
        pc.addTrack(audioTrack, Collections.singletonList("sigil"));
        // Both tracks share the stream id sigil, so the peer sees them in one stream.
        if (localVideo != null) pc.addTrack(localVideo, Collections.singletonList("sigil"));
    }

    /**
     * Reads iceServers in the RTCIceServer shape: urls may be a single string or an array, with
     * optional username and credential. A missing array gives an empty list, and entries that are
     * not objects are skipped. For example, {urls: [a, b], username: u} yields one server with two
     * URLs and user u.
     */
    private static List<PeerConnection.IceServer> parseIce(JSONObject json) {
        ArrayList<PeerConnection.IceServer> out = new ArrayList<>();
        JSONArray servers = json.optJSONArray("iceServers");
        if (servers == null) return out;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.optJSONObject(i);
            if (s == null) continue;
            ArrayList<String> urls = new ArrayList<>();
            Object urlValue = s.opt("urls");
            if (urlValue instanceof JSONArray) {
                JSONArray arr = (JSONArray) urlValue;
                for (int j = 0; j < arr.length(); j++) urls.add(arr.optString(j));
            } else {
                urls.add(String.valueOf(urlValue));
            }
            PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(urls);
            if (s.has("username")) b.setUsername(s.optString("username"));
            if (s.has("credential")) b.setPassword(s.optString("credential"));
            out.add(b.createIceServer());
        }
        return out;
    }

    // ---- offer / answer -----------------------------------------------------

    private void makeOffer() {
        // Creates the offer and sets it locally. These callbacks come from the WebRTC thread, so
        // success hops to the UI thread, while failures rely on endCall's own hop.
        pc.createOffer(new SdpAdapter() {
            @Override public void onCreateSuccess(SessionDescription offer) {
                pc.setLocalDescription(new SdpAdapter() {
                    @Override public void onSetSuccess() { runOnUiThread(() -> onLocalDescriptionSet(offer)); }
                    @Override public void onSetFailure(String e) { setupFailed(e); }
                }, offer);
            }
            @Override public void onCreateFailure(String e) { setupFailed(e); }
        }, offerConstraints());
    }

    /**
     * The offer always asks to receive both audio and video, on voice calls too.
     */
    private static MediaConstraints offerConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return constraints;
    }

    /**
     * Decrypts the stored offer through Async.run. The plaintext is JSON with an sdp field, the
     * shape sdpJson produces.
     */
    private void acceptOffer() {
        Async.run(this::decryptOffer, this::onOfferDecrypted);
    }

    private String decryptOffer() throws Exception {
        return Pgp.decrypt(pendingOffer, identity);
    }

    static String decryptOffer(CallActivity activity) throws Exception { return activity.decryptOffer(); }
    static void onOfferDecrypted(CallActivity activity, String sdpJson, Exception e) { activity.onOfferDecrypted(sdpJson, e); }

    private void onOfferDecrypted(String sdpJson, Exception e) {
        // The call can end while the offer is decrypted; its connection is freed then.
        if (ended || released) return;
        // A decryption failure ends the call and tells the peer.
        if (e != null) { endCall("Could not read the call", true); return; }
        try {
            JSONObject o = new JSONObject(sdpJson);
            // The type field is not read; the description is always built as an offer.
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, o.optString("sdp"));
            pc.setRemoteDescription(new SdpAdapter() {
                @Override public void onSetSuccess() {
                    // On the UI thread, where addIce queues, remoteSet is set before the queue is
                    // flushed, so each queued candidate is applied straight away by addIce instead
                    // of being added back to the list that is being walked.
                    runOnUiThread(() -> { remoteSet = true; flushQueuedIce(); });
                    // The 45 s connect timer starts once the remote offer is applied, while the
                    // answer is still being created.
                    handler.postDelayed(CallActivity.this::connectTimeout, CONNECT_TIMEOUT_MS);
                    // The answer is created only after the remote offer is set. It is then set
                    // locally and goes through maybeSendLocal, like the offer.
                    pc.createAnswer(new SdpAdapter() {
                        @Override public void onCreateSuccess(SessionDescription answer) {
                            pc.setLocalDescription(new SdpAdapter() {
                                @Override public void onSetSuccess() { runOnUiThread(() -> onLocalDescriptionSet(answer)); }
                                @Override public void onSetFailure(String e) { setupFailed(e); }
                            }, answer);
                        }
                        @Override public void onCreateFailure(String e) { setupFailed(e); }
                    }, new MediaConstraints());
                }
                @Override public void onSetFailure(String e) { setupFailed(e); }
            }, offer);
        } catch (Exception ex) {
            // Malformed JSON ends the call as a setup failure; a null message shows as the text
            // null.
            setupFailed(String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Shared by offer and answer: stores the description and tries to send, though the send itself
     * may wait for gathering.
     */
    private void onLocalDescriptionSet(SessionDescription desc) {
        localDesc = desc;
        maybeSendLocal();
    }

    static void onSessionDescription(CallActivity activity, SessionDescription desc) { activity.onLocalDescriptionSet(desc); }

    /** Send the local description once ICE gathering is done, or after a short fallback if it is slow. */
    private void maybeSendLocal() {
        // Nothing to do before a local description exists, after it has been sent, or without a
        // connection.
        if (localDesc == null || descSent || pc == null) return;
        if (gatheringDone) {
            // force-relay with no relay path means the TURN server rejected us. Say so, do not try to send.
            if (Settings.relayOnly(this) && !routes.contains("relay")) {
                endCall("No relay path could be created. The relay server rejected the login or is unreachable.", true);
                return;
            }
            pickAndSend();
            return;
        }
        // Gathering is still running, so post a single fallback: a slow STUN or TURN server delays
        // the send by at most 4 s. If COMPLETE arrives first, descSent makes the fallback's later
        // call return early.
        if (!fallbackScheduled) {
            fallbackScheduled = true;
            handler.postDelayed(this::onGatheringTimeout, GATHER_FALLBACK_MS);
        }
    }

    /**
     * Treats gathering as finished so maybeSendLocal sends what it has.
     */
    private void onGatheringTimeout() { gatheringDone = true; maybeSendLocal(); }
    static void onGatheringTimeout(CallActivity activity) { activity.onGatheringTimeout(); }

    /** Send the current local description with whatever addresses it has gathered so far. */
    private void pickAndSend() {
        // Re-reads the local description from the connection, because the one given to
        // setLocalDescription was created before gathering, while the current one carries the
        // gathered candidate lines.
        SessionDescription current = pc.getLocalDescription();
        if (current == null) return;
        localDesc = current;
        // Set before sending so a later gathering callback or fallback cannot send a second offer
        // or answer.
        descSent = true;
        boolean isOffer = localDesc.type == SessionDescription.Type.OFFER;
        // Counts candidate lines. A description containing a=candidate three times splits into
        // four pieces, giving 3; the -1 limit keeps a trailing empty piece, so an occurrence at
        // the very end still counts.
        int count = localDesc.description.split("a=candidate", -1).length - 1;
        log("sending " + (isOffer ? "offer" : "answer") + " with " + count + " addresses");
        // The JSON is encrypted for the peer inside sendSignal.
        sendSignal(isOffer ? "offer" : "answer", sdpJson(localDesc));
    }

    /**
     * Produces {type, sdp}, with type in canonical form such as offer or answer; if building the
     * JSON throws, an empty object is sent instead.
     */
    private static String sdpJson(SessionDescription d) {
        try { return new JSONObject().put("type", d.type.canonicalForm()).put("sdp", d.description).toString(); }
        catch (Exception e) { return "{}"; }
    }

    // ---- incoming signals ---------------------------------------------------

    @Override public void onCallMessage(JSONObject data) {
        // An error for our call means the peer could not be reached.
        if ("error".equals(data.optString("type"))) {
            // Only an error naming this callId ends the call, and without a hangup, since the peer
            // was never reached.
            if (callId != null && callId.equals(data.optString("callId")))
                endCall("@" + peer + " is not available", false);
            return;
        }
        String kind = data.optString("kind");
        String id = data.optString("callId");
        // Any signal for another call is dropped; an offer among them is answered with busy.
        if (!callId.equals(id)) {
            // Tell someone who is not our caller that we are already on a call, so they give up.
            if ("offer".equals(kind)) sendBusy(data.optString("from"), id);
            return;
        }
        // The encrypted payload. For hangup and busy it is not used.
        String body = data.optString("body");
        log("received " + kind);
        switch (kind) {
            case "answer":
                // The answer is decrypted in the background, then applied by applyAnswer.
                decryptThen(body, this::applyAnswer);
                break;
            case "offer":
                // The offer can arrive after the screen opened: show it and let the user accept.
                if (!outgoing && pendingOffer == null && !body.isEmpty()) {
                    // Only the first offer is kept, only on the incoming side, and an empty body
                    // is ignored.
                    pendingOffer = body;
                    acceptBtn.setEnabled(true);
                    status.setText("Incoming " + (video ? "video" : "voice") + " call");
                }
                break;
            // Remote candidates arrive as separate signals; each is decrypted, then applied or
            // queued by addIce.
            case "ice": decryptThen(body, this::addIce); break;
            case "hangup":
            // Either signal ends the call here without sending a hangup back.
            case "busy": endCall("Call ended", false); break;
        }
    }

    /**
     * Applies the callee's answer. Success marks remoteSet, applies queued candidates and arms the
     * connect timeout; remoteSet also makes expireUnanswered do nothing.
     */
    private void applyAnswer(String sdpJson) {
        try {
            JSONObject o = new JSONObject(sdpJson);
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, o.optString("sdp"));
            pc.setRemoteDescription(new SdpAdapter() {
                @Override public void onSetSuccess() {
                    runOnUiThread(() -> { remoteSet = true; flushQueuedIce(); });
                    handler.postDelayed(CallActivity.this::connectTimeout, CONNECT_TIMEOUT_MS);
                }
                @Override public void onSetFailure(String e) { setupFailed(e); }
            }, answer);
        } catch (Exception e) {
            setupFailed(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Candidates that arrive before the remote description, or before pc exists, are kept as
     * decrypted JSON text in queuedIce. A missing sdpMLineIndex becomes 0, and parse errors are
     * dropped silently.
     */
    private void addIce(String body) {
        if (!remoteSet || pc == null) { queuedIce.add(body); return; }
        try {
            JSONObject j = new JSONObject(body);
            pc.addIceCandidate(new IceCandidate(j.optString("sdpMid"), j.optInt("sdpMLineIndex"), j.optString("candidate")));
        } catch (Exception ignored) { }
    }

    /**
     * Only called once remoteSet is true, so addIce applies each entry; the list is cleared after
     * the loop.
     */
    private void flushQueuedIce() {
        for (String b : queuedIce) addIce(b);
        queuedIce.clear();
    }

    static void applyRemoteAnswer(CallActivity activity, String sdpJson) { activity.applyAnswer(sdpJson); }
    static void addRemoteIce(CallActivity activity, String body) { activity.addIce(body); }

    // Decrypt a relayed signal field; on success hand the plaintext to apply, otherwise drop it.
    private void decryptThen(String body, Consumer<String> apply) {
        // Decrypts with the unlocked identity. A failure or a null result is dropped silently
        // without ending the call.
        Async.run(() -> decryptMessage(body), (text, err) -> deliverDecrypted(apply, text, err));
    }

    private String decryptMessage(String body) throws Exception { return Pgp.decrypt(body, identity); }
    static String decryptMessage(CallActivity activity, String body) throws Exception { return activity.decryptMessage(body); }
    static void deliverDecrypted(Consumer<String> apply, String text, Exception err) { if (err == null && text != null) apply.accept(text); }

    // ---- peer connection observer -------------------------------------------

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onAddStream(MediaStream stream) { }

        @Override
        public void onDataChannel(DataChannel channel) { }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Pulls the type from the candidate line, so "... typ srflx raddr ..." gives srflx and
            // no match gives unknown. Only the type is recorded; candidates travel inside the SDP
            // rather than one by one.
            Matcher matcher = Pattern.compile(" typ (\\w+)").matcher(candidate.sdp);
            String type = matcher.find() ? matcher.group(1) : "unknown";
            log("candidate found: " + type);
            // routes is changed only on the UI thread.
            runOnUiThread(() -> onCandidateFound(type));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) { }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            log("ICE state: " + state);
            // State handling, which may end the call, runs on the UI thread.
            runOnUiThread(() -> onConnectionStateChanged(state));
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) { }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            // Only COMPLETE matters; it triggers the send if a local description is waiting.
            if (state == PeerConnection.IceGatheringState.COMPLETE) {
                runOnUiThread(CallActivity.this::onGatheringComplete);
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) { }

        @Override
        public void onRenegotiationNeeded() { }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) { }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            // Only video tracks get a sink here; audio tracks are not touched.
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                VideoTrack videoTrack = (VideoTrack) track;
                runOnUiThread(() -> onRemoteTrack(videoTrack));
            }
        }
    };

    private void onCandidateFound(String type) { routes.add(type); }
    static void onCandidateFound(CallActivity activity, String type) { activity.onCandidateFound(type); }

    /**
     * CHECKING and DISCONNECTED only change the text; CONNECTED or COMPLETED marks the call
     * connected; FAILED ends it with the route summary and a hangup. A DISCONNECTED before any
     * connection leaves the status unchanged.
     */
    private void onConnectionStateChanged(PeerConnection.IceConnectionState state) {
        switch (state) {
            case CHECKING:
                status.setText("Finding a route...");
                break;
            case CONNECTED:
            case COMPLETED:
                connected = true;
                status.setText("Connected");
                break;
            case DISCONNECTED:
                if (connected) status.setText("Reconnecting...");
                break;
            case FAILED:
                endCall("Could not connect. " + routeSummary(), true);
                break;
            default:
                break;
        }
    }

    static void onConnectionStateChanged(CallActivity activity, PeerConnection.IceConnectionState state) { activity.onConnectionStateChanged(state); }

    private void onGatheringComplete() {
        gatheringDone = true;
        maybeSendLocal();
    }

    static void onGatheringComplete(CallActivity activity) { activity.onGatheringComplete(); }

    /**
     * Adds the remote view as a sink for each received video track.
     */
    private void onRemoteTrack(VideoTrack videoTrack) { videoTrack.addSink(remoteView); }
    static void onRemoteTrack(CallActivity activity, VideoTrack videoTrack) { activity.onRemoteTrack(videoTrack); }

    // ---- in-call actions ----------------------------------------------------

    private void onEndClick(View v) { endCall("Call ended", true); }
    private void onDeclineClick(View v) { endCall("Call declined", true); }
    private void onAcceptClick(View v) { requestMediaThenBegin(); }
    private void onMuteClick(View v) { toggleMute(); }
    private void onCameraClick(View v) { toggleCamera(); }
    static void onEndClick(CallActivity activity, View v) { activity.onEndClick(v); }
    static void onDeclineClick(CallActivity activity, View v) { activity.onDeclineClick(v); }
    static void onAcceptClick(CallActivity activity, View v) { activity.onAcceptClick(v); }
    static void onMuteClick(CallActivity activity, View v) { activity.onMuteClick(v); }
    static void onCameraClick(CallActivity activity, View v) { activity.onCameraClick(v); }

    /**
     * Disabling the track keeps it in the connection but stops sending sound. The icon and the
     * selected flag show the new state.
     */
    private void toggleMute() {
        muted = !muted;
        if (audioTrack != null) audioTrack.setEnabled(!muted);
        muteBtn.setImageResource(muted ? R.drawable.ic_mic_off : R.drawable.ic_mic);
        muteBtn.setSelected(muted);
    }

    private void toggleCamera() {
        // On voice calls localVideo is null, so only the button changes.
        cameraOff = !cameraOff;
        if (localVideo != null) localVideo.setEnabled(!cameraOff);
        cameraBtn.setImageResource(cameraOff ? R.drawable.ic_videocam_off : R.drawable.ic_videocam);
        cameraBtn.setSelected(cameraOff);
    }

    private void onSpeakerClick(View v) { toggleSpeaker(); }
    private void onFlipClick(View v) { flipCamera(); }
    static void onSpeakerClick(CallActivity activity, View v) { activity.onSpeakerClick(v); }
    static void onFlipClick(CallActivity activity, View v) { activity.onFlipClick(v); }

    /**
     * Before initMedia there is no audio manager, so only the flag and button change; initMedia
     * applies the flag when it runs.
     */
    private void toggleSpeaker() {
        speakerOn = !speakerOn;
        if (audioManager != null) audioManager.setSpeakerphoneOn(speakerOn);
        updateSpeakerButton();
    }

    private void updateSpeakerButton() {
        if (speakerBtn == null) return;
        speakerBtn.setSelected(speakerOn);
    }

    /**
     * Only camera capturers can switch; the null handler means no result is reported back.
     */
    private void flipCamera() {
        if (capturer instanceof CameraVideoCapturer) ((CameraVideoCapturer) capturer).switchCamera(null);
    }

    // ---- teardown -----------------------------------------------------------

    private void connectTimeout() {
        // Runs 45 s after a remote description is set. It ends the call with a route diagnosis
        // unless ICE connected or the call already ended.
        if (!connected && !ended) endCall("Could not connect in time. " + routeSummary(), true);
    }

    static void checkConnectTimeout(CallActivity activity) { activity.connectTimeout(); }

    /**
     * Turns the gathered candidate types into a hint: none means no network; no relay means TURN
     * failed; otherwise TURN worked but the phones still could not connect. For example, routes
     * [host, srflx] gives the second message.
     */
    private String routeSummary() {
        log("routes found: " + routes);
        if (routes.isEmpty()) return "No network paths were found. Check this phone's internet connection.";
        if (!routes.contains("relay")) return "Paths found: " + routes
                + ". No relay (TURN) path, so the relay server is unreachable or rejected the login.";
        return "Paths found: " + routes + ". The relay exists but the two phones could not reach each other.";
    }

    private void log(String m) { }

    /**
     * Used for every offer, answer and description failure; it ends the call and tells the peer.
     */
    private void setupFailed(String reason) {
        log("setup failed: " + reason);
        endCall("Setup failed: " + reason, true);
    }

    /**
     * The single way a call ends. It can be called from any thread and more than once, and only
     * the first call on the main thread does work. tellOther sends a hangup, which callers skip
     * when the peer already left or could not be reached.
     */
    private void endCall(String label, boolean tellOther) {
        // Calls from other threads, such as WebRTC callbacks, are re-posted to the main thread so
        // ended and the views change on one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(() -> endCall(label, tellOther)); return; }
        if (ended) return;
        ended = true;
        stopRinging();
        log("ending: " + label);
        // The hangup is queued before release, since sendSignal needs only peerKey, peer and
        // callId, not the connection.
        if (tellOther && callId != null) sendSignal("hangup", null);
        if (status != null) status.setText(label);
        Notifier.cancel(this, callId);
        CallService.stop(this);
        release();
        // The label stays visible for 1.2 s before the activity closes.
        handler.postDelayed(this::finish, 1_200);
    }

    /** Encrypt the body for the peer and send the signal; end the call if it cannot be delivered. */
    private void sendSignal(String kind, String body) {
        // Every signal carries kind, peer, callId and the video flag. The body is encrypted for
        // peerKey alone and is empty when there is no body or no key yet; the boolean from
        // sendWithRetry goes to onSignalSent.
        Async.run(() -> {
            String ct = body != null && peerKey != null ? Pgp.encrypt(body, Collections.singletonList(peerKey)) : "";
            return Signal.sendWithRetry(new JSONObject().put("type", "call").put("kind", kind)
                    .put("to", peer).put("callId", callId).put("video", video).put("body", ct));
        }, this::onSignalSent);
    }

    /**
     * A send failure ends the call without another hangup. After a hangup, ended is already true,
     * so a failed hangup changes nothing.
     */
    private void onSignalSent(Boolean ok, Exception err) {
        if (err != null) endCall(Async.message(err), false);
        else if (Boolean.FALSE.equals(ok)) endCall("Could not reach the server. Check your connection and try again.", false);
    }

    static void onSignalSent(CallActivity activity, Boolean ok, Exception err) { activity.onSignalSent(ok, err); }

    /** Tell a different peer trying to call us that we are busy. */
    private void sendBusy(String toUser, String theirCallId) {
        // Fire and forget: the result and any error are ignored, and the busy body is empty and
        // unencrypted.
        Async.run(() -> sendBusySignal(toUser, theirCallId),
                (ok, err) -> { });
    }

    /**
     * Uses Signal.send rather than the retrying send, with video set to false.
     */
    static boolean sendBusySignal(String toUser, String theirCallId) throws Exception {
        return Signal.send(new JSONObject().put("type", "call").put("kind", "busy")
                .put("to", toUser).put("callId", theirCallId).put("video", false).put("body", ""));
    }

    private void release() {
        // Runs at most once, from endCall or onDestroy.
        if (released) return;
        released = true;
        // Returns audio routing to normal before media is freed.
        if (audioManager != null) { audioManager.setSpeakerphoneOn(false); audioManager.setMode(AudioManager.MODE_NORMAL); }
        CallService.stop(this);
        // The capturer stops first so no frame reaches a disposed source. If stopCapture is
        // interrupted, the thread's interrupt flag is restored.
        try {
            if (capturer != null) {
                capturer.stopCapture();
                capturer.dispose();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        // Sources and tracks go before the connection, and the connection before the factory that
        // created it. The renderers, and finally the EGL context, are released after everything
        // that drew with it.
        if (videoSource != null) videoSource.dispose();
        if (texHelper != null) texHelper.dispose();
        if (audioTrack != null) audioTrack.dispose();
        if (audioSource != null) audioSource.dispose();
        if (pc != null) { pc.close(); pc.dispose(); }
        if (factory != null) factory.dispose();
        if (localView != null) localView.release();
        if (remoteView != null) remoteView.release();
        if (egl != null) egl.release();
    }

    @Override public void onDestroy() {
        // Clears active, stops ringing, detaches from signals and drops pending timers before
        // release; no hangup is sent from here.
        super.onDestroy();
        active = false;
        stopRinging();
        Signal.releaseListener(this);
        // This also cancels the delayed finish and the timeouts, which would otherwise run against
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        release();
    }

    // ---- webrtc ---------------------------------------------------------------

    public static class SdpAdapter implements SdpObserver {
        /**
         * No-op defaults, so each anonymous observer overrides only what it handles; any callback
         * left unhandled is ignored.
         */
        @Override public void onCreateSuccess(SessionDescription d) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String e) { }
        @Override public void onSetFailure(String e) { }
    }
}
