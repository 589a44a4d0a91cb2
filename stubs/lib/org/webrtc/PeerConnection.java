/*
 * Stand-in for the WebRTC engine (io.pristine:libjingle), whose native code does not load on the
 * JVM host. Only what the library calls, behaving as the engine does as seen from it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * One video section per connection. ICE needs no network here: it connects once both
 * descriptions are set and a remote candidate for one of the sections was added.
 */
public class PeerConnection {

    /**
     * Unlike WebRTC's IceConnectionState, this stub has no CHECKING or CLOSED value, and checkIce
     * only ever reports CONNECTED and then COMPLETED.
     */
    public enum IceConnectionState {
        NEW, CONNECTED, COMPLETED, DISCONNECTED, FAILED
    }

    /**
     * WebRTC defines NEW, GATHERING and COMPLETE here; this stub declares none, and the shown code
     * never calls onIceGatheringChange.
     */
    public enum IceGatheringState {
    }

    /**
     * Unlike WebRTC, this stub declares no signalling states, and the shown code never calls
     * onSignalingChange.
     */
    public enum SignalingState {
    }

    public enum TcpCandidatePolicy {
        DISABLED
    }

    public enum BundlePolicy {
        MAXBUNDLE
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum KeyType {
        ECDSA
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteCandidateAdded;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * The offer has a video section that sends when a local track was added and receives when
     * OfferToReceiveVideo asks for it.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (disposed) {
            return;
        }
        boolean receive = false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if ("OfferToReceiveVideo".equals(pair.getKey())) {
                receive = "true".equals(pair.getValue());
            }
        }
        MediaStream stream = null;
        for (MediaStream local : localStreams) {
            if (!local.videoTracks.isEmpty()) {
                stream = local;
            }
        }
        String direction = stream != null ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        // This SDP carries no ICE credentials, DTLS fingerprint or audio section, unlike a WebRTC
        // offer, so only its single video section, direction and msid mean anything.
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\no=- ").append(System.nanoTime()).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append("a=group:BUNDLE video\r\n")
                .append("m=video 9 UDP/TLS/RTP/SAVPF 100 101 116\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=mid:video\r\na=").append(direction).append("\r\n")
                .append("a=rtpmap:100 VP8/90000\r\na=rtpmap:101 VP9/90000\r\na=rtpmap:116 red/90000\r\n");
        if (stream != null) {
            sdp.append("a=msid:").append(stream.label).append(' ').append(stream.videoTracks.get(0).id()).append("\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /**
     * Gathers one host candidate for each media section.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            return;
        }
        // Unlike WebRTC, which gathers candidates asynchronously from network interfaces and ICE
        // servers, this stub reports one loopback host candidate per a=mid line synchronously, on
        // ports 9000, 9001 and so on.
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        List<String> mids = values(sdp, "a=mid:");
        for (int i = 0; i < mids.size(); i++) {
            observer.onIceCandidate(new IceCandidate(mids.get(i), i,
                    "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (9000 + i) + " typ host"));
        }
        checkIce();
    }

    /**
     * A remote section that sends gives its stream, named by its a=msid line.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        boolean sends = sdp.description.contains("a=sendonly") || sdp.description.contains("a=sendrecv");
        for (String msid : values(sdp, "a=msid:")) {
            if (sends) {
                String[] ids = msid.split(" ");
                MediaStream stream = new MediaStream(ids[0]);
                stream.addTrack(new VideoTrack(ids.length > 1 ? ids[1] : ids[0]));
                observer.onAddStream(stream);
            }
        }
        checkIce();
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || localDescription == null || !values(localDescription, "a=mid:").contains(candidate.sdpMid)) {
            return false;
        }
        remoteCandidateAdded = true;
        checkIce();
        return true;
    }

    /**
     * This stub always hands back an empty report array and ignores the track, whereas WebRTC
     * fills the array with reports.
     */
    public void getStats(StatsObserver statsObserver, VideoTrack track) {
        if (!disposed) {
            statsObserver.onComplete(new StatsReport[0]);
        }
    }

    /**
     * Unlike WebRTC, which frees the native connection, this stub only sets a flag; afterwards the
     * offer and description calls do nothing and addIceCandidate returns false.
     */
    public void dispose() {
        disposed = true;
    }

    private void checkIce() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && remoteCandidateAdded) {
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.COMPLETED;
            observer.onIceConnectionChange(iceState);
        }
    }

    private static List<String> values(SessionDescription sdp, String prefix) {
        List<String> values = new ArrayList<>();
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith(prefix)) {
                values.add(line.substring(prefix.length()));
            }
        }
        return values;
    }
}
