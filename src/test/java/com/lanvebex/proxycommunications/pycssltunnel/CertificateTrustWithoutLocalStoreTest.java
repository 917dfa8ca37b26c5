/*
 * Runs the trust prompt with no localStore configured. The client in this JVM answers yes once to
 * trust the secured server's certificate, and the GIOP exchange then goes through without a save
 * question.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

/** J11 without localStore: a certificate the user trusts is used, and saving it is not offered. */
public class CertificateTrustWithoutLocalStoreTest extends TunnelTestSupport {

    @Test
    public void trustedCertificateIsUsedWithoutAskingToSaveIt() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        int serverPort = startSecuredServer(peer);
        int clientPort = freePort();
        config("client.properties", "listenPort=" + clientPort, "debugFile=" + path("client.log"), customFactorySettings());
        startClientHere("client.properties");

        Socket iiop = preamble(clientPort, "localhost", serverPort, peer.port());
        assertTrue(answer(true).startsWith("Trust certificate ?"));
        exchange(iiop, peer);
    }
}
