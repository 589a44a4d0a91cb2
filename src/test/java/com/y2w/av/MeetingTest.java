/*
 * Tests meetings on one MeetingServer that is started once for the class and shared by every test,
 * so a channel id stored through HttpTemp stays on it for later tests. Each test calls
 * AVClient.init first and builds channels with the Meeting helpers. Results are checked by waiting
 * for recorded callback texts such as "join P" or "video open A track", by Peer message types, and
 * through Robolectric shadows of the camera and the audio manager.
 */
package com.y2w.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.AudioManager;

import com.y2w.av.Meeting.Back;
import com.y2w.av.Meeting.Events;
import com.y2w.av.Meeting.Peer;
import com.y2w.av.lib.AVClient;
import com.y2w.av.lib.AVErrorCode;
import com.y2w.av.lib.AVMember;
import com.y2w.av.lib.Channel;
import com.y2w.av.util.HttpTemp;

import meeting.MeetingServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MeetingTest {

    private static MeetingServer server;

    private Channel a;
    private Channel b;
    private Events ea;
    private Events eb;
    private Peer peer;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Meeting.startServer();
    }

    @Before
    public void init() {
        AVClient.init(RuntimeEnvironment.getApplication());
    }

    /** Cameras of the device, in order, by the way they face. */
    static void cameras(int... facings) {
        // Camera ids follow the argument order, so cameras(FRONT, BACK) makes 0 the front camera
        // and 1 the back.
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /**
     * A creates a meeting, member P joins it directly on the socket, then A joins and B, who gets
     * the meeting by its id; each join is seen before the next.
     */
    private void meet() throws Exception {
        a = Meeting.channel("A", null);
        ea = new Events(a);
        peer = new Peer(server, a.getChannelId(), "P");
        // P is already in the meeting, so A's join reports it as "join P".
        a.join();
        ea.await("join P");
        b = Meeting.channel("B", a.getChannelId());
        eb = new Events(b);
        b.join();
        // B joins last and is told of both earlier members; only then does A see B's join.
        eb.await("join P");
        eb.await("join A");
        ea.await("join B");
    }

    @Test
    public void membersJoinAndLeave() throws Exception {
        meet();
        b.leave();
        ea.await("leave B");
        // P sees B's leave as a quitChannel message on its socket.
        peer.await("quitChannel");
    }

    @Test
    public void createAndGetAnswerErrorCodes() throws Exception {
        // An empty token gives EC_PARAMETER_ERROR, and so does an empty channel id; an id the
        // server has no room for gives the HTTP 500 code.
        assertEquals(AVErrorCode.EC_PARAMETER_ERROR, Meeting.result(new AVClient("A", "A", "", ""), null));
        assertEquals(AVErrorCode.EC_PARAMETER_ERROR, Meeting.result(new AVClient("A", "A", "", "token"), ""));
        assertEquals(AVErrorCode.EC_HTTP_ERROR_500, Meeting.result(new AVClient("A", "A", "", "token"), "no-such-room"));
    }

    @Test
    public void initThenAudioOpensForEveryoneAndCloses() throws Exception {
        meet();
        a.openAudio();
        ea.await("audio open A");
        eb.await("audio open A");
        assertTrue(a.isSpeaker());
        a.closeAudio();
        eb.await("audio close A");
        // and opens again
        ea = new Events(a);
        // Fresh recorders start empty, so the awaits below need new callbacks and can't be met by
        // those of the first opening.
        eb = new Events(b);
        a.openAudio();
        ea.await("audio open A");
        eb.await("audio open A");
    }

    @Test
    public void videoIsViewedByTheOthersAndCloses() throws Exception {
        cameras(Camera.CameraInfo.CAMERA_FACING_FRONT);
        meet();
        a.openVideo();
        ea.await("video open A track");
        eb.await("video open A track");
        a.closeVideo();
        ea.await("video close A");
        eb.await("video close A");
    }

    /** The connection threads of the engine's clients: their stats timers. */
    static int statsTimers() {
        int timers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer threads are named "Timer-" plus a number and are non-daemon by
            // default.
            timers += !thread.isDaemon() && thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return timers;
    }

    @Test
    public void videoClosedRightAfterOpeningStaysClosed() throws Exception {
        cameras(Camera.CameraInfo.CAMERA_FACING_FRONT);
        meet();
        // Counted after meet, so only timers started later change the number.
        int timers = statsTimers();
        final CountDownLatch closed = new CountDownLatch(1);
        // on the channel's own thread, before the connection is built
        a.setOnMembersChangedListener(new Channel.OnMembersChangedListener() {
            @Override
            public void onJoin(AVMember avMember) {
                // Open and close run back to back inside the callback.
                a.openVideo();
                a.closeVideo();
                closed.countDown();
            }

            @Override
            public void onLeave(AVMember avMember) {
            }
        });
        // Q's join fires the onJoin above on A.
        new Peer(server, a.getChannelId(), "Q");
        assertTrue(closed.await(20, TimeUnit.SECONDS));
        // past the retry timer's wait
        Meeting.idle(12000);
        // B never saw A's video, and the timer count is back to the one taken before.
        eb.assertNone("video open A track");
        assertEquals(timers, statsTimers());
    }

    @Test
    public void screenOfAnotherMemberClosesApartFromItsVideo() throws Exception {
        meet();
        // P announces its video and then its screen; B gets a track for each.
        peer.send("openVideo", "P");
        peer.send("openScreen", "P");
        eb.await("video open P track");
        eb.await("screen open P track");
        peer.send("closeScreen", "P");
        eb.await("screen close P");
        // Closing the screen leaves P's video open for B.
        eb.assertNone("video close P");
        peer.send("closeVideo", "P");
        eb.await("video close P");
    }

    @Test
    public void lateJoinerViewsTheVideoAndScreenAlreadyOpen() throws Exception {
        cameras(Camera.CameraInfo.CAMERA_FACING_FRONT);
        a = Meeting.channel("A", null);
        peer = new Peer(server, a.getChannelId(), "P");
        a.join();
        a.openVideo();
        // Waits until the router relays A's openVideo to P, so A's video is open before B joins.
        peer.await("openVideo");
        peer.send("openScreen", "P");
        b = Meeting.channel("B", a.getChannelId());
        eb = new Events(b);
        b.join();
        eb.await("join A");
        eb.await("video open A track");
        // B learns of both open streams through its join alone, since no open was sent after it.
        eb.await("screen open P track");
    }

    @Test
    public void viewerOfAClosedVideoIsRetriedUntilItOpens() throws Exception {
        meet();
        Peer x = new Peer(server, a.getChannelId(), "X");
        eb.await("join X");
        // P tells of X's video, which X has not opened: B's viewer offer gets an error
        peer.send("openVideo", "X");
        Meeting.idle(2000);
        eb.assertNone("video open X track");
        // X's video opens while B is told of P's only: just the retry timer asks for X again
        x.send("openVideo", "P");
        eb.await("video open P track");
        eb.await("video open X track");
    }

    @Test
    public void speakerRaisesTheCallVolumeAndPutsItBack() throws Exception {
        a = Meeting.channel("A", null);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // A known starting volume, so setSpeaker(false) can be checked to restore it.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        a.setSpeaker(true);
        assertTrue(a.isSpeaker() && audio.isSpeakerphoneOn());
        // Turning the speaker on raises the call volume to the stream's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        a.setSpeaker(false);
        assertFalse(a.isSpeaker() || audio.isSpeakerphoneOn());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void muteGoesToTheMicrophone() throws Exception {
        a = Meeting.channel("A", null);
        a.setMute(true);
        assertTrue(a.isMute());
        // The mute state is checked on the system AudioManager as well as on the channel.
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).isMicrophoneMute());
    }

    @Test
    public void switchCameraMovesToTheOtherCamera() throws Exception {
        cameras(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK);
        a = Meeting.channel("A", null);
        ea = new Events(a);
        a.openVideo();
        ea.await("video open A track");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        a.switchCamera();
        // The other camera opens off the test thread, so the last opened id is polled up to 100
        // times, 50 ms apart, until it leaves 0.
        for (int i = 0; i < 100 && ShadowCamera.getLastOpenedCameraId() == 0; i++) {
            Meeting.idle(50);
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void httpTempSharesAChannelId() throws Exception {
        Back<String> set = new Back<>();
        HttpTemp.setChannelId("1234", set);
        // The server answers a set with "ok" and a later get with the id that was set.
        assertEquals("ok", set.take());
        Back<String> get = new Back<>();
        HttpTemp.getChannelId(get);
        assertEquals("1234", get.take());
        Back<String> empty = new Back<>();
        HttpTemp.setChannelId("", empty);
        assertEquals(AVErrorCode.EC_PARAMETER_ERROR, empty.take());
    }
}
