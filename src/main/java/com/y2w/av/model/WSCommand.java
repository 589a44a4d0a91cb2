/*
 * Builds and parses the JSON text messages of the audio and video signalling channel. Each static
 * builder fills a fresh JSONObject with routetype, type, channelId and senderId, plus its own
 * payload, and returns it as a string. The payload is the sender name and avatar for plain
 * commands, an SDP and token for video descriptions, or a nested candidate object for ICE. The two
 * enums list the command kinds and route kinds, and AVCmd reads the identity fields written by
 * avCmd back out of a received message.
 */
package com.y2w.av.model;

import com.y2w.av.base.AVJson;

import org.json.JSONObject;

public class WSCommand {

    /**
     * Builds the identity-only message: the name and avatar are sent as senderName and
     * senderAvatarUrl, the same keys AVCmd.parse reads back.
     */
    public static String avCmd(String routeType, String type, String channelId,
                               String senderId, String username, String avatar) {
        // Android's JSONObject removes a key whose value is null, so a null argument leaves that
        // key out of the message rather than sending a null value.
        JSONObject jo = new JSONObject();
        try {
            jo.put("routetype", routeType);
            jo.put("type", type);
            jo.put("channelId", channelId);
            jo.put("senderId", senderId);
            jo.put("senderName", username);
            jo.put("senderAvatarUrl", avatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    //send Initial video link 初始化视频链接
    public static String avVideoCmd(String routeType, String type, String channelId,
                                    String senderId, String sdp, String token) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("routetype", routeType);
            jo.put("type", type);
            jo.put("channelId", channelId);
            jo.put("senderId", senderId);
            jo.put("sessionbescription", sdp);
            jo.put("mytoken", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    //send ICE Candidate
    public static String avIceCmd(String routeType, String type, String channelId,
                                  String senderId, int iceSdpMLineIndex, String iceCandidate, String iceSdpMid) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("routetype", routeType);
            jo.put("type", type);
            jo.put("channelId", channelId);
            jo.put("senderId", senderId);
            // The candidate is nested as a JSON object, not as a string, so the receiver reads it
            // as a sub-object with three fields.
            jo.put("iceCandidate", avIceCandidateCmd(iceSdpMLineIndex, iceCandidate, iceSdpMid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    //build ICE Candidate object
    private static JSONObject avIceCandidateCmd(int iceSdpMLineIndex,
                                                String iceCandidate, String iceSdpMid) {
        // Uses the field names sdpMLineIndex, candidate and sdpMid, matching the three values an
        // org.webrtc IceCandidate carries, with the line index kept as a number.
        JSONObject candidate = new JSONObject();
        try {
            candidate.put("sdpMLineIndex", iceSdpMLineIndex);
            candidate.put("candidate", iceCandidate);
            candidate.put("sdpMid", iceSdpMid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return candidate;
    }

    //receive for other user sdp
    public static String avVideoSdpCmd(String routeType, String type, String channelId,
                                       String userId, String senderId, String sdp, String token) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("routetype", routeType);
            jo.put("type", type);
            jo.put("channelId", channelId);
            // Unlike avVideoCmd, this adds otheruserId beside senderId, naming a second user of
            // the same channel alongside the sender.
            jo.put("otheruserId", userId);
            jo.put("senderId", senderId);
            jo.put("sessionbescription", sdp);
            jo.put("mytoken", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    //receive for other user ICE
    public static String avIceOtherCmd(String routeType, String type, String channelId,
                                       String userId, String senderId, int iceSdpMLineIndex,
                                       String iceCandidate, String iceSdpMid) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("routetype", routeType);
            jo.put("type", type);
            jo.put("channelId", channelId);
            // Same pairing of otheruserId and senderId as avVideoSdpCmd, combined with the nested
            // candidate object used by avIceCmd.
            jo.put("otheruserId", userId);
            jo.put("senderId", senderId);
            jo.put("iceCandidate", avIceCandidateCmd(iceSdpMLineIndex, iceCandidate, iceSdpMid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * Besides join, quit, open, close, status and error kinds, the constants come in presenter and
     * viewer variants for camera video and for screen sharing, each paired with a matching
     * IceCandidate kind.
     */
    public enum WSCmdType {
        joinChannel,
        quitChannel,
        openAudio,
        closeAudio,
        presenterVideo,
        presenterVideoIceCandidate,
        openVideo,
        closeVideo,
        viewerVideo,
        viewerVideoIceCandidate,
        MemberStatusNotify,
        error,
        openScreen,
        closeScreen,
        presenterScreen,
        presenterScreenIceCandidate,
        viewerScreen,
        viewerScreenIceCandidate,
    }

    public enum WSRouteType {
        groupchat,
    }

    /**
     * Holds the fields common to received commands; parse copies exactly six keys, the ones avCmd
     * writes, and keeps no SDP or candidate payload.
     */
    public static class AVCmd {
        String routeType;
        String type;
        String channelId;
        String senderId;
        private String name;
        private String avatar;

        public static AVCmd parse(AVJson json) {
            AVCmd cmd = new AVCmd();
            cmd.setRouteType(json.getStr("routetype"));
            cmd.setType(json.getStr("type"));
            cmd.setChannelId(json.getStr("channelId"));
            cmd.setSenderId(json.getStr("senderId"));
            cmd.setName(json.getStr("senderName"));
            cmd.setAvatar(json.getStr("senderAvatarUrl"));
            return cmd;
        }

        public String getRouteType() {
            return routeType;
        }

        public void setRouteType(String routeType) {
            this.routeType = routeType;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getSenderId() {
            return senderId;
        }

        public void setSenderId(String senderId) {
            this.senderId = senderId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
