/*
 * Keeps a list of RtcClientFactory objects, each identified by a remote user id and a tag type,
 * and routes signalling calls to the matching one. A caller adds a factory first, then calls
 * peerConnection, passes the remote session description and ICE candidates with the same pair, and
 * finally closes it. Lookups are linear scans that stop at the first match, and a call whose pair
 * matches no entry does nothing. The STUN and TURN settings given to the constructor are passed to
 * every factory it creates.
 */
package com.y2w.av.rtc;

import android.content.Context;

import com.y2w.av.lib.Channel;

import java.util.ArrayList;
import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * @说明: 返回多个RTC客户端实例工厂类
 */
public class RtcClientManage {

    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    private String myId;
    /**
     * Holds at most one entry per userId and tagType pair, because addRtcClientFactory checks for
     * the pair first.
     */
    private ArrayList<RtcClientFactory> rtcClientFactorylist=new ArrayList<>();
    private RtcClientFactory currentClientFactory = null;
    private RtcClientFactory sharescreenClientFactory;
    private String stunServerAddr;
    private String stunServerPort;
    private String turnServerAddr;
    private String turnServerPort;
    private String turnUserName;
    private String turnPassword;



    public RtcClientManage(String myId,
                                    String stunServerAddr, String stunServerPort, String turnServerAddr, String turnServerPort,
                                    String turnUserName, String turnPassword){
        this.myId=myId;
        this.stunServerAddr=stunServerAddr;
        this.stunServerPort=stunServerPort;
        this.turnServerAddr=turnServerAddr;
        this.turnServerPort=turnServerPort;
        this.turnUserName=turnUserName;
        this.turnPassword=turnPassword;
    }

    /**
     * A pair already in the list is ignored, so a repeated add leaves the first factory and its
     * connection untouched. A new factory queues its own setup on the executor, so it is listed
     * before its client exists.
     */
    public void addRtcClientFactory(Context context, LooperExecutor executor, PeerConnectionEvents events,
                                    final EglBase.Context renderEGLContext, final String tagType,
                                    final String userID, Channel channel){
         boolean exists=false;
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            // equals is called on the stored values, so each factory needs a non-null userId and
            // tagType; stored (u1, video) and a call with (u1, sharescreen) do not match.
            if( rtcClientFactorylist.get(i).getUserId().equals(userID)
                    && rtcClientFactorylist.get(i).getTagType().equals(tagType)){
                exists=true;
                break;
            }
        }
         if (exists){
             return;
         }

        // userID is the remote peer, myId the local user.
        RtcClientFactory rtcClientFactory=new RtcClientFactory( context,  executor,  events,
                 renderEGLContext,  tagType,userID,  myId,
                stunServerAddr,  stunServerPort,  turnServerAddr,  turnServerPort,
                turnUserName,  turnPassword);

        rtcClientFactorylist.add(rtcClientFactory);

    }

    public  void peerConnection(String userID,String tagType){
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if( rtcClientFactorylist.get(i).getUserId().equals(userID)
                    && rtcClientFactorylist.get(i).getTagType().equals(tagType)){
                rtcClientFactorylist.get(i).peerConnection();
                break;
            }
        }
    }

    public  void setRemoteDescription(SessionDescription sdp,String userID,String tagType){
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if( rtcClientFactorylist.get(i).getUserId().equals(userID)
                    && rtcClientFactorylist.get(i).getTagType().equals(tagType)){
                rtcClientFactorylist.get(i).setRemoteDescription(sdp);
                break;
            }
        }
    }

    public  void addRemoteIceCandidate(IceCandidate candidate,String userID,String tagType){
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if( rtcClientFactorylist.get(i).getUserId().equals(userID)
                    && rtcClientFactorylist.get(i).getTagType().equals(tagType)){
                rtcClientFactorylist.get(i).addRemoteIceCandidate(candidate);
                break;
            }
        }
    }

    /**
     * The close is queued on the factory's executor, but the entry is removed at once, so a later
     * add for the same pair can create a new factory before the old one has finished closing.
     */
    public  void closeClientFactory(String userId,String tagType){

        int index=-1;
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if( rtcClientFactorylist.get(i).getUserId().equals(userId)
                    && rtcClientFactorylist.get(i).getTagType().equals(tagType)){
                rtcClientFactorylist.get(i).close();
                index=i;
                break;
            }
        }
       // index stays -1 when nothing matched, so nothing is removed.
       if (index>=0 && index<rtcClientFactorylist.size()){
           rtcClientFactorylist.remove(index);
       }

    }

    /**
     * Queues a close for every factory, which also disposes each PeerConnectionFactory, then
     * empties the list.
     */
    public  void closeClientFactory(){
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            rtcClientFactorylist.get(i).close();
        }
        rtcClientFactorylist.clear();
    }

    /**
     * Matches on user id alone, ignoring tag type, and takes the first entry whose client sends
     * video; getRtcclient is read on the caller's thread, so that factory's setup task must
     * already have run.
     */
    public void switchCamera(String userId){
        for (int i = 0; i < rtcClientFactorylist.size(); i++) {
            if( rtcClientFactorylist.get(i).getUserId().equals(userId)
                    && rtcClientFactorylist.get(i).getRtcclient().getIsSendVideo()){
                rtcClientFactorylist.get(i).switchCamera();
                break;
            }
        }
    }

    /**
     * Listener handed to every factory and its client; when a factory reports an error it passes
     * its own tagType and userId, so a listener can map the callback back to a list entry.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription( SessionDescription sdp, String tagType, String userId);
        void onIceCandidate( IceCandidate candidate,String tagType, String userId);
        void onIceConnected(String tagType, String userId);
        void onIceCompleted(String tagType, String userId);
        void onIceDisconnected(String tagType, String userId);
        void onPeerConnectionClosed(String tagType, String userId);
        void onPeerConnectionStatsReady(StatsReport[] reports,String tagType, String userId);
        void onPeerConnectionError(String description,String tagType, String userId);
        void onTrack(VideoTrack track, String tagType, String userId);
    }
}
