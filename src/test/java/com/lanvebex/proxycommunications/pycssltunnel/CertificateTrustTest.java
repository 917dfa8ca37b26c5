/*
 * Checks the client's custom SSL socket factory against a secured tunnel server whose certificate
 * it does not yet trust. With the client running in this JVM, the test answers the trust and save
 * prompts. A refusal closes the connection, while acceptance carries the exchange and writes the
 * certificate to the local store. Two more clients in separate headless processes then use that
 * store, one of them with a trust store it cannot open.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Test;

/** J11: the custom SSL socket factory asking whether to trust and save unknown server certificates. */
public class CertificateTrustTest extends TunnelTestSupport {

    /**
     * Opens a PKCS12 file with changeit, the password every store in these configs uses.
     */
    private static KeyStore load(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    @Test
    public void asksToTrustAndSaveAnUnknownCertificateThenTrustsTheSavedOne() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        int serverPort = startSecuredServer(peer);
        String store = path("server.p12");
        String client = customFactorySettings() + "\nlocalStore=" + path("local.p12") + "\nlocalStorePassword=changeit";
        int clientPort = freePort();
        config("client.properties", "listenPort=" + clientPort, "debugFile=" + path("client.log"), client);
        startClientHere("client.properties");

        Socket refused = preamble(clientPort, "localhost", serverPort, peer.port());
        // Refusing the prompt, whose text names the server subject, closes the local connection:
        // the read sees end of stream and the peer gets nothing.
        assertTrue(answer(false).startsWith("Trust certificate ?\n\nIssued to: CN=localhost\n"));
        assertEquals(-1, refused.getInputStream().read());
        assertTrue(peer.received().isEmpty());

        Socket trusted = preamble(clientPort, "localhost", serverPort, peer.port());
        assertTrue(answer(true).startsWith("Trust certificate ?"));
        // Because a localStore is configured, a trusted certificate is then offered for saving.
        assertTrue(answer(true).startsWith("Save certificate ?\n\nIssued to: CN=localhost\n"));
        exchange(trusted, peer);
        // The server certificate, read from server.p12 under the alias server.p12, must now be in
        // local.p12 under some alias.
        Certificate certificate = load(store).getCertificate("server.p12");
        assertNotNull(load(path("local.p12")).getCertificateAlias(certificate));

        // another client started with the same local store trusts it without asking
        int againPort = freePort();
        config("again.properties", "listenPort=" + againPort, client);
        // Headless, this client cannot show a prompt, so the exchange works only if the
        // certificate saved in local.p12 is trusted.
        start(CLIENT, "again.properties", "--add-exports", "java.base/sun.security.ssl=ALL-UNNAMED", "-Djava.awt.headless=true");
        exchange(preamble(againPort, "localhost", serverPort, peer.port()), peer);

        // a trust store that its password does not open is reported, and no connection is made
        int wrongPort = freePort();
        config("wrong.properties", "listenPort=" + wrongPort, client, "trustStore=" + store, "trustStorePassword=wrong");
        start(CLIENT, "wrong.properties", "--add-exports", "java.base/sun.security.ssl=ALL-UNNAMED", "-Djava.awt.headless=true");
        // The connection ends at once, and the output names the factory failure.
        assertEquals(-1, preamble(wrongPort, "localhost", serverPort, peer.port()).getInputStream().read());
        assertTrue(output("wrong.properties.out").contains("unable to build the SSL socket factory"));
    }
}
