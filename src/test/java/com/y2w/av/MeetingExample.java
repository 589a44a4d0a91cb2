/*
 * Runs two users through one meeting against a local MeetingServer: Alice creates a channel, joins
 * and opens audio and video, then Bob fetches the same channel by its id and joins, and both
 * leave. It asserts nothing beyond getting the channels; the named Events print each callback, so
 * the run can be followed in the output.
 */
package com.y2w.av;

import android.hardware.Camera;

import com.y2w.av.Meeting.Events;
import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.AVClient;
import com.y2w.av.lib.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The README's example: an app on the Robolectric host, with the server stand-in, as two users.
 * Run it with: mvn -B test -Dtest=MeetingExample
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingExample {

    @Test
    public void meeting() throws Exception {
        Meeting.startServer();
        // One camera at index 0 with default info, so openVideo has a device to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        AVClient.init(RuntimeEnvironment.getApplication());

        final LinkedBlockingQueue<Channel> channels = new LinkedBlockingQueue<>();
        AVBack.Result<Channel> back = new AVBack.Result<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                channels.add(channel);
            }

            @Override
            public void onError(Integer errorCode) {
                // Nothing is queued on an error, so the take below keeps waiting with no timeout.
                System.out.println("error " + errorCode);
            }
        };

        new AVClient("alice", "Alice", "", "alice-token").createChannel(back);
        Channel alice = channels.take();
        new Events(alice, "alice");
        alice.join();
        alice.openAudio();
        alice.openVideo();

        new AVClient("bob", "Bob", "", "bob-token").getChannel(alice.getChannelId(), back);
        Channel bob = channels.take();
        new Events(bob, "bob");
        bob.join();
        // Runs the main looper so both users' callbacks are delivered before Bob leaves.
        Meeting.idle(3000);

        bob.leave();
        Meeting.idle(1000);
        alice.leave();
    }
}
