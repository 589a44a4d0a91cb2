/*
 * Wraps conference setup for one signed-in user. init stores an application Context in a static
 * field and starts the PJSIP library. Each instance then builds an HttpClient from its identity
 * and that Context. Channel creation and lookup go straight to that HttpClient, with results
 * delivered through AVBack.Result.
 */
package com.y2w.av.lib;

import android.content.Context;

import com.alexbbb.pjsipandroid.PJSIPAndroid;
import com.y2w.av.base.HttpClient;

/**
 * 对于音视频会议的操作,都可以通过这个类的对象来完成,属于高层操作
 */
public class AVClient {

    private String uid;//myId
    private String name;
    private String avatar;
    private String token;
    private static Context _context;
    private HttpClient httpClient;

    public AVClient(String uid, String name, String avatar, String token) {
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
        this.token = token;
        // _context is read here, at construction time, so init must run first; otherwise the
        // HttpClient receives a null Context.
        httpClient = new HttpClient(_context, this.uid, this.name, this.avatar, this.token);
    }

    /**
     * 初始化 AVClient 所需的必备组件,仅需要初始化一次
     */
    public static void init(Context context) {
        _context = context;
        if (context != null) {
            PJSIPAndroid.initialize(context, context.getPackageName());
        }
    }


    /**
     * 创建Channel,该方式是直接通过http方式实现的
     */
    public void createChannel(AVBack.Result<Channel> back) {
        httpClient.meetingCreate(back);
    }

    /**
     * 获取Channel,该方式是直接通过http方式实现的
     */
    public void getChannel(String channelID, AVBack.Result<Channel> back) {
        httpClient.meetingJoin(channelID, back);
    }
}
