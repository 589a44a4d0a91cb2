/*
 * Runs two meeting-room requests, create and join, for one user whose id, name, avatar and token
 * are fixed at construction. Each call queues its work on the AVThread network pool and returns at
 * once, and the callback later fires on that worker thread. The worker checks its inputs and posts
 * the user id and device type with the token. It then sorts the reply into either a Channel built
 * by Channel.parse or an error code.
 */
package com.y2w.av.base;

import android.content.Context;

import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.AVErrorCode;
import com.y2w.av.lib.Channel;
import com.y2w.av.util.AVHttpUtil;
import com.y2w.av.util.AVStringUtil;
import com.y2w.av.util.AVThread;

import java.util.HashMap;
import java.util.Map;

public class HttpClient {
    private Context context;
    private String uid;
    private String name;
    private String avatar;
    private String token;

    public HttpClient(Context context, String uid, String name, String avatar, String token) {
        this.context = context;
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
        this.token = token;
    }

    public void meetingCreate(AVBack.Result<Channel> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {

                    // An empty uid or token stops the work before any request is sent.
                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token)) {
                        resultCallBack.onError(AVErrorCode.EC_PARAMETER_ERROR);
                        return;
                    } else {
                        Map<String, String> params = new HashMap<>();
                        params.put("userId", uid);
                        params.put("deviceType", AVConfig.Device_Type);

                        result = AVHttpUtil.post(token, Urls.Av_Meeting_Create, params);
                    }
                } catch (Exception e) {
                    // Any failure while sending or reading is reported as a network error,
                    // whatever its cause, and ends the task so no parsing follows.
                    resultCallBack.onError(AVErrorCode.EC_NETWORK_ERROR);
                    return;
                }

                AVJson json = new AVJson(result);
                // an answer that is no JSON object, such as an empty body or an error page, is no room
                if (json.toJSONObject() == null) {
                    resultCallBack.onError(AVErrorCode.EC_UNKNOWN);
                    return;
                }
                String status = json.getStr("status");
                String message = json.getStr("message");

                // a response carrying status and message is an error report
                if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                    // Success needs only one of status or message to be missing, so a room body
                    // with neither field reaches Channel.parse with the full reply.
                    resultCallBack.onSuccess(Channel.parse(context, json, token, uid, name, avatar));
                } else {
                    // For example, status "500" with a message gives 500, which is above zero and
                    // maps to the 500 error; a status of "0" or below maps to unknown.
                    int key = Integer.parseInt(status);
                    if (key > 0) {
                        resultCallBack.onError(AVErrorCode.EC_HTTP_ERROR_500);
                    } else {
                        resultCallBack.onError(AVErrorCode.EC_UNKNOWN);
                    }
                }
            }
        });
    }

    /**
     * Same flow as meetingCreate, but the room id must also be non-empty, and it selects the room
     * through the URL path.
     */
    public void meetingJoin(final String roomId, AVBack.Result<Channel> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {

                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token)||AVStringUtil.isEmpty(roomId)) {
                        resultCallBack.onError(AVErrorCode.EC_PARAMETER_ERROR);
                        return;
                    } else {
                        Map<String, String> params = new HashMap<>();
                        params.put("userId", uid);
                        params.put("deviceType", AVConfig.Device_Type);

                        // The join URL ends in a slash, so room id abc becomes the last path
                        // segment.
                        result = AVHttpUtil.post(token, Urls.Av_Meeting_Join + roomId, params);
                    }
                } catch (Exception e) {
                    resultCallBack.onError(AVErrorCode.EC_NETWORK_ERROR);
                    return;
                }

                AVJson json = new AVJson(result);
                if (json.toJSONObject() == null) {
                    resultCallBack.onError(AVErrorCode.EC_UNKNOWN);
                    return;
                }
                String status = json.getStr("status");
                String message = json.getStr("message");

                if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                    resultCallBack.onSuccess(Channel.parse(context, json, token, uid, name, avatar));
                } else {
                    int key = Integer.parseInt(status);
                    if (key > 0) {
                        resultCallBack.onError(AVErrorCode.EC_HTTP_ERROR_500);
                    } else {
                        resultCallBack.onError(AVErrorCode.EC_UNKNOWN);
                    }
                }
            }
        });
    }
}
