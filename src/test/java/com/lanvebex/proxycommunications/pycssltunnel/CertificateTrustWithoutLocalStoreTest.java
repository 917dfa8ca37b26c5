package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

/** J11 without localStore: a certificate the user trusts is used, and saving it is not offered. */
public class CertificateTrustWithoutLocalStoreTest extends TunnelTestSupport {

    @Test
    public void trustedCertificateIsUsedWithoutAskingToSaveIt() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        String store = keyStore("server.p12");
        int serverPort = freePort();
        config("server.properties", "listenPort=" + serverPort, "forwardPorts=" + peer.port(), "debugLevel=1",
                "secured=true", "keyStore=" + store, "keyStorePassword=changeit", "keyStoreType=PKCS12");
        startServer("server.properties", serverPort);
        int clientPort = freePort();
        config("client.properties", "listenPort=" + clientPort, "secured=true", "retry=1", "debugLevel=3",
                "debugFile=" + path("client.log"), "securityProvider=sun.security.ssl.SunJSSE",
                "customSSLSocketFactory=com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl.SSLSocketFactory",
                "trustStore=" + path("empty.p12"), "trustStorePassword=changeit", "trustStoreType=PKCS12");
        startClientHere("client.properties");

        Socket iiop = preamble(clientPort, "localhost", serverPort, peer.port());
        assertTrue(answer(true).startsWith("Trust certificate ?"));
        exchange(iiop, peer);
    }
}
