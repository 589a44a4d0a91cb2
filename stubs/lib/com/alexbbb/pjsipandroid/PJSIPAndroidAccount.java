/*
 * Stand-in for the PJSIP Android library, which is not served. Registration opens a TCP
 * connection to the SIP server; events go out as broadcasts through the initialized context.
 */
package com.alexbbb.pjsipandroid;

import android.content.Intent;

import org.pjsip.pjsua2.pjsip_inv_state;

import java.util.ArrayList;
import java.util.List;

public class PJSIPAndroidAccount {
    final String id;
    final List<PJSIPAndroidCall> calls = new ArrayList<>();

    PJSIPAndroidAccount(String id) {
        this.id = id;
    }

    /**
     * The call is answered at once: its state goes to CONFIRMED.
     */
    public synchronized PJSIPAndroidCall addOutgoingCall(String number) {
        PJSIPAndroidCall call = new PJSIPAndroidCall(calls.size() + 1, number);
        calls.add(call);
        PJSIPAndroid.broadcast(new Intent(PJSIPAndroid.ACTION_CALL_STATE)
                .putExtra(PJSIPAndroid.EXTRA_ACCOUNT_ID, id)
                .putExtra(PJSIPAndroid.EXTRA_CALL_ID, call.callID)
                .putExtra(PJSIPAndroid.EXTRA_STATE, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.name()));
        return call;
    }
}
