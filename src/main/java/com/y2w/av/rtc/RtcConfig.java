/*
 * Fixed RTC settings, read when a factory builds its connection parameters; tagtype alone is not
 * final and can be changed at run time.
 */
package com.y2w.av.rtc;

/**
 * @说明: RTC 相关配置
 */

public class RtcConfig {
    public static String tagtype ="sharescreen";
    public static final String EXTRA_MEETINGID = 
            "org.appspot.apprtc.MEETINGID";
    public static final boolean videoCallEnabled = true;
    public static final int videoWidth =480;
    public static final int videoHeight =800;
    public static final int cameraFps = 15;
    public static final boolean captureQualitySlider = false;
    public static final int videoStartBitrate =1000;
    /**
     * An exact match for VP9, so the factory selects VP9 over its VP8 default.
     */
    public static final String videoCodec = "VP9";
    public static final String VP9 = "VP9";
    public static final String VP8 = "VP8";
    public static final boolean hwCodec = true;
    public static final boolean noAudioProcessing = true;
    /**
     * False makes the factory blacklist the device for OpenSLES.
     */
    public static final boolean useOpenSLES = false;
    public static final int audioStartBitrate =32;
    public static final String audioCodec = "OPUS";
    public static final boolean displayHud = false;
    public static final boolean commandLineRun = false;
    public static final int runTimeMs =0;


}
