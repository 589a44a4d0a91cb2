/*
 * Builds the WebRTC objects for one remote peer and one tag type. The constructor stores the STUN
 * and TURN settings, then queues a task on the LooperExecutor that creates a PeerConnectionFactory
 * and wraps it in a single RtcClient. peerConnection, switchCamera, close and closeclient queue
 * their work on the same executor as that setup task. setRemoteDescription and
 * addRemoteIceCandidate call the client directly on the caller's thread. The factory, the ICE
 * server list, the executor and the events listener are shared with the client this class creates.
 */
package com.y2w.av.rtc;

import android.content.Context;

import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * @说明: 返回RTC客户端实例工厂类
 */

public class RtcClientFactory {

    /**
     * Immutable bundle of media settings, filled from RtcConfig; setup reads videoCodec,
     * videoCodecHwAcceleration and useOpenSLES from it.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean useOpenSLES;

        public PeerConnectionParameters(boolean videoCallEnabled,
                                        int videoStartBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean useOpenSLES) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.useOpenSLES = useOpenSLES;
        }
    }

    /**
     * Every task of this class is queued here, including the setup task that assigns factory and
     * rtcclient.
     */
    private final LooperExecutor executor;
    /**
     * Field trial string passed to initializeFieldTrials before the factory is built.
     */
    private static final String FIELD_TRIAL_AUTOMATIC_RESIZE = "WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/";
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String VIDEO_CODEC_H264 = "H264";
    private RtcClient rtcclient;
    private RtcClient currentClient=null;
    private RtcClient sharescreenClient;
    private PeerConnectionParameters peerConnectionParameters;
    private RtcClientManage.PeerConnectionEvents events;
    /**
     * Shared with the RtcClient; createPeerConnectionFactory appends one STUN and one TURN entry
     * each time it runs.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    private PeerConnectionFactory factory;
    private String userId;
    private String myId;
    private String stunServerAddr;
    private String stunServerPort;
    private String turnServerAddr;
    private String turnServerPort;
    private String turnUserName;
    private String turnPassword;
    private String preferredVideoCodec;
    private EglBase.Context renderEGLContext;
    private  String tagType;

    public String getTagType() {
        return tagType;
    }

    public String getUserId() {
        return userId;
    }

    public RtcClientFactory(final Context context, LooperExecutor executor, final RtcClientManage.PeerConnectionEvents events,
                            final EglBase.Context renderEGLContext, final String tagType,
                            final String userID, final String myId,
                            String stunServerAddr, String stunServerPort, String turnServerAddr, String turnServerPort,
                            String turnUserName, String turnPassword) {

        this.tagType = tagType;
        this.myId = myId;
        this.userId = userID;
        this.stunServerAddr=stunServerAddr;
        this.stunServerPort=stunServerPort;
        this.turnServerAddr=turnServerAddr;
        this.turnServerPort=turnServerPort;
        this.turnUserName=turnUserName;
        this.turnPassword=turnPassword;
        this.executor = executor;
        // Setup runs on the executor, so rtcclient and factory stay null until this task has run;
        // the factory is created first because addRtcClient hands it to the new client.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionFactory(context, events, renderEGLContext);
                addRtcClient(tagType, userID, myId);
            }
        });
    }

    /**
     * Stores the listener and render context, builds the parameters from RtcConfig and two ICE
     * servers from the stored addresses, then creates the factory.
     */
    public void createPeerConnectionFactory(Context context,RtcClientManage.PeerConnectionEvents events,EglBase.Context renderEGLContext) {


        this.events = events;
        this.renderEGLContext=renderEGLContext;
        peerConnectionParameters = new PeerConnectionParameters(
                RtcConfig.videoCallEnabled, RtcConfig.videoStartBitrate, RtcConfig.videoCodec,
                RtcConfig.hwCodec, RtcConfig.audioStartBitrate, RtcConfig.audioCodec,
                RtcConfig.noAudioProcessing, RtcConfig.useOpenSLES);
        factory = null;
        currentClient = null;
        sharescreenClient=null;


         // For example, address host and port 3478 give stun:host:3478 and
         // turn:host:3478?transport=udp, with the TURN entry also carrying the user name and
         // password.
         PeerConnection.IceServer stunServer = new PeerConnection.IceServer("stun:"+stunServerAddr+":"+stunServerPort);
         PeerConnection.IceServer turnServer = new PeerConnection.IceServer("turn:"+turnServerAddr+":"+turnServerPort+"?transport=udp", turnUserName, turnPassword);
        iceServers.add(stunServer);
        iceServers.add(turnServer);

        createPeerConnectionFactoryInternal(context);
    }

    /**
     * Picks the preferred codec, sets OpenSLES use and initialises the Android globals, all before
     * the factory object is constructed.
     */
    private void createPeerConnectionFactoryInternal(Context context) {
        PeerConnectionFactory.initializeFieldTrials(FIELD_TRIAL_AUTOMATIC_RESIZE);
        // VP8 is the default; only an exact, case-sensitive VP9 or H264 changes it, so
        // RtcConfig.videoCodec set to VP9 yields VP9, while null or any other name keeps VP8.
        preferredVideoCodec = VIDEO_CODEC_VP8;
        if(peerConnectionParameters.videoCodec != null) {
            if(peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_VP9)) {
                preferredVideoCodec = VIDEO_CODEC_VP9;
            } else if(peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_H264)) {
                preferredVideoCodec = VIDEO_CODEC_H264;
            }
        }
        // Blacklisting the device turns OpenSLES off; with RtcConfig.useOpenSLES false this branch
        // passes true.
        if(!peerConnectionParameters.useOpenSLES) {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        } else {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        }
        // A failure is reported; the factory below is created either way.
        if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, peerConnectionParameters.videoCodecHwAcceleration)) {
            events.onPeerConnectionError("Failed to initializeAndroidGlobals", tagType, userId);
        }

        factory = new PeerConnectionFactory();


    }

    /**
     * Replaces any previous client; the new one shares this object's factory, events, executor and
     * ICE list, so factory must already be set.
     */
    public void addRtcClient(String tagtype,String userID,String myId){

        this.rtcclient=new RtcClient(tagtype,userID,myId,factory, events, executor, iceServers);

    }

    public RtcClient getRtcclient(){
        return rtcclient;
    }

    /**
     * Creates the peer connection with the render EGL context stored during setup, then starts
     * negotiation with an offer; the offer needs the connection, so the order matters.
     */
    public void peerConnection(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                rtcclient.createPeerConnection(renderEGLContext);
                rtcclient.createOffer();
            }
        });

    }

    public void switchCamera(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The check runs on the executor thread, so a client that stopped sending video
                // before the task ran is left alone.
                if (rtcclient.getIsSendVideo()) {
                    rtcclient.switchCamera();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not the executor, so the setup task must already have assigned
     * rtcclient.
     */
    public void setRemoteDescription(SessionDescription sdp){
        rtcclient.setRemoteDescription(sdp);

    }

    public void addRemoteIceCandidate(IceCandidate candidate){
        rtcclient.addRemoteIceCandidate(candidate);

    }

    /**
     * Runs on the executor, after the construction task, and closes the client before disposing
     * of the factory that created it; the null check stops a second call from disposing twice.
     */
    public void close(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                rtcclient.close();
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
            }
        });
    }

    /**
     * Closes only the client; unlike close, the factory stays alive.
     */
    public void closeclient(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                rtcclient.close();
            }
        });
    }
}
