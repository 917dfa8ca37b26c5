/*
 * Runs a tunnel with traces written to debug files, the server at level 8 and the client at level
 * 6, and sends a 1000-byte GIOP payload. The files are read once both sides have logged the end.
 * The server file must mask the key store password and dump the whole request, the client file
 * must cut dumps at 640 bytes, and the server's console output must have no [D] lines.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

/** J12: traces to the debugFile, dumps cut at 640 bytes below level 8, passwords masked. */
public class TraceTest extends TunnelTestSupport {

    @Test
    public void dumpsMessagesToTheTraceFileAndMasksPasswords() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        int serverPort = freePort();
        int clientPort = freePort();
        config("server.properties", "listenPort=" + serverPort, "forwardPorts=" + peer.port(), "debugLevel=8",
                "debugFile=" + path("server.log"), "keyStorePassword=topsecret");
        config("client.properties", "listenPort=" + clientPort, "retry=1", "debugLevel=6", "debugFile=" + path("client.log"));
        startServer("server.properties", serverPort);
        start(CLIENT, "client.properties");
        Socket iiop = preamble(clientPort, "localhost", serverPort, peer.port());
        String big = "x".repeat(1000);
        sendGiop(iiop, 1, true, big);
        readGiop(iiop);
        iiop.close();
        waitFor("the end of the tunnel", () -> outputHas("server.log", "normal end of connection")
                && outputHas("client.log", "normal end of connection"));

        String server = output("server.log");
        // The configured password appears only in masked form.
        assertTrue(server.contains("keyStorePassword=****"));
        assertFalse(server.contains("topsecret"));
        assertTrue(server.contains("[D] received data ..."));
        // the whole request at level 8: 21 header bytes, 1000 payload bytes and the HTTP headers
        assertTrue(server.matches("(?s).*dumping from 0 to (1[1-9]\\d\\d) size\\(\\1\\).*"));
        // "POST /cgi-bin/CA"
        assertTrue(server.contains("[D] 00000000: 504f5354 202f6367 692d6269 6e2f4341 "));

        String client = output("client.log");
        // At level 6 each dump stops at 640 bytes.
        assertTrue(client.contains("dumping from 0 to 640 size("));
        // Rejects dump ends beyond 640, such as 700 or 1021.
        assertFalse(client.matches("(?s).*dumping from 0 to (6[4-9][1-9]|[7-9]\\d\\d|\\d{4,}) .*"));
        // Traces go to the debugFile, not to the console output.
        assertFalse(output("server.properties.out").contains("[D]"));
    }
}
