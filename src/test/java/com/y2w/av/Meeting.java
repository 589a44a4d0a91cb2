/*
 * Helpers shared by the Robolectric tests. startServer runs a MeetingServer and publishes its
 * address through system properties. Back turns an asynchronous AVBack.Result into a blocking
 * take, and channel and result create or fetch a Channel through a new AVClient. Events records a
 * Channel's listener callbacks and polls for them while running the main looper through idle. Peer
 * joins a meeting as a plain WebSocket client of the server's router and waits for message types.
 */
package com.y2w.av;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.y2w.av.base.AVJson;
import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.AVClient;
import com.y2w.av.lib.AVMember;
import com.y2w.av.lib.Channel;
import com.y2w.av.model.WSCommand;

import meeting.MeetingServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helpers: the server stand-in, users of the library, and raw members on the socket. */
public class Meeting {

    /** Starts the server stand-in and points the library's settings at it. */
    public static MeetingServer startServer() throws Exception {
        MeetingServer server = MeetingServer.start(0, 0, 0);
        // Set only once the server is up, since its port is known only then: the loopback host,
        // the server's HTTP port and its url.
        System.setProperty("av.host", "127.0.0.1");
        System.setProperty("av.port", String.valueOf(server.httpPort()));
        System.setProperty("av.temp", server.url());
        return server;
    }

    /** Waits for an AVBack.Result: its value, or its error code. */
    public static class Back<T> extends AVBack.Result<T> {
        /**
         * Holds successes and error codes alike; every callback adds one entry, so a later take
         * sees a later answer.
         */
        private final BlockingQueue<Object> result = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(T t) {
            result.add(t);
        }

        @Override
        public void onError(Integer errorCode) {
            result.add(errorCode);
        }

        public Object take() throws InterruptedException {
            // Waits at most 20 seconds, so a missing answer fails the test instead of hanging it.
            Object value = result.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer", value);
            return value;
        }
    }

    /** A channel for uid: a new one when channelId is null, else the one with that id. */
    public static Channel channel(String uid, String channelId) throws InterruptedException {
        // The token is "token-" plus the uid, never empty; an error-code answer makes this cast
        // throw ClassCastException.
        return (Channel) result(new AVClient(uid, uid, "", "token-" + uid), channelId);
    }

    /** What createChannel (channelId null) or getChannel answers: a Channel or an error code. */
    public static Object result(AVClient client, String channelId) throws InterruptedException {
        Back<Channel> back = new Back<>();
        if (channelId == null) {
            client.createChannel(back);
        } else {
            client.getChannel(channelId, back);
        }
        return back.take();
    }

    /** Runs the main looper, where SIP events arrive, for a while. */
    public static void idle(long millis) throws InterruptedException {
        // Pumps the main looper about every 20 ms until the time is up; a millis of zero or less
        // runs no pass.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Records every listener callback of a channel as "kind event uid", " track" when a track
     * came, and prints it when the user has a name.
     */
    public static class Events implements Channel.OnMembersChangedListener {
        /**
         * Read and written only under this object's lock, by add, await and assertNone.
         */
        private final List<String> events = new ArrayList<>();
        private final String name;

        public Events(Channel channel) {
            this(channel, null);
        }

        public Events(Channel channel, String name) {
            this.name = name;
            channel.setOnMembersChangedListener(this);
            channel.setOnAudioListener(new Channel.OnAudioListener() {
                @Override
                public void onOpen(AVMember avMember) {
                    add("audio open " + avMember.getUid());
                }

                @Override
                public void onClose(AVMember avMember) {
                    add("audio close " + avMember.getUid());
                }

                @Override
                public void OnMute(AVMember avMember) {
                }

                @Override
                public void onError(int code) {
                }
            });
            channel.setOnVideoListener(new Channel.OnVideoListener() {
                @Override
                public void onOpen(AVMember avMember) {
                    // For example, A's video arriving with a track records "video open A track";
                    // without one it records just "video open A".
                    add("video open " + avMember.getUid() + (avMember.getVideoTrack() != null ? " track" : ""));
                }

                @Override
                public void onClose(AVMember avMember) {
                    add("video close " + avMember.getUid());
                }

                @Override
                public void onError(int code) {
                }
            });
            channel.setOnScreenListener(new Channel.OnScreenListener() {
                @Override
                public void onOpen(AVMember avMember) {
                    add("screen open " + avMember.getUid() + (avMember.getScreenTrack() != null ? " track" : ""));
                }

                @Override
                public void onClose(AVMember avMember) {
                    add("screen close " + avMember.getUid());
                }

                @Override
                public void onError(int code) {
                }
            });
        }

        private synchronized void add(String event) {
            events.add(event);
            if (name != null) {
                System.out.println(name + " got: " + event);
            }
        }

        public void await(String event) throws InterruptedException {
            // Up to 300 rounds of idle(100), about 30 seconds, running the looper between checks
            // so queued callbacks can arrive.
            for (int i = 0; i < 300; i++) {
                synchronized (this) {
                    if (events.contains(event)) {
                        return;
                    }
                }
                idle(100);
            }
            // Lists everything recorded so far, to show what came instead.
            fail("no " + event + " in " + events);
        }

        public synchronized void assertNone(String event) {
            assertFalse(event + " in " + events, events.contains(event));
        }

        @Override
        public void onJoin(AVMember avMember) {
            add("join " + avMember.getUid());
        }

        @Override
        public void onLeave(AVMember avMember) {
            add("leave " + avMember.getUid());
        }
    }

    /** A member that talks to the router directly, as another client would. */
    public static class Peer extends WebSocketClient {
        private final String uid;
        private final String channelId;
        private final BlockingQueue<String> types = new LinkedBlockingQueue<>();

        public Peer(MeetingServer server, String channelId, String uid) throws Exception {
            super(URI.create(server.meetRouter()));
            this.uid = uid;
            this.channelId = channelId;
            // The socket must be open before the join is sent; the constructor returns only after
            // the server answers with MemberStatusNotify.
            connectBlocking();
            send("joinChannel", uid);
            await("MemberStatusNotify");
        }

        public void send(String type, String senderId) {
            // senderId is passed twice; the last argument is an empty string.
            send(WSCommand.avCmd(WSCommand.WSRouteType.groupchat.toString(), type, channelId, senderId, senderId, ""));
        }

        public void await(String type) throws InterruptedException {
            // Consumes and drops every type before the wanted one, so a type already awaited is
            // gone for a later await; each message may take up to 20 seconds.
            for (String t = ""; !type.equals(t); ) {
                t = types.poll(20, TimeUnit.SECONDS);
                assertNotNull("no " + type, t);
            }
        }

        @Override
        public void onMessage(String message) {
            // Only the "type" field of each message is kept.
            types.add(new AVJson(message).getStr("type"));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
