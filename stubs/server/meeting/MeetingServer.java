/*
 * Stand-in for the meeting servers, which can't be had here: the HTTP room service, the WebSocket
 * signalling router with its media-server part, the SIP server's TCP port and the small helper
 * server that HttpTemp uses. Every answer is computed from what it was sent. Loopback only.
 */
package meeting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class MeetingServer {

    private static final String ROOM = "/v1/meetRooms/room";
    private static final String MEMBERS = ROOM + "/members/";

    /** A member of a room, known by its socket, with what it has open. */
    private static class Member {
        final String uid;
        boolean audioOpened, videoOpened, screenOpened;

        Member(String uid) {
            this.uid = uid;
        }
    }

    private final Map<String, Map<WebSocket, Member>> rooms = new HashMap<>();
    /** Answered offers, by socket, offer type and id, with the section that ICE runs on. */
    private final Map<List<Object>, String> answered = new HashMap<>();
    private final CountDownLatch routerStarted = new CountDownLatch(1);
    private final HttpServer http;
    private final Router router;
    private final ServerSocket audio;
    private String sharedId = "";

    private MeetingServer(int httpPort, int wsPort, int audioPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        audio = new ServerSocket(audioPort, 50, loopback);
        Thread audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!audio.isClosed()) {
                    // Each connection is closed without reading a request or writing a reply, so a
                    // SIP REGISTER sent here gets no response, unlike a SIP server, which answers
                    // each request with a status line.
                    try (Socket registration = audio.accept()) {
                        registration.getOutputStream().flush();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "audio");
        audioThread.setDaemon(true);
        audioThread.start();
        router = new Router(new InetSocketAddress(loopback, wsPort));
        router.setReuseAddr(true);
        router.start();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    http(exchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        http.start();
    }

    /** Starts on loopback; a port of 0 takes any free one. */
    public static MeetingServer start(int httpPort, int wsPort, int audioPort) throws Exception {
        MeetingServer server = new MeetingServer(httpPort, wsPort, audioPort);
        server.routerStarted.await();
        return server;
    }

    /** The base URL of the HTTP part, for HttpTemp's setting av.temp. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String meetRouter() {
        return "ws://127.0.0.1:" + router.getPort() + "/";
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() throws Exception {
        http.stop(0);
        router.stop();
        audio.close();
    }

    public static void main(String[] args) throws Exception {
        MeetingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("-Dav.host=127.0.0.1 -Dav.port=" + server.httpPort() + " -Dav.temp=" + server.url());
    }

    /** The room service and, under /set and /get, the helper server that HttpTemp uses. */
    private synchronized void http(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> form = form(exchange);
        if (path.equals("/set") || path.equals("/get")) {
            sharedId = path.equals("/set") ? form.getOrDefault("id", "") : sharedId;
            reply(exchange, 200, new JSONObject().put("id", sharedId));
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= "Bearer".length()) {
            reply(exchange, 401, new JSONObject().put("status", "401").put("message", "no bearer token"));
        } else if (path.equals(ROOM)) {
            String channelId = String.valueOf(1000 + rooms.size());
            rooms.put(channelId, new LinkedHashMap<WebSocket, Member>());
            reply(exchange, 200, room(channelId, form.get("userId")));
        } else if (path.startsWith(MEMBERS) && rooms.containsKey(path.substring(MEMBERS.length()))) {
            reply(exchange, 200, room(path.substring(MEMBERS.length()), form.get("userId")));
        } else {
            reply(exchange, 404, new JSONObject().put("status", "404").put("message", "no room " + path));
        }
    }

    private JSONObject room(String channelId, String userId) throws JSONException {
        return new JSONObject()
                .put("channelId", channelId)
                .put("audioServerAddr", "localhost")
                .put("audioServerPort", String.valueOf(audio.getLocalPort()))
                .put("audioServerPassword", UUID.randomUUID().toString())
                .put("stunServerAddr", "127.0.0.1")
                .put("stunServerPort", "3478")
                .put("turnServerAddr", "127.0.0.1")
                .put("turnServerPort", "3478")
                .put("turnServerUser", String.valueOf(userId))
                .put("turnServerPassword", UUID.randomUUID().toString())
                .put("meetRouter", meetRouter());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private class Router extends WebSocketServer {

        Router(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            routerStarted.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            synchronized (MeetingServer.this) {
                try {
                    signal(conn, text, new JSONObject(text));
                } catch (JSONException e) {
                    conn.send("{\"type\":\"error\"}");
                }
            }
        }
    }

    /**
     * The signalling router: state changes are kept for the sending socket's member and relayed
     * to the others; offers are answered by the media-server part.
     */
    private void signal(WebSocket conn, String text, JSONObject msg) throws JSONException {
        Map<WebSocket, Member> room = rooms.get(msg.optString("channelId"));
        String type = msg.optString("type");
        if (room == null) {
            conn.send(new JSONObject().put("type", "error").toString());
            return;
        }
        Member sender = room.get(conn);
        if (type.equals("joinChannel")) {
            JSONArray members = new JSONArray();
            for (Member other : room.values()) {
                members.put(new JSONObject().put("othermemberId", other.uid).put("audioOpened", other.audioOpened)
                        .put("videoOpened", other.videoOpened).put("screenOpened", other.screenOpened));
            }
            room.put(conn, new Member(msg.optString("senderId")));
            conn.send(new JSONObject().put("type", "MemberStatusNotify").put("channelId", msg.optString("channelId"))
                    .put("members", members).toString());
        } else if (type.equals("quitChannel")) {
            room.remove(conn);
        } else if (sender != null && type.matches("(open|close)(Audio|Video|Screen)")) {
            boolean open = type.startsWith("open");
            if (type.endsWith("Audio")) {
                sender.audioOpened = open;
            } else if (type.endsWith("Video")) {
                sender.videoOpened = open;
            } else {
                sender.screenOpened = open;
            }
        } else if (type.equals("presenterVideo") || type.equals("presenterScreen")) {
            answer(conn, type, "senderId", msg.optString("senderId"), msg.optString("sessionbescription"), null);
            return;
        } else if (type.equals("viewerVideo") || type.equals("viewerScreen")) {
            String presenterId = msg.optString("otheruserId");
            for (Member presenter : room.values()) {
                if (presenter.uid.equals(presenterId) && (type.equals("viewerVideo") ? presenter.videoOpened : presenter.screenOpened)) {
                    answer(conn, type, "otheruserId", presenterId, msg.optString("sessionbescription"), presenterId + " " + type);
                    return;
                }
            }
            conn.send(new JSONObject().put("type", "error").toString());
            return;
        } else if (type.endsWith("IceCandidate")) {
            // the media server reaches a client through a candidate it can read, then sends its own
            String offer = type.substring(0, type.length() - "IceCandidate".length());
            String idKey = offer.startsWith("presenter") ? "senderId" : "otheruserId";
            JSONObject candidate = msg.optJSONObject("iceCandidate");
            List<Object> key = Arrays.asList(conn, offer, msg.optString(idKey));
            if (candidate != null && candidate.optString("candidate").startsWith("candidate:") && answered.containsKey(key)) {
                // Unlike a media server gathering its own addresses, this stub answers with one
                // fixed loopback candidate on the WebSocket router's port, only once per answered
                // offer because the entry is removed.
                conn.send(new JSONObject().put("type", type).put(idKey, key.get(2))
                        .put("iceCandidate", new JSONObject().put("sdpMid", answered.remove(key)).put("sdpMLineIndex", 0)
                                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + router.getPort() + " typ host"))
                        .toString());
            }
            return;
        } else {
            return;
        }
        for (WebSocket other : room.keySet()) {
            if (other != conn) {
                other.send(text);
            }
        }
    }

    /**
     * Answers an offer: its sections with the direction flipped and, for a viewer, the
     * presenter's stream. One host candidate of the first section follows the client's.
     */
    private void answer(WebSocket conn, String type, String idKey, String uid, String offer, String msid)
            throws JSONException {
        StringBuilder answer = new StringBuilder();
        String mid = "";
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("a=msid:")) {
                continue;
            }
            answer.append(line.equals("a=sendonly") ? "a=recvonly" : line.equals("a=recvonly") ? "a=sendonly" : line).append("\r\n");
            if (line.startsWith("a=mid:")) {
                mid = mid.isEmpty() ? line.substring("a=mid:".length()) : mid;
                if (msid != null) {
                    answer.append("a=msid:").append(msid).append("\r\n");
                }
            }
        }
        conn.send(new JSONObject().put("type", type).put(idKey, uid).put("sessionbescription", answer.toString()).toString());
        answered.put(Arrays.asList(conn, type, uid), mid);
    }
}
