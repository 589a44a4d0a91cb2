/*
 * Holds the conference state of one connected member as plain fields with getters and setters: the
 * user id, separate flags for audio opened, audio muted, video opened and screen sharing, and the
 * WebRTC tracks used to show that member's camera and shared screen. Nothing here checks the flags
 * against each other, so a member can be muted while audio is marked closed.
 */
package com.y2w.av.lib;

import org.webrtc.VideoTrack;

/**
 * 连接到会议中的成员,一个组件对象是一个连接者
 */
public class AVMember {
    //用户id
    String uid;
    //音频打开
    boolean audioOpened;
    //音频静音
    boolean audioMuted;
    //视频打开
    boolean videoOpened;
    //屏幕分享打开
    boolean screenOpened;
    //视频组件,用于显示视频
    VideoTrack videoTrack;
    //屏幕分享组件,用于显示屏幕分享
    VideoTrack screenTrack;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isAudioOpened() {
        return audioOpened;
    }

    public void setAudioOpened(boolean audioOpened) {
        this.audioOpened = audioOpened;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public boolean isVideoOpened() {
        return videoOpened;
    }

    public void setVideoOpened(boolean videoOpened) {
        this.videoOpened = videoOpened;
    }

    public boolean isScreenOpened() {
        return screenOpened;
    }

    public void setScreenOpened(boolean screenOpened) {
        this.screenOpened = screenOpened;
    }

    public VideoTrack getScreenTrack() {
        return screenTrack;
    }

    public void setScreenTrack(VideoTrack screenTrack) {
        this.screenTrack = screenTrack;
    }

    /**
     * Returns the track last set, or null if none was set; getScreenTrack behaves the same way for
     * the shared screen.
     */
    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }
}
