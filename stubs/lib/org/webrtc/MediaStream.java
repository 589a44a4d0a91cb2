/*
 * Stand-in for the WebRTC engine (io.pristine:libjingle), whose native code does not load on the
 * JVM host. Only what the library calls, behaving as the engine does as seen from it.
 */
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final String label;
    /** This stand-in carries no audio, so the list stays empty. */
    public final LinkedList<Object> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
