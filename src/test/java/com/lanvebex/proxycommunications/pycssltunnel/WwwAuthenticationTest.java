/*
 * Runs the tunnel client in this JVM behind a LoopbackProxy that guards the tunnel server, so its
 * password window can be answered. The heads that proxy saw show that credentials typed once go
 * with each later request. A second proxy guarding the web server checks that a relayed request
 * gets credentials of its own.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.List;

import org.junit.Test;

/** J10: WWW Basic authentication asked by a reverse proxy in front of the tunnel server. */
public class WwwAuthenticationTest extends TunnelTestSupport {

    @Test
    public void credentialsTypedOnceGoWithTheOpenTheDataAndTheRelays() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        int webPort = webServer();
        int serverPort = freePort();
        int clientPort = freePort();
        config("server.properties", "listenPort=" + serverPort, "forwardPorts=" + peer.port(),
                "webHost=localhost", "webPort=" + webPort, "retry=1", "debugLevel=1");
        startServer("server.properties", serverPort);
        LoopbackProxy reverse = closeAfter(LoopbackProxy.reverse(serverPort, "alice:secret"));
        // The client reaches the server only through the reverse proxy; webPorts names the web
        // server's port.
        config("client.properties", "listenPort=" + clientPort, "retry=3", "delay=1", "forwardHost=localhost",
                "forwardPort=" + reverse.port(), "webPorts=" + webPort, "debugLevel=3", "debugFile=" + path("client.log"));
        // Started in this JVM so that typeCredentials can find its window.
        startClientHere("client.properties");

        // the IIOP client names another host than the forward host
        Socket iiop = preamble(clientPort, "127.0.0.1", serverPort, peer.port());
        typeCredentials("alice", "secret");
        exchange(iiop, peer);
        // No second window means the typed credentials were reused for the later requests.
        assertFalse("the window came back", credentialsWindowShowing());

        assertTrue(relay(clientPort, reverse.port(), webPort, "/relayed").endsWith("\r\n\r\nGET /relayed [] 0"));

        List<String> heads = reverse.heads();
        // The first request went out before any credentials were typed.
        assertFalse(heads.get(0).contains("Authorization"));
        assertEquals(6, heads.size());
        // "alice:secret"
        for (String head : heads.subList(1, 6))
            assertTrue(head, head.contains("\r\nAuthorization: Basic YWxpY2U6c2VjcmV0\r\n"));

        // a relayed request answered 401 is sent again, with the credentials typed for it
        LoopbackProxy guarded = closeAfter(LoopbackProxy.reverse(webPort, "bob:pw"));
        // Both ports name the guarding proxy, so the relayed GET reaches the web server only
        // through it.
        Socket relayed = preamble(clientPort, "127.0.0.1", guarded.port(), guarded.port());
        relayed.getOutputStream().write("GET /guarded HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
        typeCredentials("bob", "pw");
        assertTrue(readAll(relayed.getInputStream()).endsWith("\r\n\r\nGET /guarded [] 0"));
        // Index 1 is the request sent again after the first answer.
        assertTrue(guarded.heads().get(1).startsWith("GET /guarded HTTP/1.1\r\n"));
    }
}
