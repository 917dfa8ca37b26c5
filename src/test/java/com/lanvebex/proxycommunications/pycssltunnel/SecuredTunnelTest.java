/*
 * Runs a secured tunnel whose server demands client certificates. A client with a key store
 * completes the GIOP exchange, and a client with only a trust store is refused.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;

import java.net.Socket;

import org.junit.Test;

/** J3: the tunnel over HTTPS, the server asking a client certificate. */
public class SecuredTunnelTest extends TunnelTestSupport {

    @Test
    public void carriesRequestsOverHttpsWithClientCertificates() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        // One PKCS12 file serves as both key store and trust store in all three configs.
        String store = keyStore("tunnel.p12");
        String trust = "secured=true\ntrustStore=" + store + "\ntrustStorePassword=changeit\ntrustStoreType=PKCS12";
        String key = "keyStore=" + store + "\nkeyStorePassword=changeit\nkeyStoreType=PKCS12";
        int serverPort = freePort();
        int clientPort = freePort();
        int anonymousPort = freePort();
        config("server.properties", "listenPort=" + serverPort, "forwardPorts=" + peer.port(), "authenticateClient=true", "debugLevel=3", trust, key);
        config("client.properties", "listenPort=" + clientPort, "retry=1", "debugLevel=3", trust, key);
        config("anonymous.properties", "listenPort=" + anonymousPort, "retry=1", "debugLevel=3", trust);
        startServer("server.properties", serverPort);
        start(CLIENT, "client.properties");
        start(CLIENT, "anonymous.properties");

        exchange(preamble(clientPort, "localhost", serverPort, peer.port()), peer);

        Socket anonymous = preamble(anonymousPort, "localhost", serverPort, peer.port());
        // The refused client's connection ends without data.
        assertEquals(-1, anonymous.getInputStream().read());
        // The peer still holds just the three messages of the first exchange.
        assertEquals(3, peer.received().size());
        // The server log names the missing client certificate.
        waitFor("the refusal", () -> outputHas("server.properties.out", "Empty client certificate chain"));
    }
}
