/*
 * Stand-in for the WebRTC engine (io.pristine:libjingle), whose native code does not load on the
 * JVM host. Only what the library calls, behaving as the engine does as seen from it.
 */
package org.webrtc;

import android.hardware.Camera;

/**
 * Captures from one camera, opened through android.hardware.Camera.
 */
public class VideoCapturerAndroid {
    private int cameraId;
    private Camera camera;

    private VideoCapturerAndroid(int cameraId) {
        this.cameraId = cameraId;
        this.camera = Camera.open(cameraId);
    }

    /**
     * A null name takes the first camera; an unknown one gives no capturer.
     */
    public static VideoCapturerAndroid create(String name) {
        for (int i = 0; i < CameraEnumerationAndroid.getDeviceCount(); i++) {
            if (name == null || name.equals(CameraEnumerationAndroid.getDeviceName(i))) {
                return new VideoCapturerAndroid(i);
            }
        }
        return null;
    }

    /**
     * Moves to the next camera; switchDone, when given, runs once it is open.
     */
    public void switchCamera(Runnable switchDone) {
        if (CameraEnumerationAndroid.getDeviceCount() < 2) {
            return;
        }
        release();
        cameraId = (cameraId + 1) % CameraEnumerationAndroid.getDeviceCount();
        camera = Camera.open(cameraId);
        if (switchDone != null) {
            switchDone.run();
        }
    }

    void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
