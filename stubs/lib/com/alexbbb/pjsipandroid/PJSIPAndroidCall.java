/*
 * Stand-in for the PJSIP Android library, which is not served. Registration opens a TCP
 * connection to the SIP server; events go out as broadcasts through the initialized context.
 */
package com.alexbbb.pjsipandroid;

public class PJSIPAndroidCall {
    final int callID;
    final String number;

    PJSIPAndroidCall(int callID, String number) {
        this.callID = callID;
        this.number = number;
    }
}
