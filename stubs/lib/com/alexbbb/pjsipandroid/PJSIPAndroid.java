/*
 * Stand-in for the PJSIP Android library, which is not served. Registration opens a TCP
 * connection to the SIP server; events go out as broadcasts through the initialized context.
 */
package com.alexbbb.pjsipandroid;

import android.content.Context;
import android.content.Intent;

import org.pjsip.pjsua2.pjsip_status_code;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PJSIPAndroid {
    static final String ACTION_REGISTRATION = "com.alexbbb.pjsipandroid.REGISTRATION";
    static final String ACTION_CALL_STATE = "com.alexbbb.pjsipandroid.CALL_STATE";
    static final String EXTRA_ACCOUNT_ID = "accountID";
    static final String EXTRA_CALL_ID = "callID";
    static final String EXTRA_STATE = "state";

    private static Context context;
    private static String packageName;
    private static final Map<String, PJSIPAndroidAccount> accounts = new ConcurrentHashMap<>();

    public static void initialize(Context context, String packageName) {
        PJSIPAndroid.context = context;
        PJSIPAndroid.packageName = packageName;
    }

    /**
     * Keeps the account and registers it on a thread of its own: OK when the server's host and
     * port take a TCP connection, SERVICE_UNAVAILABLE when not.
     */
    public static void add(final PJSIPAccountData data) {
        final PJSIPAndroidAccount account = new PJSIPAndroidAccount(data.getIdUri());
        accounts.put(account.id, account);
        new Thread(new Runnable() {
            @Override
            public void run() {
                pjsip_status_code code = pjsip_status_code.PJSIP_SC_OK;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(data.getHost(), (int) data.getPort()), 5000);
                } catch (Exception e) {
                    code = pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE;
                }
                broadcast(new Intent(ACTION_REGISTRATION)
                        .putExtra(EXTRA_ACCOUNT_ID, account.id)
                        .putExtra(EXTRA_STATE, code.name()));
            }
        }, "PJSIPRegistration").start();
    }

    public static PJSIPAndroidAccount get(String id) {
        return accounts.get(id);
    }

    public static void shutdown() {
        for (PJSIPAndroidAccount account : accounts.values()) {
            account.calls.clear();
        }
        accounts.clear();
    }

    static void broadcast(Intent intent) {
        context.sendBroadcast(intent.setPackage(packageName));
    }
}
