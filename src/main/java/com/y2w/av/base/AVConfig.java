/*
 * Holds connection constants; the host and port come from the av.host and av.port system
 * properties when the class loads, or else from built-in defaults.
 */
package com.y2w.av.base;

public class AVConfig {

    /**
     * 访问域名 基础路径
     */
    public static final String WS_Host = System.getProperty("av.host", "192.168.0.165");

    /**
     * 访问端口 基础路径
     */
    public static final String WS_Port = System.getProperty("av.port", "88");

    public static final String Host_Port = "http://" + WS_Host + ":" + WS_Port;

    /**
     * 令牌前缀
     */
    public static final String Token_Prefix = "Bearer ";

    public static final String Device_Type = "Android";

}
