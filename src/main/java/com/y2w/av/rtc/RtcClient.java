/*
 * Manages one WebRTC peer connection for one user and one tag, such as screen. When the user id
 * equals the local id, the connection only sends the camera; otherwise it only receives video, and
 * audio is neither sent nor received. The caller runs createPeerConnection and then createOffer.
 * The SDP and connection observers post their work to a LooperExecutor and report local
 * descriptions, candidates, tracks, ICE changes and stats through PeerConnectionEvents. Remote
 * candidates are queued until a remote description is set, then drained.
 */
package com.y2w.av.rtc;

import android.util.Log;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

//Representing a WebRTC connection; each connection has an own RtcClient instance ( or MediaStream)
public class RtcClient {

    /**
     * Holds remote candidates that arrive before the remote description is applied; once drained
     * it becomes null, and later candidates go straight to the peer connection.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    private boolean isReceiveVideo;//是否接收视频
    private boolean isReceiveAudio;//是否接收音频
    private boolean isSendVideo;//是否发送视频
    private boolean isSendAudio;//是否发送音频

    private MediaConstraints pcConstraints;
    private int numberOfCameras;
    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;
    private MediaConstraints sdpMediaConstraints;
    private PeerConnectionFactory factory;

    //UserId
    private String userID;
    private String myID;
    //connection tag, e.g. "screen"
    private String tagType;
    private PeerConnection peerConnection;
    private RtcClientManage.PeerConnectionEvents events;
    private MediaStream mediaStream;
    private boolean firstrequest = true;
    private VideoCapturerAndroid videoCapturer;
    private LinkedList<PeerConnection.IceServer> iceServers;
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";//AudioTrackId
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";//VideoTrackId
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private LooperExecutor executor;
    //callback
    private VideoRenderer.Callbacks localRenderback;
    private VideoRenderer.Callbacks remoteRenderback;
    private VideoRenderer.Callbacks landscapeRenderback;
    private VideoRenderer.Callbacks speakerRenderback;
    //render
    private VideoRenderer localRender;
    private VideoRenderer remoteRender;
    private VideoRenderer landscapeRender;
    private VideoRenderer speakerRender;
    //other video
    private VideoTrack remoteVideoTrack;
    private VideoRenderer screenRender;
    //Peer connection observer
    private final PCObserver pcObserver = new PCObserver();
    //session observer
    private final SDPObserver sdpObserver = new SDPObserver();
    //Local description
    private SessionDescription localSdp;


    public boolean getIsSendVideo() {
        return this.isSendVideo;
    }

    public boolean getIsReceiveVideo() {
        return this.isReceiveVideo;
    }

    public void setFirstrequest(boolean firstrequest) {
        this.firstrequest = firstrequest;
    }

    public boolean getFirstrequest() {
        return firstrequest;
    }

    public String getTagType() {
        return this.tagType;
    }

    public String getUserId() {
        return this.userID;
    }

    public RtcClient(String tagtype,
                     String userid,
                     String myid,
                     PeerConnectionFactory pcFactory,
                     RtcClientManage.PeerConnectionEvents events,
                     LooperExecutor executor,
                     LinkedList<PeerConnection.IceServer> iceServer) {
        this.tagType = tagtype;
        this.userID = userid;
        this.myID = myid;
        // The local id selects a sending client and any other id a receiving one: myID "a" with
        // userID "b" gives receive video true and send video false. myid must not be null, since
        // equals is called on it.
        this.isReceiveVideo = !this.myID.equals(this.userID);
        this.isReceiveAudio = false;
        this.isSendVideo = this.myID.equals(this.userID);
        this.isSendAudio = false;
        this.factory = pcFactory;
        this.events = events;
        this.executor = executor;
        this.iceServers = iceServer;
    }

    /**
     * Constraints must exist before the connection is built, because the internal step passes
     * pcConstraints and createVideoTrack later uses videoConstraints.
     */
    public void createPeerConnection(EglBase.Context renderEGLContext) {
        createMediaConstraintsInternal();
        createPeerConnectionInternal(renderEGLContext);
    }

    //constraints settings
    public void createMediaConstraintsInternal() {
        this.pcConstraints = new MediaConstraints();
        // With no camera, sending video is switched off, so no video constraints, capturer or
        // attached local stream are set up later.
        this.numberOfCameras = CameraEnumerationAndroid.getDeviceCount();
        if (numberOfCameras == 0) {
            this.isSendVideo = false;
        }
        if (this.isSendVideo) {
            this.videoConstraints = new MediaConstraints();
        }
        if (this.isSendAudio) {
            this.audioConstraints = new MediaConstraints();
        }
        //Create SDP constraints.
        this.sdpMediaConstraints = new MediaConstraints();
        if (this.isReceiveAudio) {
            this.sdpMediaConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        } else {
            this.sdpMediaConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        }
        if (this.isReceiveVideo) {
            this.sdpMediaConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            this.sdpMediaConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }
    }

    public void createPeerConnectionInternal(EglBase.Context renderEGLContext) {
        //validate
        if (this.factory == null) {
            return;
        }
        // A fresh queue is made for each new connection, so remote candidates are held until
        // onSetSuccess sees a remote description.
        this.queuedRemoteCandidates = new LinkedList<IceCandidate>();
        if (this.isSendVideo) {
            // Hardware video encoding and decoding are given the render EGL context, and only for
            // a client that sends video.
            this.factory.setVideoHwAccelerationOptions(renderEGLContext, renderEGLContext);
        }
        this.mediaStream = this.factory.createLocalMediaStream("ARDAMS");
        //create peerconnection
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(this.iceServers);
        // Disables TCP candidates, bundles all media onto one transport, requires RTCP to share
        // the RTP port and uses an ECDSA certificate.
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.keyType = PeerConnection.KeyType.ECDSA;
        this.peerConnection = this.factory.createPeerConnection(config, this.pcConstraints, this.pcObserver);
        //创建本地摄像头采集
        if (this.isSendVideo) {
            // Takes the front camera first; the back camera is tried only when there is more than
            // one camera and no front one was found.
            String cameraDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
            if ((this.numberOfCameras > 1) && (cameraDeviceName == null)) {
                cameraDeviceName = CameraEnumerationAndroid.getNameOfBackFacingDevice();
            }
            this.videoCapturer = (VideoCapturerAndroid) VideoCapturerAndroid.create(cameraDeviceName);
            if (this.videoCapturer == null) {
                // Without a capturer the method stops before any track is added, so the stream is
                // never attached to the connection.
                return;
            }
            VideoTrack videoTrack = createVideoTrack(this.videoCapturer);
            this.mediaStream.addTrack(videoTrack);
            // The local track is reported straight away, while a remote track is reported only
            // once ICE connects.
            this.events.onTrack(videoTrack, this.tagType, this.userID);
        }
        //设置PC
        if ((!this.isSendVideo) || (this.peerConnection == null)) {
            return;
        }
        this.peerConnection.addStream(this.mediaStream);
        return;
    }

    /**
     * Gives each renderer callback that was set its own VideoRenderer on the local track, skipping
     * callbacks left null.
     */
    private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {
        this.videoSource = this.factory.createVideoSource(capturer, this.videoConstraints);
        this.localVideoTrack = this.factory.createVideoTrack(VIDEO_TRACK_ID, this.videoSource);
        this.localVideoTrack.setEnabled(true);
        if (this.localRenderback != null) {
            this.localRender = new VideoRenderer(this.localRenderback);
            this.localVideoTrack.addRenderer(this.localRender);
        }
        if (this.landscapeRenderback != null) {
            this.landscapeRender = new VideoRenderer(this.landscapeRenderback);
            this.localVideoTrack.addRenderer(this.landscapeRender);
        }
        if (this.speakerRenderback != null) {
            this.speakerRender = new VideoRenderer(this.speakerRenderback);
            this.localVideoTrack.addRenderer(this.speakerRender);
        }
        return this.localVideoTrack;
    }

    public void createOffer() {
        if (this.peerConnection != null) {
            // The created offer arrives in SDPObserver.onCreateSuccess, which may edit it and then
            // applies it as the local description.
            this.peerConnection.createOffer(this.sdpObserver, this.sdpMediaConstraints);
        }
    }

    /**
     * Peer connection events.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Each gathered candidate is posted to the executor before it is reported with this
            // client's tag and user id.
            RtcClient.this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    RtcClient.this.events.onIceCandidate(candidate, RtcClient.this.tagType, RtcClient.this.userID);
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState paramSignalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.i("rtc", "--newState=" + newState);
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                RtcClient.this.events.onIceConnected(RtcClient.this.tagType, RtcClient.this.userID);
                // Only receiving clients forward remoteVideoTrack, which onAddStream fills in; it
                // is still null if no stream with exactly one video track has arrived.
                if (!RtcClient.this.myID.equals(RtcClient.this.userID)) {
                    RtcClient.this.events.onTrack(RtcClient.this.remoteVideoTrack, RtcClient.this.tagType, RtcClient.this.userID);
                }
            }
            // CONNECTED is handled above on its own, so this chain reports COMPLETED and
            // DISCONNECTED.
            if (newState == PeerConnection.IceConnectionState.COMPLETED) {
                RtcClient.this.events.onIceCompleted(RtcClient.this.tagType, RtcClient.this.userID);
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                RtcClient.this.events.onIceDisconnected(RtcClient.this.tagType, RtcClient.this.userID);
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState paramIceGatheringState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onAddStream(final MediaStream stream) {

            if (peerConnection == null) {
                return;
            }
            // Ignores streams with more than one audio or more than one video track; of the rest,
            // only a stream with exactly one video track sets remoteVideoTrack. This runs on the
            // observer thread, not on the executor.
            if ((stream.audioTracks.size() > 1) || (stream.videoTracks.size() > 1)) {
                return;
            }
            if ((stream.videoTracks.size() == 1)) {
                remoteVideoTrack = stream.videoTracks.get(0);


            }
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            // The clearing of the remote track is posted to the executor, so it runs after any
            // work already queued there.
            RtcClient.this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    remoteVideoTrack = null;
                }
            });
        }

        @Override
        public void onDataChannel(DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * Session description observer.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            RtcClient.this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (RtcClient.this.peerConnection != null) {
                        String sdpDescription = origSdp.description;
                        // DEFAULT_VIDEO_CODEC is VP9, so this branch is the one taken: preferCodec
                        // keeps VP8 for screen connections and VP9 for all others.
                        if ("VP9".equals(RtcClient.DEFAULT_VIDEO_CODEC)) {
                            if ("screen".equals(tagType)) {
                                sdpDescription = preferCodec(sdpDescription, "VP8");
                            } else {
                                sdpDescription = preferCodec(sdpDescription, "VP9");
                            }
                            SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
                            localSdp = sdp;
                        } else {
                            localSdp = origSdp;
                        }

                        // The edited localSdp is applied locally and is what gets sent.
                        RtcClient.this.peerConnection.setLocalDescription(sdpObserver, localSdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            RtcClient.this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (RtcClient.this.peerConnection == null) {
                        return;
                    }

                    // onSetSuccess fires after both local and remote descriptions are set. With no
                    // remote description yet, the local description was just set and is reported
                    // for sending. Once a remote description exists, the queued candidates are
                    // applied instead.
                    if (RtcClient.this.peerConnection.getRemoteDescription() == null) {
                        RtcClient.this.events.onLocalDescription(RtcClient.this.localSdp, RtcClient.this.tagType, RtcClient.this.userID);
                    } else {
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }


    }

    // Cuts the SDP text between the rtpmap line of the other codec and the next codec's rtpmap line
    private static String preferCodec(String sdpDescription, String codec) {
        // Both markers must be found, or the text is returned unchanged. For VP9, the cut runs
        // from the start of a=rtpmap:100 VP8/90000 up to, but not including, a=rtpmap:101
        // VP9/90000, dropping the VP8 lines and keeping everything from the VP9 line on. For VP8,
        // the cut runs from the VP9 rtpmap line to the red rtpmap line. The payload numbers 100,
        // 101 and 116 are matched literally, so SDP with other numbering passes through as is.
        String newsdpDescription = sdpDescription;
        if (codec.equals("VP9")) {
            String needDeletestart = "a=rtpmap:100 VP8/90000";
            String needDeleteend = "a=rtpmap:101 VP9/90000";
            int otherstart = sdpDescription.indexOf(needDeletestart);
            int otherend = sdpDescription.indexOf(needDeleteend);
            if (otherstart > -1 && otherend > -1) {
                newsdpDescription = sdpDescription.substring(0, otherstart) + sdpDescription.substring(otherend, sdpDescription.length());
            }
        } else {
            String needDeletestart = "a=rtpmap:101 VP9/90000";
            String needDeleteend = "a=rtpmap:116 red/90000";
            int otherstart = sdpDescription.indexOf(needDeletestart);
            int otherend = sdpDescription.indexOf(needDeleteend);
            if (otherstart > -1 && otherend > -1) {
                newsdpDescription = sdpDescription.substring(0, otherstart) + sdpDescription.substring(otherend, sdpDescription.length());
            }
        }

        return newsdpDescription;
    }

    private void drainCandidates() {
        // Adds the queued candidates in arrival order, then nulls the queue so that
        // addRemoteIceCandidate applies any new candidate directly.
        if (this.queuedRemoteCandidates != null && this.peerConnection != null) {
            for (IceCandidate candidate : this.queuedRemoteCandidates) {
                this.peerConnection.addIceCandidate(candidate);
            }
            this.queuedRemoteCandidates = null;
        }
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Drops candidates for a connection that is closed or not yet created.
                if (RtcClient.this.peerConnection != null) {
                    if (RtcClient.this.queuedRemoteCandidates != null) {
                        RtcClient.this.queuedRemoteCandidates.add(candidate);
                    } else {
                        RtcClient.this.peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (RtcClient.this.peerConnection == null) {
                    return;
                }
                // The resulting onSetSuccess sees the remote description and drains the candidate
                // queue.
                RtcClient.this.peerConnection.setRemoteDescription(RtcClient.this.sdpObserver, sdp);
            }
        });
    }

    private void switchCameraInternal() {
        // Needs at least two cameras and a capturer; the null argument means no completion handler
        // is told the outcome.
        if ((this.numberOfCameras < 2) || (this.videoCapturer == null)) {
            return;
        }
        this.videoCapturer.switchCamera(null);
    }

    public void close() {
        // Disposes the peer connection before the video source, drops both tracks, cancels the
        // stats timer, and only then tells listeners about the close with this tag and user id.
        if (this.peerConnection != null) {
            this.peerConnection.dispose();
            this.peerConnection = null;
        }
        if (this.videoSource != null) {
            this.videoSource.dispose();
            this.videoSource = null;
        }
        this.localVideoTrack = null;
        this.remoteVideoTrack = null;
        // A cancelled Timer cannot schedule again, so stats stay off for this instance after
        // close.
        statsTimer.cancel();
        this.events.onPeerConnectionClosed(this.tagType, this.userID);
    }


    public PeerConnection getPeerConnection() {
        return this.peerConnection;
    }

    public void switchCamera() {
        switchCameraInternal();
    }

    private Timer statsTimer = new Timer();

    public void enableStatsEvents(boolean enable, int periodMs) {
        if (enable) {
            try {
                // The first run is immediate and then repeats every periodMs; each tick posts
                // getStats to the executor. A period that is not positive, or a timer already
                // cancelled, makes schedule throw, which is swallowed, so nothing is scheduled.
                statsTimer.schedule(new TimerTask() {
                    public void run() {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                getStats();
                            }
                        });
                    }
                }, 0, periodMs);
            } catch (Exception e) {
            }
        } else {
            // Cancelling is final for this Timer; a later call to enable fails silently in the
            // catch above.
            statsTimer.cancel();
        }
    }

    private void getStats() {
        if (peerConnection == null) {
            return;
        }
        // Stats come back on the StatsObserver and are forwarded with this client's tag and user
        // id; the null track asks for stats of the whole connection.
        peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                events.onPeerConnectionStatsReady(reports, tagType, userID);
            }
        }, null);
    }

    /**
     * Read in onCreateSuccess to decide whether preferCodec edits the SDP before it is applied.
     */
    private static String DEFAULT_VIDEO_CODEC = "VP9";

}
