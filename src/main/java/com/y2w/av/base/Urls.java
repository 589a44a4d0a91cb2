/*
 * Builds the meeting-room endpoint URLs from the configured host and port; the join URL expects a
 * room id appended.
 */
package com.y2w.av.base;

import java.io.Serializable;

public class Urls implements Serializable {
    /**
     * 基础路径
     */
    public static final String HOST_PORT = AVConfig.Host_Port;

    public static final String Av_Meeting_Create = HOST_PORT + "/v1/meetRooms/room";

    public static final String Av_Meeting_Join = HOST_PORT + "/v1/meetRooms/room/members/";
}
