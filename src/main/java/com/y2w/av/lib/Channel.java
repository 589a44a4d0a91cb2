/*
 * Runs one user's session in a multi-party audio and video room, with WebSocket signaling, WebRTC
 * video and screen connections, and a SIP call for audio. parse builds the instance from the
 * server's JSON, creates the member list, shared EGL context, RTC manager and WebSocket client,
 * and starts connecting to meetRouter. Incoming signaling goes from OnWSChannelEvent into
 * messageReceiveDeal, which updates avMembers, opens or closes per-user connections in
 * rtcClientManage and fires the listeners. Local SDP and ICE from PeerConnectionListener go back
 * out through wsSend. A timer shared by all video attempts reopens any attempt whose ICE has not
 * connected after maxCount ticks.
 */
package com.y2w.av.lib;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.alexbbb.pjsipandroid.PJSIPAccountData;
import com.alexbbb.pjsipandroid.PJSIPAndroid;
import com.alexbbb.pjsipandroid.PJSIPAndroidAccount;
import com.alexbbb.pjsipandroid.PJSIPAndroidBroadcastReceiver;
import com.alexbbb.pjsipandroid.PJSIPAndroidCall;
import com.y2w.av.base.AVJson;
import com.y2w.av.base.WSClient;
import com.y2w.av.model.WSCommand;
import com.y2w.av.rtc.LooperExecutor;
import com.y2w.av.rtc.RtcClientManage;
import com.y2w.av.util.AVStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * Usable only through parse, since every setter is private; an instance made any other way has no
 * member list, RTC manager or WebSocket client.
 */
public class Channel {

    /**
     * The constant names, taken through toString(), are the tag strings that identify a connection
     * in rtcClientManage, in VideoRec and in every PeerConnectionListener callback.
     */
    enum TrackType{
        video,screen
    }

    private String TAG = Channel.class.getSimpleName();

    private Context context;

    /**
     * The order of steps matters. The member list must exist before any callback adds to it. The
     * STUN and TURN fields must be set before setRtcClientManage reads them. setWsClient creates
     * the looperExecutor that both wsConnect and openVideo use. wsConnect comes last, so
     * meetRouter is already set.
     */
    public  static Channel parse(Context context,AVJson avJson,String token,String uid,String name,String avatar){
        Channel channel = new Channel();
        channel.setContext(context);
        channel.setToken(token);
        channel.setUserId(uid);
        channel.setName(name);
        channel.setAvatar(avatar);
        channel.setChannelId(avJson.getStr("channelId"));
        // The value stored here serves openAudio as both host and realm, and onRegistration uses
        // it in the account ID. That ID must match the registered account.
        channel.setAudioServerAddr(AVStringUtil.getInternetAddress(avJson.getStr("audioServerAddr")));
        // Kept as text. openAudio parses it with Long.parseLong, so a non-numeric port throws
        // inside openAudio's try, and no SIP account is added.
        channel.setAudioServerPort(avJson.getStr("audioServerPort"));
        channel.setAudioLoginPassword(avJson.getStr("audioServerPassword"));
        channel.setStunServerAddr(avJson.getStr("stunServerAddr"));
        channel.setStunServerPort(avJson.getStr("stunServerPort"));
        channel.setTurnServerAddr(avJson.getStr("turnServerAddr"));
        channel.setTurnServerPort(avJson.getStr("turnServerPort"));
        channel.setTurnUserName(avJson.getStr("turnServerUser"));
        channel.setTurnPassword(avJson.getStr("turnServerPassword"));
        channel.setMeetRouter(avJson.getStr("meetRouter"));
        channel.setAvMembers();
        channel.setRootEglBase();
        channel.setRtcClientManage();
        channel.setWsClient();
        channel.wsConnect();
        return channel;
    }

    private void setContext(Context context){
        this.context = context;
    }

    private String token;

    private void setToken(String token) {
        this.token = token;
    }

    private String userId;

    private void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId(){
        return userId;
    }

    private String name;

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private String avatar;

    public String getAvatar() {
        return avatar;
    }

    private void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    private String channelId;

    public String getChannelId() {
        return channelId;
    }

    private void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * At most one entry per uid. addMember merges into an existing entry instead of appending, and
     * removeMember drops it by uid. It is changed from WebSocket messages, RTC callbacks and the
     * SIP receiver.
     */
    private List<AVMember> avMembers;

    private List<AVMember> getAvMembers() {
        return avMembers;
    }

    private void setAvMembers() {
        this.avMembers = new ArrayList<>();
    }

    private String audioServerAddr;

    private String getAudioServerAddr() {
        return audioServerAddr;
    }

    private void setAudioServerAddr(String audioServerAddr) {
        this.audioServerAddr = audioServerAddr;
    }

    private String audioServerPort;

    private String getAudioServerPort() {
        return audioServerPort;
    }

    private void setAudioServerPort(String audioServerPort) {
        this.audioServerPort = audioServerPort;
    }

    private String audioServerPassword;

    private String getAudioLoginPassword() {
        return audioServerPassword;
    }

    private void setAudioLoginPassword(String audioLoginPassword) {
        this.audioServerPassword = audioLoginPassword;
    }

    private String stunServerAddr;

    private String getStunServerAddr() {
        return stunServerAddr;
    }

    private void setStunServerAddr(String stunServerAddr) {
        this.stunServerAddr = stunServerAddr;
    }

    private String turnServerAddr;

    private String getTurnServerAddr() {
        return turnServerAddr;
    }

    private void setTurnServerAddr(String turnServerAddr) {
        this.turnServerAddr = turnServerAddr;
    }

    private String stunServerPort;

    private String getStunServerPort() {
        return stunServerPort;
    }

    private void setStunServerPort(String stunServerPort) {
        this.stunServerPort = stunServerPort;
    }

    private String turnServerPort;

    private String getTurnServerPort() {
        return turnServerPort;
    }

    private void setTurnServerPort(String turnServerPort) {
        this.turnServerPort = turnServerPort;
    }

    private String turnUserName;

    private String getTurnUserName() {
        return turnUserName;
    }

    private void setTurnUserName(String turnUserName) {
        this.turnUserName = turnUserName;
    }

    private String turnPassword;

    private String getTurnPassword() {
        return turnPassword;
    }

    private void setTurnPassword(String turnPassword) {
        this.turnPassword = turnPassword;
    }

    private String meetRouter;

    private String getMeetRouter() {
        return meetRouter;
    }

    private void setMeetRouter(String meetRouter) {
        this.meetRouter = meetRouter;
    }

    /**
     * One EGL context, handed to every RTC client factory that openVideo creates, so all video
     * connections share it.
     */
    private EglBase rootEglBase;

    private void setRootEglBase() {
        rootEglBase = EglBase.create();
    }

    //加入离开
    public interface OnMembersChangedListener{
        void onJoin(final AVMember avMember);
        void onLeave(final AVMember avMember);

    }

    //音频
    public interface OnAudioListener{
        void onOpen(final AVMember avMember);
        void onClose(final AVMember avMember);
        void OnMute(final AVMember avMember);
        void onError(final int code);
    }

    //视频
    public interface OnVideoListener {
        void onOpen(final AVMember avMember);
        void onClose(final AVMember avMember);
        void onError(final int code);
    }

    //共享
    public interface OnScreenListener {
        void onOpen(final AVMember avMember);
        void onClose(final AVMember avMember);
        void onError(final int code);
    }

    private OnMembersChangedListener onMembersChangedListener;

    public void setOnMembersChangedListener(OnMembersChangedListener onMembersChangedListener) {
        this.onMembersChangedListener = onMembersChangedListener;
    }

    private OnVideoListener onVideoListener;

    public void setOnVideoListener(OnVideoListener onVideoListener) {
        this.onVideoListener = onVideoListener;
    }

    private OnAudioListener onAudioListener;

    public void setOnAudioListener(OnAudioListener onAudioListener) {
        this.onAudioListener = onAudioListener;
    }

    private OnScreenListener onScreenListener;

    public void setOnScreenListener(OnScreenListener onScreenListener) {
        this.onScreenListener = onScreenListener;
    }

    /**
     * The one outgoing SIP call. onRegistration sets it only while it is null, so re-registration
     * does not dial again. closeAudio clears it, so the next successful registration does.
     */
    private PJSIPAndroidCall pjsipcall = null;

    //打开方法
    public void openAudio(){
        // The receiver is registered only once until closeAudio, so repeated calls do not stack
        // duplicate callbacks.
        if(mSipBroadCastRecv == null) {
            mSipBroadCastRecv = new PjsipBroadcastReceiver();
            mSipBroadCastRecv.register(context);
        }
        try {
            // Host and realm are both audioServerAddr, and the username is userId. onRegistration
            // rebuilds the account ID as "sip:"+userId+"@"+audioServerAddr, so these three values
            // must stay in step with that lookup.
            PJSIPAccountData account = new PJSIPAccountData();

            account.setHost(audioServerAddr);
            account.setPassword(audioServerPassword);
            account.setPort(Long.parseLong(audioServerPort));
            account.setRealm(audioServerAddr);
            account.setUsername(userId);
            account.setTcpTransport(true);

            // The registration result comes back to the receiver's onRegistration, which places
            // the call only on PJSIP_SC_OK. Any exception here, including a bad port, is printed
            // and nothing else happens.
            PJSIPAndroid.add(account);
        } catch(Exception cause){
            cause.printStackTrace();
        }
    }

    //关闭方法
    public void closeAudio(){
        try {
            // Failures are printed and swallowed, so the receiver is still unregistered and peers
            // are still told audio closed.
            PJSIPAndroid.shutdown();
        } catch(Exception cause){
            cause.printStackTrace();
        }
        // The next openAudio registers a new receiver and dials a new call.
        unregisterSipReceiver();
        pjsipcall = null;
        // Only peers are told; the local avMembers entry is not changed here.
        sendCloseAudio();
    }

    //打开方法
    public void openVideo(){
        // Publishes the local camera. The connection is tagged "video" with the user's own uid, so
        // PeerConnectionListener sends its offer as presenterVideo instead of viewerVideo.
        openVideo(context,TrackType.video.toString(),userId);
    }

    /**
     * Synchronized because it is called from callers, from the WebSocket handler and from the
     * timer thread through videoOpenDeal, which holds the same lock. Each call appends a new
     * VideoRec, even for a uid and tag already in the list. The timer is started before the
     * connection begins, so the attempt is counted from the next tick on.
     */
    private synchronized void openVideo(Context ctx,String tag,String uid){
        if(rtcClientManage != null){
            addVideoRecList(uid,tag);
            videoTimerOpen();
           rtcClientManage.addRtcClientFactory(ctx, looperExecutor, new PeerConnectionListener(),
                   rootEglBase.getEglBaseContext(),tag,uid,this);
            rtcClientManage.peerConnection(uid,tag);
        }
    }

    //关闭方法
    public void closeVideo(){
        // Peers are told first, then the local video connection is closed and the local member
        // entry is cleared through the private overload with TrackType.video.
        sendCloseVideo();
        closeVideo(userId);
    }

    //离开房间
    public void leave(){
        // Order: close all RTC connections, stop the retry timer so it cannot reopen one, drop the
        // SIP receiver, queue quitChannel, then disconnect the WebSocket.
        if(rtcClientManage != null) {
            rtcClientManage.closeClientFactory();
        }
        videoTimerClose();
        unregisterSipReceiver();
        sendLeaveRoom();
        wsClose();
    }

    //加入房间
    public void join(){
        // Only announces the join. The WebSocket task it queues runs on the same looperExecutor as
        // the connect task that parse queued.
        sendJoinRoom();
    }

    private RtcClientManage rtcClientManage;

    private void setRtcClientManage() {
        // Reads the STUN and TURN fields through their getters, so parse must set them before
        // calling this.
        rtcClientManage = new RtcClientManage(userId,getStunServerAddr(),getStunServerPort(),getTurnServerAddr(),getTurnServerPort(),getTurnUserName(),getTurnPassword());
    }

    private boolean speaker;

    public boolean isSpeaker() {
        return speaker;
    }

    /**
     * The voice-call volume saved by setSpeaker(true) and restored by setSpeaker(false). It starts
     * at 0. If the speakerphone was turned on some other way, turning it off here sets the
     * voice-call volume to 0.
     */
    private int currVolume = 0;

    /**
     * Turning the speaker on, when the speakerphone was off, saves the current voice-call volume
     * and raises it to the maximum. Turning it off restores the saved value. On the on-branch, the
     * speaker flag changes only if the speakerphone was off beforehand.
     */
    public void setSpeaker(boolean speaker) {
        if(speaker){
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The mode is set to MODE_IN_CALL on every true call, even when the speakerphone
                // is already on and nothing else changes.
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                if (!audioManager.isSpeakerphoneOn()) {
                    currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                            AudioManager.STREAM_VOICE_CALL);
                    this.speaker = speaker;
                }
            }catch (Exception cause){
                cause.printStackTrace();
            }
        }else{
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // On the off-branch the flag becomes false whenever an AudioManager is returned,
                // even if the speakerphone was already off.
                if(audioManager!=null) {
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                currVolume,
                                AudioManager.STREAM_VOICE_CALL);
                    }
                    this.speaker = speaker;
                }
            }catch (Exception cause){
                cause.printStackTrace();
            }
        }
    }

    private boolean mute;

    public boolean isMute() {
        return mute;
    }

    /**
     * Mutes the device microphone through AudioManager, which is device-wide and not tied to one
     * call. The flag changes only if no exception is thrown.
     */
    public void setMute(boolean mute) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(mute);
            this.mute = mute;
        }catch (Exception cause){
            cause.printStackTrace();
        }
    }

    /**
     * Acts only on the local user's connection, which is keyed by userId.
     */
    public void switchCamera() {
        if(rtcClientManage != null) {
            rtcClientManage.switchCamera(userId);
        }
    }

    /**
     * Most overrides only delegate to the superclass; the room logic is in onRegistration and
     * onCallState. A new instance is made for each openAudio after closeAudio or leave, so
     * firstConfirmed resets once per audio session.
     */
    class PjsipBroadcastReceiver extends PJSIPAndroidBroadcastReceiver{

        private boolean firstConfirmed = true;

        @Override
        protected Context getReceiverContext() {
            return super.getReceiverContext();
        }

        @Override
        public void register(Context ctx) {
            super.register(ctx);
        }

        @Override
        public void unregister(Context ctx) {
            super.unregister(ctx);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onRegistration(String accountID, pjsip_status_code registrationStateCode) {
            super.onRegistration(accountID, registrationStateCode);
            // Any status other than PJSIP_SC_OK is ignored after the superclass sees it.
            if(registrationStateCode.equals(pjsip_status_code.PJSIP_SC_OK)){
                  try {
                      // Built from the same username and host that openAudio set on the account.
                      PJSIPAndroidAccount pjsipAccount = PJSIPAndroid.get("sip:"+userId+"@"+audioServerAddr);
                      if (pjsipcall==null){
                          // The call target is "id" followed by the channelId, so each channel
                          // dials its own destination.
                          pjsipcall = pjsipAccount.addOutgoingCall("id"+channelId);
                      }
                  }catch (Exception cause){
                      cause.printStackTrace();
                  }
            }
        }

        @Override
        public void onIncomingCall(String accountID, int callID, String displayName, String remoteUri) {
            super.onIncomingCall(accountID, callID, displayName, remoteUri);
        }

        @Override
        public void onCallState(String accountID, int callID, pjsip_inv_state callStateCode) {
            super.onCallState(accountID, callID, callStateCode);
            Log.i(TAG,"--onCallState:"+callStateCode);
            // Only the CONFIRMED state matters. firstConfirmed makes the announcement, member
            // update, listener call and speaker switch happen once per receiver, even if the call
            // is confirmed again.
            if(callStateCode.equals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)){
                if(firstConfirmed) {
                    firstConfirmed = false;
                    sendOpenAudio();
                    // The local user is recorded with audio open. If an entry for userId already
                    // exists, addMember keeps that entry and ignores this audio flag.
                    AVMember avMember = new AVMember();
                    avMember.setUid(userId);
                    avMember.setAudioOpened(true);
                    addMember(avMember);
                    if (onAudioListener != null) {
                        onAudioListener.onOpen(avMember);
                    }
                    Log.i(TAG,"--sendOpenAudio");
                    // Called on the receiver's callback thread, so the speaker is switched on and
                    // the voice-call volume is raised to maximum as soon as audio is up.
                    setSpeaker(true);
                }
            }
        }
    }

    private PjsipBroadcastReceiver mSipBroadCastRecv;

    /**
     * Clears the field after unregistering, so a second call, as in closeAudio followed by leave,
     * does nothing.
     */
    private void unregisterSipReceiver(){
        if(mSipBroadCastRecv != null) {
            mSipBroadCastRecv.unregister(context);
            mSipBroadCastRecv = null;
        }
    }

    private Timer videoTimer;

    private TimerTask videoTask;

    /**
     * Pending video connection attempts. Each is dropped once its ICE connects or it is closed, or
     * it is replaced by a fresh attempt after maxCount ticks.
     */
    private List<VideoRec> videoRecList;

    /**
     * One attempt for a uid and tag. trackOk is set by videoConnected, and count is the number of
     * timer ticks this attempt has waited.
     */
    class VideoRec{
        String userId;
        String tagType;
        boolean trackOk;
        int count;
        int times;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getTagType() {
            return tagType;
        }

        public void setTagType(String tagType) {
            this.tagType = tagType;
        }

        public boolean isTrackOk() {
            return trackOk;
        }

        public void setTrackOk(boolean trackOk) {
            this.trackOk = trackOk;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getTimes() {
            return times;
        }

        public void setTimes(int times) {
            this.times = times;
        }
    }

    /**
     * Example with the 1000 ms period: count goes from 0 to 10 over ticks at 0 to 9 seconds, so on
     * the tick at 10 seconds count is no longer below 10, and the attempt is reopened if ICE has
     * not connected.
     */
    private int maxCount=10;

    private void addVideoRecList(String userId,String tagType){
        if(videoRecList==null){
            videoRecList = new ArrayList<>();
        }
        VideoRec videoRec = new VideoRec();
        videoRec.setUserId(userId);
        videoRec.setTagType(tagType);
        videoRec.setTrackOk(false);
        videoRec.setCount(0);
        videoRec.setTimes(0);
        videoRecList.add(videoRec);
    }

    /**
     * Returns at once when a timer exists, so one daemon timer serves every attempt. It first runs
     * immediately and then every 1000 ms, until videoOpenDeal finds the list empty or
     * videoTimerClose runs.
     */
    private void videoTimerOpen(){
        try {
            if(videoTimer!=null){
                return;
            }
            if(videoTimer == null){
                videoTimer = new Timer(true);
                videoTask = new TimerTask() {
                    @Override
                    public void run() {
                        videoOpenDeal();
                    }
                };
                videoTimer.schedule(videoTask, 0,1000);
            }else{
                videoTimer.cancel();
                videoTimer = null;
                videoTimer = new Timer(true);
                videoTask = null;
                videoTask = new TimerTask() {
                    @Override
                    public void run() {
                        videoOpenDeal();
                    }
                };
                videoTimer.schedule(videoTask, 0,2000);
            }
        }catch (Exception ex){

        }
    }

    //未连通的视频等待maxCount次后重新打开
    private synchronized void videoOpenDeal(){
        if(videoRecList == null ||videoRecList.size()==0){
            videoTimerClose();
            return;
        }
        List<VideoRec> tempList = new ArrayList<>();
        for(VideoRec videoRec:videoRecList){
            tempList.add(videoRec);
        }
        for (VideoRec videoRec:tempList){
            if(videoRec.isTrackOk()){
                // Connected or closed attempts leave the list here, one tick after videoConnected
                // marks them.
                videoRecList.remove(videoRec);
            }else{
                if(videoRec.getCount()<maxCount){
                    // Removing and re-appending moves the attempt to the end of the list with its
                    // count raised by one; only the processing order changes.
                    videoRecList.remove(videoRec);
                    videoRec.setCount(videoRec.getCount()+1);
                    videoRecList.add(videoRec);
                }else{
                        videoRecList.remove(videoRec);
                        // openVideo appends a fresh VideoRec with count 0 and starts a new
                        // connection through rtcClientManage for the same uid and tag.
                        openVideo(context, videoRec.getTagType(), videoRec.getUserId());
                }
            }
        }
    }

    /**
     * The lone stop path for the timer; cancel() ends its thread, and clearing the fields lets
     * videoTimerOpen create a new timer.
     */
    private void videoTimerClose(){
        try {
            if(videoTimer!=null) {
                videoTimer.cancel();
                videoTimer = null;
                videoTask = null;
            }
        }catch (Exception ex){

        }
    }

    /**
     * Marks only the first record matching both uid and tag. If openVideo added duplicates, the
     * later ones keep counting until their own retry.
     */
    private synchronized void videoConnected(String uid,String tag){
        for(VideoRec videoRec:videoRecList){
            if(videoRec.getUserId().equals(uid) && videoRec.getTagType().equals(tag)){
                videoRec.setTrackOk(true);
                break;
            }
        }
    }

    /**
     * Created in setWsClient. It runs WebSocket connect and send tasks and is also handed to every
     * RTC client factory.
     */
    private LooperExecutor looperExecutor;

    private WSClient wsClient;

    private void setWsClient() {
        looperExecutor = new LooperExecutor();
        wsClient = new WSClient(looperExecutor, new OnWSChannelEvent());
    }

    /**
     * Connecting runs as a task on looperExecutor instead of on the caller's thread.
     */
    private void wsConnect(){
        if(wsClient!=null){
            looperExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    wsClient.connect(meetRouter);
                }
            });
        }
    }

    /**
     * Messages are queued on looperExecutor, so they go out in call order after the connect task
     * that parse queued.
     */
    private void wsSend(final String str){
        if(wsClient!=null){
            looperExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    wsClient.send(str);
                }
            });
        }
    }

    /**
     * Unlike connect and send, the disconnect runs directly on the caller's thread.
     */
    private void wsClose(){
        if(wsClient!=null){
            wsClient.disconnect(true);
        }
    }

    //socket回调
    private final class OnWSChannelEvent implements WSClient.WebSocketChannelEvents{

        @Override
        public void onWebSocketMessage(String msg) {
            messageReceiveDeal(msg);
            Log.i(TAG,"--ws message"+msg);
        }

        @Override
        public void onWebSocketClose() {
            Log.i(TAG,"--ws closed");
        }

        @Override
        public void onWebSocketError(String description) {
            Log.i(TAG,"--ws Error"+description);
        }
    }

    /**
     * Dispatches on the JSON "type" field, compared with WSCmdType names. An empty message is
     * ignored, and a type that matches no branch does nothing.
     */
    private void messageReceiveDeal(String msg){
        if(AVStringUtil.isEmpty(msg)) return;
        AVJson avJson = new AVJson(msg);
        String type = avJson.getStr("type");
        // The new member carries only the sender's uid. If the uid is already known, addMember
        // keeps the existing entry unchanged.
        if(WSCommand.WSCmdType.joinChannel.toString().equals(type)){   //成员进入
            WSCommand.AVCmd avCmd = WSCommand.AVCmd.parse(avJson);
            AVMember avMember = new AVMember();
            avMember.setUid(avCmd.getSenderId());
            addMember(avMember);
            if(onMembersChangedListener!=null){
                onMembersChangedListener.onJoin(avMember);
            }
        }else if(WSCommand.WSCmdType.quitChannel.toString().equals(type)) { //退出
            WSCommand.AVCmd avCmd = WSCommand.AVCmd.parse(avJson);
            AVMember avMember = new AVMember();
            avMember.setUid(avCmd.getSenderId());
            removeMember(avCmd.getSenderId());
            if(onMembersChangedListener!=null){
                onMembersChangedListener.onLeave(avMember);
            }
        }else if(WSCommand.WSCmdType.openAudio.toString().equals(type)) { //打开音频
            WSCommand.AVCmd avCmd = WSCommand.AVCmd.parse(avJson);
            AVMember avMember = new AVMember();
            avMember.setUid(avCmd.getSenderId());
            addMember(avMember);
            if(onAudioListener!=null){
                onAudioListener.onOpen(avMember);
            }
        }else if(WSCommand.WSCmdType.closeAudio.toString().equals(type)) { //关闭音频
            WSCommand.AVCmd avCmd = WSCommand.AVCmd.parse(avJson);
            AVMember avMember = new AVMember();
            avMember.setUid(avCmd.getSenderId());
            if(onAudioListener!=null){
                onAudioListener.onClose(avMember);
            }
        }else if(WSCommand.WSCmdType.presenterVideo.toString().equals(type)) {  //对端接收推流
            String sdp = avJson.getStr("sessionbescription");
            String uid = avJson.getStr("senderId");
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER,sdp);
            rtcClientManage.setRemoteDescription(sessionDescription,uid,TrackType.video.toString());
        }else if(WSCommand.WSCmdType.presenterVideoIceCandidate.toString().equals(type)) { //对端接收ice
            // The candidate's mid, line index and SDP line are rebuilt from the nested
            // "iceCandidate" object and applied to the sender's video connection.
            AVJson candidateJson = avJson.get("iceCandidate");
            IceCandidate iceCandidate = new IceCandidate(candidateJson.getStr("sdpMid"),candidateJson.getInt("sdpMLineIndex"), candidateJson.getStr("candidate"));
            String uid = avJson.getStr("senderId");
            rtcClientManage.addRemoteIceCandidate(iceCandidate,uid,TrackType.video.toString());
        }else if(WSCommand.WSCmdType.openVideo.toString().equals(type)) { //打开视频
            WSCommand.AVCmd avCmd = WSCommand.AVCmd.parse(avJson);
            // A peer began publishing, so a receiving connection for that peer is started. Its
            // offer then leaves as viewerVideo through PeerConnectionListener.
            openVideo(context,TrackType.video.toString(),avCmd.getSenderId());
        }else if(WSCommand.WSCmdType.closeVideo.toString().equals(type)) { //关闭视频
            WSCommand.AVCmd avCmd = WSCommand.AVCmd.parse(avJson);
            closeVideo(avCmd.getSenderId());
        }else if(WSCommand.WSCmdType.viewerVideo.toString().equals(type)) { //对端接收拉流视频
            String sdp = avJson.getStr("sessionbescription");
            // For viewer answers and candidates, the connection is found by "otheruserId", the
            // user whose stream is viewed, instead of "senderId".
            String uid = avJson.getStr("otheruserId");

            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            rtcClientManage.setRemoteDescription(sessionDescription, uid, TrackType.video.toString());
        }else if(WSCommand.WSCmdType.viewerVideoIceCandidate.toString().equals(type)) {  //接收拉流video ice
            AVJson candidateJson = avJson.get("iceCandidate");
            IceCandidate iceCandidate = new IceCandidate(candidateJson.getStr("sdpMid"),candidateJson.getInt("sdpMLineIndex"), candidateJson.getStr("candidate"));
            String uid = avJson.getStr("otheruserId");
            rtcClientManage.addRemoteIceCandidate(iceCandidate,uid,TrackType.video.toString());
        }else if(WSCommand.WSCmdType.openScreen.toString().equals(type)) { //打开屏幕分享
            WSCommand.AVCmd avCmd = WSCommand.AVCmd.parse(avJson);
            // Same as openVideo above, except the receiving connection is tagged "screen".
            openVideo(context,TrackType.screen.toString(),avCmd.getSenderId());
        }else if(WSCommand.WSCmdType.closeScreen.toString().equals(type)) { //关闭屏幕分享
            WSCommand.AVCmd avCmd = WSCommand.AVCmd.parse(avJson);
            // Closes only the sender's screen connection and leaves its video connection open.
            closeVideo(avCmd.getSenderId(),TrackType.screen);
        }else if(WSCommand.WSCmdType.presenterScreen.toString().equals(type)) {  //对端接收推流屏幕分享
            String sdp = avJson.getStr("sessionbescription");
            String uid = avJson.getStr("senderId");
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER,sdp);
            rtcClientManage.setRemoteDescription(sessionDescription,uid,TrackType.screen.toString());
        }else if(WSCommand.WSCmdType.presenterScreenIceCandidate.toString().equals(type)) { //对端接收ice
            AVJson candidateJson = avJson.get("iceCandidate");
            IceCandidate iceCandidate = new IceCandidate(candidateJson.getStr("sdpMid"),candidateJson.getInt("sdpMLineIndex"), candidateJson.getStr("candidate"));
            String uid = avJson.getStr("senderId");
            rtcClientManage.addRemoteIceCandidate(iceCandidate,uid,TrackType.screen.toString());
        }else if(WSCommand.WSCmdType.viewerScreen.toString().equals(type)) {  //对端接收拉流屏幕分享
            String sdp = avJson.getStr("sessionbescription");
            String uid = avJson.getStr("otheruserId");

            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER,sdp);
            rtcClientManage.setRemoteDescription(sessionDescription,uid,TrackType.screen.toString());
        }else if(WSCommand.WSCmdType.viewerScreenIceCandidate.toString().equals(type)) { //接收拉流screen ice
            AVJson candidateJson = avJson.get("iceCandidate");
            IceCandidate iceCandidate = new IceCandidate(candidateJson.getStr("sdpMid"),candidateJson.getInt("sdpMLineIndex"), candidateJson.getStr("candidate"));
            String uid = avJson.getStr("otheruserId");
            rtcClientManage.addRemoteIceCandidate(iceCandidate,uid,TrackType.screen.toString());
        }else if(WSCommand.WSCmdType.MemberStatusNotify.toString().equals(type)) { //成员状态通知
             // Each listed member gets receiving connections for whichever of video and screen it
             // has open, and onJoin fires for every entry, known or not. Example: if "u1" is
             // already stored with videoOpened false and the notify says true, the stored flag
             // stays false until onTrack brings a track, because addMember copies only tracks.
             List<AVJson> members = avJson.getList("members");
             for(AVJson data:members){
                 boolean audioOpen=data.getBool("audioOpened");
                 boolean videoOpen=data.getBool("videoOpened");
                 boolean screenOpen=data.getBool("screenOpened");
                 String otherId = data.getStr("othermemberId");
                 if(videoOpen){
                     openVideo(context,TrackType.video.toString(),otherId);
                 }
                 if(screenOpen){
                     openVideo(context,TrackType.screen.toString(),otherId);
                 }
                 AVMember avMember = new AVMember();
                 avMember.setUid(otherId);
                 avMember.setAudioOpened(audioOpen);
                 avMember.setVideoOpened(videoOpen);
                 avMember.setScreenOpened(screenOpen);
                 addMember(avMember);
                 if(onMembersChangedListener!=null){
                     onMembersChangedListener.onJoin(avMember);
                 }
             }

        }else if(WSCommand.WSCmdType.error.toString().equals(type)) { //错误

        }
    }

    //关闭视频
    private void closeVideo(String senderId){
        // Defaults to the camera track; screen closes go through the two-argument form.
        closeVideo(senderId,TrackType.video);
    }

    //关闭视频或屏幕分享
    private void closeVideo(String senderId,TrackType trackType){
        // The connection is closed first, then the retry record is marked, then the member entry
        // is cleared. If the uid is not in avMembers, only the first two steps happen and no
        // listener fires.
        if(rtcClientManage!=null){
            rtcClientManage.closeClientFactory(senderId,trackType.toString());
        }
        // A closed connection is not reopened by the retry timer.
        if(videoRecList!=null){
            videoConnected(senderId,trackType.toString());
        }

        int index =-1;
        for(int i=0;i<avMembers.size();i++){
            if(senderId.equals(avMembers.get(i).getUid())){
                index=i;
                break;
            }
        }
        // Screen closes clear only the screen track and flag; every other type clears the video
        // track and flag. The listener gets the stored entry, not a new object.
        if(index>=0 && trackType==TrackType.screen) {
            avMembers.get(index).setScreenTrack(null);
            avMembers.get(index).setScreenOpened(false);
            if(onScreenListener!=null){
                onScreenListener.onClose(avMembers.get(index));
            }
        }else if(index>=0) {
            avMembers.get(index).setVideoTrack(null);
            avMembers.get(index).setVideoOpened(false);
            if(onVideoListener!=null){
                onVideoListener.onClose(avMembers.get(index));
            }
        }
    }

    //新增一员
    private synchronized void addMember(AVMember avMember){
        int index =-1;
        for(int i=0;i<avMembers.size();i++){
            if(avMember.getUid().equals(avMembers.get(i).getUid())){
                index=i;
                break;
            }
        }
        if(index<0){
            avMembers.add(avMember);
        }else{
            AVMember temp = avMembers.get(index);
            avMembers.remove(index);
            if(avMember.getVideoTrack()!=null){
                temp.setVideoTrack(avMember.getVideoTrack());
                temp.setVideoOpened(true);
            }
            if(avMember.getScreenTrack()!=null){
                temp.setScreenTrack(avMember.getScreenTrack());
                temp.setScreenOpened(true);
            }
            avMembers.add(index,temp);
        }
    }

    //删除一员
    private synchronized void removeMember(String uid){
        int index =-1;
        for(int i=0;i<avMembers.size();i++){
            if(uid.equals(avMembers.get(i).getUid())){
                index=i;
                break;
            }
        }
        if(index>=0 && index<avMembers.size()) {
            avMembers.remove(index);
        }
    }

    //加入房间
    private void sendJoinRoom(){
        // Each of these send helpers builds a groupchat avCmd from channelId, userId, name and
        // avatar, differing only in the command type, and queues it through wsSend.
        String msg = WSCommand.avCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.joinChannel.toString(),channelId,userId,name,avatar);
        wsSend(msg);
    }

    //离开房间
    private void sendLeaveRoom(){
        String msg = WSCommand.avCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.quitChannel.toString(),channelId,userId,name,avatar);
        wsSend(msg);
    }

    //打开音频
    private void sendOpenAudio(){
        String msg = WSCommand.avCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.openAudio.toString(),channelId,userId,name,avatar);
        wsSend(msg);
    }

    //关闭音频
    private void sendCloseAudio(){
        String msg = WSCommand.avCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.closeAudio.toString(),channelId,userId,name,avatar);
        wsSend(msg);
    }

    //打开视频
    private void sendOpenVideo(){
        String msg = WSCommand.avCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.openVideo.toString(),channelId,userId,name,avatar);
        wsSend(msg);
    }

    //关闭视频
    private void sendCloseVideo(){
        String msg = WSCommand.avCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.closeVideo.toString(),channelId,userId,name,avatar);
        wsSend(msg);
    }

    //接收视频
    private void sendViewer(String toUid,String sessions){
        String msg = WSCommand.avVideoSdpCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.viewerVideo.toString(),channelId,toUid,userId,sessions,token);
        wsSend(msg);
    }

    //视频流回调
    private class PeerConnectionListener implements RtcClientManage.PeerConnectionEvents{

        @Override
        public void onLocalDescription(SessionDescription sessionDescription, String tag, String uid) {
            // For the local uid, only a "video" tag sends an offer, as presenterVideo; a local
            // connection with another tag sends nothing. For remote uids, any tag other than
            // "video" is sent as viewerScreen.
            if(userId.equals(uid)){ //是自己
                if(TrackType.video.toString().equals(tag)){
                    wsSend(WSCommand.avVideoSdpCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.presenterVideo.toString(),channelId,uid,
                            userId,sessionDescription.description,token));
                }
            }else{
                if(TrackType.video.toString().equals(tag)){
                    wsSend(WSCommand.avVideoSdpCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.viewerVideo.toString(),channelId,uid,
                            userId,sessionDescription.description,token));
                }else{
                    wsSend(WSCommand.avVideoSdpCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.viewerScreen.toString(),channelId,uid,
                            userId,sessionDescription.description,token));
                }
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate, String tag, String uid) {
            if(userId.equals(uid)){ //是自己
                // Local candidates go out as presenterVideoIceCandidate whatever the tag, through
                // avIceCmd, which takes no target uid. Remote-connection candidates name the
                // viewed uid and pick video or screen by tag.
                wsSend(WSCommand.avIceCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.presenterVideoIceCandidate.toString(),channelId,userId,
                        iceCandidate.sdpMLineIndex,iceCandidate.sdp,iceCandidate.sdpMid));
            }else{
                if(TrackType.video.toString().equals(tag)) {
                    wsSend(WSCommand.avIceOtherCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.viewerVideoIceCandidate.toString(), channelId, uid, userId,
                            iceCandidate.sdpMLineIndex, iceCandidate.sdp, iceCandidate.sdpMid));
                }else{
                    wsSend(WSCommand.avIceOtherCmd(WSCommand.WSRouteType.groupchat.toString(), WSCommand.WSCmdType.viewerScreenIceCandidate.toString(), channelId, uid, userId,
                            iceCandidate.sdpMLineIndex, iceCandidate.sdp, iceCandidate.sdpMid));
                }
            }
        }

        @Override
        public void onIceConnected(String tag, String uid) {
            // Marks the matching retry record, so the next timer tick drops it instead of
            // reopening the connection.
            videoConnected(uid,tag);
            Log.i(TAG,"onIceConnected");
        }

        @Override
        public void onIceCompleted(String tag, String uid) {
            // Peers are told the local video is open only once the local connection's ICE
            // completes. On receiving openVideo they start their own viewing connections.
            if(userId.equals(uid)){ //是自己
                sendOpenVideo();
            }
            Log.i(TAG,"onIceCompleted");
        }

        @Override
        public void onIceDisconnected(String tag, String uid) {
            Log.i(TAG,"onIceDisconnected");
        }

        @Override
        public void onPeerConnectionClosed(String tag, String uid) {
            Log.i(TAG,"onPeerConnectionClosed");
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] statsReports, String tag, String uid) {
            Log.i(TAG,"onPeerConnectionStatsReady");
        }

        @Override
        public void onPeerConnectionError(String description, String tag, String uid) {
            Log.i(TAG,"onPeerConnectionError");
        }

        @Override
        public void onTrack(VideoTrack videoTrack, String tag, String uid) {
            // The incoming track goes into a new AVMember, and addMember merges it into any stored
            // entry for the uid. The listener gets this new object. A tag other than "video" or
            // "screen" adds nothing and fires no listener.
            AVMember avMember = new AVMember();
            avMember.setUid(uid);
           if(TrackType.video.toString().equals(tag)) {
               avMember.setVideoTrack(videoTrack);
               avMember.setVideoOpened(true);
               addMember(avMember);
               if(onVideoListener!=null){
                   onVideoListener.onOpen(avMember);
               }
           }else if(TrackType.screen.toString().equals(tag)){
               avMember.setScreenTrack(videoTrack);
               avMember.setScreenOpened(true);
               addMember(avMember);
               if(onScreenListener!=null){
                   onScreenListener.onOpen(avMember);
               }
           }
            Log.i(TAG,"onTrack");
        }
    }

    //sdp处理
    private String sdpReceiveDelVp8(String sdpDescription){
        String newsdpDescription = sdpDescription;
        String needDeletestart ="a=rtpmap:100 VP8/90000";
        String needDeleteend="a=rtpmap:101 VP9/90000";
        int index1 = sdpDescription.indexOf(needDeletestart);
        int index2 = sdpDescription.indexOf(needDeleteend);
        if(index1>-1){
            newsdpDescription=sdpDescription.substring(0,index1)
                    +sdpDescription.substring(index2,sdpDescription.length());
        }
        return newsdpDescription;
    }

    private String sdpReceiveDelVp9(String sdpDescription){
        String newsdpDescription = sdpDescription;
        String needDeletestart ="a=rtpmap:100 VP8/90000";
        String needDeleteend="a=rtpmap:101 VP9/90000";
        int index1 = sdpDescription.indexOf(needDeletestart);
        int index2 = sdpDescription.indexOf(needDeleteend);
        if(index1>-1){
            newsdpDescription=sdpDescription.substring(0,index1)
                    +sdpDescription.substring(index2,sdpDescription.length());
        }
        return newsdpDescription;
    }

}
