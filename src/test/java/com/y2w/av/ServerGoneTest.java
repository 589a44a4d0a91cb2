/*
 * Checks what the library reports once its server is unreachable or replaced. After one channel is
 * created, the server is stopped. Creating and fetching channels and both HttpTemp calls must then
 * answer EC_NETWORK_ERROR, and opening audio must end in one failed SIP registration with no audio
 * onOpen. Finally a plain HTTP server bound to the freed port answers every path with a 502 HTML
 * page, and create and get must answer EC_UNKNOWN.
 */
package com.y2w.av;

import static org.junit.Assert.assertEquals;


import com.alexbbb.pjsipandroid.PJSIPAndroidBroadcastReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.y2w.av.Meeting.Back;
import com.y2w.av.Meeting.Events;
import com.y2w.av.lib.AVClient;
import com.y2w.av.lib.AVErrorCode;
import com.y2w.av.lib.Channel;
import com.y2w.av.util.HttpTemp;

import meeting.MeetingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerGoneTest {

    @Test
    public void everyCallFailsOnceTheServerIsGone() throws Exception {
        MeetingServer server = Meeting.startServer();
        AVClient.init(RuntimeEnvironment.getApplication());
        // Made while the server is up, so its channel id exists for the later calls.
        Channel a = Meeting.channel("A", null);
        // Installed now, so the check below can show that no audio open arrives later.
        Events ea = new Events(a);
        server.stop();

        assertEquals(AVErrorCode.EC_NETWORK_ERROR, Meeting.result(new AVClient("A", "A", "", "token"), null));
        assertEquals(AVErrorCode.EC_NETWORK_ERROR, Meeting.result(new AVClient("A", "A", "", "token"), a.getChannelId()));
        Back<String> set = new Back<>();
        HttpTemp.setChannelId(a.getChannelId(), set);
        assertEquals(AVErrorCode.EC_NETWORK_ERROR, set.take());
        Back<String> get = new Back<>();
        HttpTemp.getChannelId(get);
        assertEquals(AVErrorCode.EC_NETWORK_ERROR, get.take());

        // the audio server is gone too: registration fails and no onOpen comes
        final List<pjsip_status_code> registrations = Collections.synchronizedList(new ArrayList<pjsip_status_code>());
        // Records every registration state broadcast to the application context.
        new PJSIPAndroidBroadcastReceiver() {
            @Override
            public void onRegistration(String accountID, pjsip_status_code registrationStateCode) {
                registrations.add(registrationStateCode);
            }
        }.register(RuntimeEnvironment.getApplication());
        a.openAudio();
        // Registration runs on a thread of its own and reports by broadcast, so this waits up to
        // 200 rounds of idle(50), about 10 seconds.
        for (int i = 0; i < 200 && registrations.isEmpty(); i++) {
            Meeting.idle(50);
        }
        // Exactly one registration, refused with SERVICE_UNAVAILABLE because no TCP connection to
        // the SIP server can be made.
        assertEquals(Collections.singletonList(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE), registrations);
        ea.assertNone("audio open A");

        // a proxy in the server's place answers with its own page, which is no room
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.httpPort()), 0);
        proxy.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(502, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        // Bound to the stopped server's port, which the published settings still name, so requests
        // now reach this server.
        proxy.start();
        // The server is reachable, so this is not a network error; its HTML body is no room answer
        // and comes back as EC_UNKNOWN.
        assertEquals(AVErrorCode.EC_UNKNOWN, Meeting.result(new AVClient("A", "A", "", "token"), null));
        assertEquals(AVErrorCode.EC_UNKNOWN, Meeting.result(new AVClient("A", "A", "", "token"), a.getChannelId()));
        // Stops at once, with no delay for open exchanges.
        proxy.stop(0);
    }
}
