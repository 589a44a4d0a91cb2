package com.y2w.av.util;

import java.net.InetAddress;

public class AVStringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Resolves a host name to its IP address; the input comes back when it can't be resolved.
     */
    public static String getInternetAddress(String host) {
        try {
            // A host name causes a blocking DNS lookup. An IP literal needs none.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return host;
        }
    }
}
