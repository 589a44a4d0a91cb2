/*
 * Stand-in for the WebRTC engine (io.pristine:libjingle), whose native code does not load on the
 * JVM host. Only what the library calls, behaving as the engine does as seen from it.
 */
package org.webrtc;

import android.hardware.Camera;

/**
 * Cameras as android.hardware.Camera lists them, named "Camera <index>, Facing front|back".
 */
public class CameraEnumerationAndroid {

    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return "Camera " + index + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
    }

    public static String getNameOfFrontFacingDevice() {
        return getNameOfDevice("front");
    }

    public static String getNameOfBackFacingDevice() {
        return getNameOfDevice("back");
    }

    private static String getNameOfDevice(String facing) {
        for (int i = 0; i < getDeviceCount(); i++) {
            if (getDeviceName(i).endsWith(facing)) {
                return getDeviceName(i);
            }
        }
        return null;
    }
}
