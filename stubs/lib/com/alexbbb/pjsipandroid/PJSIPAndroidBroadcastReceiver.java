/*
 * Stand-in for the PJSIP Android library, which is not served. Registration opens a TCP
 * connection to the SIP server; events go out as broadcasts through the initialized context.
 */
package com.alexbbb.pjsipandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class PJSIPAndroidBroadcastReceiver extends BroadcastReceiver {
    private Context receiverContext;

    protected Context getReceiverContext() {
        return receiverContext;
    }

    public void register(Context ctx) {
        receiverContext = ctx;
        IntentFilter filter = new IntentFilter(PJSIPAndroid.ACTION_REGISTRATION);
        filter.addAction(PJSIPAndroid.ACTION_CALL_STATE);
        ctx.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregister(Context ctx) {
        ctx.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String accountID = intent.getStringExtra(PJSIPAndroid.EXTRA_ACCOUNT_ID);
        String state = intent.getStringExtra(PJSIPAndroid.EXTRA_STATE);
        if (PJSIPAndroid.ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistration(accountID, pjsip_status_code.valueOf(state));
        } else if (PJSIPAndroid.ACTION_CALL_STATE.equals(intent.getAction())) {
            onCallState(accountID, intent.getIntExtra(PJSIPAndroid.EXTRA_CALL_ID, -1), pjsip_inv_state.valueOf(state));
        }
    }

    public void onRegistration(String accountID, pjsip_status_code registrationStateCode) {
    }

    /**
     * This stand-in places calls only; none come in.
     */
    public void onIncomingCall(String accountID, int callID, String displayName, String remoteUri) {
    }

    public void onCallState(String accountID, int callID, pjsip_inv_state callStateCode) {
    }
}
