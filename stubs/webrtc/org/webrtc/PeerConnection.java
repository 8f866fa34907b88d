// Stand-in for WebRTC on this machine: SDP and ICE worked out from the tracks and the configuration, no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onTrack(RtpTransceiver transceiver) { }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private static final Pattern TYPE = Pattern.compile(" typ (\\w+)");
    private static final Pattern MSID = Pattern.compile("a=msid:\\S+ (\\S+)");
    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final Map<MediaStreamTrack, String> streams = new HashMap<>();
    private final Set<String> localTypes = new TreeSet<>();
    private final Set<String> remoteTypes = new TreeSet<>();
    private volatile SessionDescription local;
    private volatile SessionDescription remote;
    private IceConnectionState state = IceConnectionState.NEW;
    private int candidates;
    private boolean gathered;
    private boolean closed;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    /**
     * Returns nothing here, where the library returns an RtpSender, and raises no
     * onRenegotiationNeeded, which the library fires after a track is added.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks.add(track);
        streams.put(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
    }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        for (MediaStreamTrack t : tracks) kinds.add(t.kind());
        for (MediaConstraints.KeyValuePair p : constraints.mandatory)
            for (String kind : new String[] {"audio", "video"})
                if (p.getKey().equalsIgnoreCase("OfferToReceive" + kind) && "true".equals(p.getValue()) && !kinds.contains(kind))
                    kinds.add(kind);
        post(() -> sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(kinds, null))));
    }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        post(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdp.onCreateFailure("No remote offer");
                return;
            }
            List<String> offered = sections(remote.description);
            List<String> kinds = new ArrayList<>();
            for (String s : offered) kinds.add(s.substring(2, s.indexOf(' ')));
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(kinds, offered)));
        });
    }

    /**
     * Builds a bare SDP with a single payload type per media section and no ICE credentials, DTLS
     * fingerprint or codec lines, unlike the library's full description.
     */
    private String describe(List<String> kinds, List<String> offered) {
        StringBuilder s = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        List<MediaStreamTrack> unused = new ArrayList<>(tracks);
        for (int i = 0; i < kinds.size(); i++) {
            MediaStreamTrack track = null;
            for (MediaStreamTrack t : unused) if (t.kind().equals(kinds.get(i))) { track = t; break; }
            unused.remove(track);
            boolean recv = offered == null || offered.get(i).contains("a=msid:");
            s.append("m=").append(kinds.get(i)).append(" 9 UDP/TLS/RTP/SAVPF ").append(kinds.get(i).equals("audio") ? 111 : 96)
                    .append("\r\na=mid:").append(i).append("\r\na=")
                    .append(track == null ? (recv ? "recvonly" : "inactive") : (recv ? "sendrecv" : "sendonly")).append("\r\n");
            if (track != null) s.append("a=msid:").append(streams.get(track)).append(' ').append(track.id()).append("\r\n");
        }
        return s.toString();
    }

    private static List<String> sections(String sdp) {
        List<String> out = new ArrayList<>();
        for (String s : sdp.split("(?m)^(?=m=)")) if (s.startsWith("m=")) out.add(s);
        return out;
    }

    /**
     * Takes any description without checks and never calls onSetFailure, unlike the library, which
     * rejects a description it cannot apply.
     */
    public void setLocalDescription(SdpObserver sdp, SessionDescription desc) {
        post(() -> {
            local = desc;
            observer.onSignalingChange(desc.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdp.onSetSuccess();
            if (!gathered) gather();
            check();
        });
    }

    /**
     * Makes up candidates from the configuration instead of probing the network: host at loopback,
     * and server-reflexive and relay at the server's own host name, where the library reports
     * addresses learned from those servers.
     */
    private void gather() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        boolean relayOnly = config.iceTransportsType == IceTransportsType.RELAY;
        if (!relayOnly) candidate("host", 126, "127.0.0.1");
        for (IceServer server : config.iceServers) {
            for (String url : server.urls) {
                String host = url.replaceFirst("^\\w+:", "").replaceFirst("[:?].*", "");
                if (url.startsWith("stun:") && !relayOnly) candidate("srflx", 100, host);
                // A TURN server only hands out a relay address to a client with credentials.
                if ((url.startsWith("turn:") || url.startsWith("turns:")) && !server.username.isEmpty() && !server.password.isEmpty())
                    candidate("relay", 0, host);
            }
        }
        gathered = true;
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void candidate(String type, int preference, String address) {
        String sdp = "candidate:" + (++candidates) + " 1 udp " + ((preference << 24) + ((65536 - candidates) << 8) + 255)
                + " " + address + " " + (50000 + candidates) + " typ " + type;
        localTypes.add(type);
        local = new SessionDescription(local.type, local.description + "a=" + sdp + "\r\n");
        observer.onIceCandidate(new IceCandidate("0", 0, sdp));
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription desc) {
        post(() -> {
            remote = desc;
            observer.onSignalingChange(desc.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            addTypes(desc.description);
            for (String section : sections(desc.description)) {
                Matcher m = MSID.matcher(section);
                if (m.find()) observer.onTrack(new RtpTransceiver(new RtpReceiver(
                        section.startsWith("m=video") ? new VideoTrack(m.group(1)) : new AudioTrack(m.group(1)))));
            }
            sdp.onSetSuccess();
            check();
        });
    }

    public SessionDescription getLocalDescription() { return local; }

    /**
     * Always returns true here, even before any remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> {
            addTypes(candidate.sdp);
            check();
        });
        return true;
    }

    private void addTypes(String sdp) {
        Matcher m = TYPE.matcher(sdp);
        while (m.find()) remoteTypes.add(m.group(1));
    }

    // Connected once both sides hold a candidate of the same type, failed while they share none.
    private void check() {
        // Unlike ICE in the library, which checks pairs across candidate types and fails only
        // after timeouts, a route here is just a shared type and is decided at once.
        if (!gathered || remote == null || state == IceConnectionState.CONNECTED) return;
        boolean route = false;
        for (String type : localTypes) route |= remoteTypes.contains(type);
        if (state == IceConnectionState.NEW) report(IceConnectionState.CHECKING);
        if (route || state != IceConnectionState.FAILED) report(route ? IceConnectionState.CONNECTED : IceConnectionState.FAILED);
    }

    private void report(IceConnectionState s) {
        state = s;
        observer.onIceConnectionChange(s);
    }

    private synchronized void post(Runnable r) {
        if (!closed) thread.execute(() -> { if (!closed) r.run(); });
    }

    public synchronized void close() {
        closed = true;
        thread.shutdown();
    }

    public void dispose() { close(); }
}
