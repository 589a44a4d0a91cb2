/*
 * Stores and fetches a channel id through a small HTTP service whose base address comes from the
 * "av.temp" system property or a built-in default. Each method queues its request on the network
 * thread pool and reports the outcome only through the callback.
 */
package com.y2w.av.util;

import com.y2w.av.base.AVJson;
import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.AVErrorCode;

import java.util.HashMap;
import java.util.Map;

public class HttpTemp {
    public static void setChannelId(final String channelId, final AVBack.Result<String> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty id fails with a parameter error before any request is sent.
                    if (AVStringUtil.isEmpty(channelId)) {
                        resultCallBack.onError(AVErrorCode.EC_PARAMETER_ERROR);
                        return;
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("id", channelId);
                    AVHttpUtil.post("", System.getProperty("av.temp", "http://192.168.0.109:8080") + "/set", params);
                } catch (Exception e) {
                    resultCallBack.onError(AVErrorCode.EC_NETWORK_ERROR);
                    // Returning here keeps onSuccess from firing after the error.
                    return;
                }
                resultCallBack.onSuccess("ok");
            }
        });
    }

    public static void getChannelId(final AVBack.Result<String> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    Map<String, String> params = new HashMap<>();
                    result = AVHttpUtil.get("", System.getProperty("av.temp", "http://192.168.0.109:8080") + "/get", params);
                } catch (Exception e) {
                    resultCallBack.onError(AVErrorCode.EC_NETWORK_ERROR);
                    return;
                }
                // The response body is read as JSON and its "id" field is handed on; this parse
                // sits outside the try, so its failures do not reach onError.
                resultCallBack.onSuccess(new AVJson(result).getStr("id"));
            }
        });
    }
}
