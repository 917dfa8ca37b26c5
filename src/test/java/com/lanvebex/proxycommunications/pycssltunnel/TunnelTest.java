/*
 * Runs the tunnel server and the tunnel client as separate JVMs and drives the client through a
 * preamble-opened IIOP socket against a loopback GIOP peer. Results are judged from the programs'
 * .out files: they are read once for output the test already waited on, and polled with waitFor
 * for output that only appears after a close.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

/** J2: IIOP tunnelled over HTTP between the tunnel client and the tunnel server. */
public class TunnelTest extends TunnelTestSupport {

    private int _serverPort;
    private int _clientPort;

    /**
     * Ports are fresh on each call, and the server is listening before the client is launched,
     * since startServer connects to it first.
     */
    private void startBoth(String forwardPorts) throws Exception {
        _serverPort = freePort();
        _clientPort = freePort();
        config("server.properties", "listenPort=" + _serverPort, "forwardPorts=" + forwardPorts, "debugLevel=3");
        config("client.properties", "listenPort=" + _clientPort, "retry=2", "delay=1", "debugLevel=3");
        startServer("server.properties", _serverPort);
        start(CLIENT, "client.properties");
    }

    @Test
    public void carriesRequestsAndClosesOnBothSides() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        // forwardPorts is "1-" followed by the peer's port; the exchange below shows that the
        // peer's port is let through.
        startBoth("1-" + peer.port());
        Socket iiop = preamble(_clientPort, "localhost", _serverPort, peer.port());
        exchange(iiop, peer);
        assertTrue(output("client.properties.out").contains("ACK message received"));

        iiop.close();
        waitFor("CLOSE on the server", () -> outputHas("server.properties.out", "CLOSE message received")
                && outputHas("server.properties.out", "normal end of connection"));
        waitFor("the end on the client", () -> outputHas("client.properties.out", "normal end of connection"));
    }

    @Test
    public void refusesPortsOutsideForwardPortsAndReportsUnreachableServers() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        int nobody = freePort();
        // Only the unused port is allowed, so the peer's port is refused while the allowed port
        // has nothing behind it.
        startBoth(String.valueOf(nobody));

        Socket refused = preamble(_clientPort, "localhost", _serverPort, peer.port());
        // End of stream with no bytes means the tunnel client closed the IIOP connection.
        assertEquals(-1, refused.getInputStream().read());
        String client = output("client.properties.out");
        // split gives one more piece than there are matches, so length - 1 counts them; two
        // matches give 3 - 1.
        assertEquals(2, client.split("HTTP error code 500").length - 1);
        assertTrue(client.contains("connection not allowed"));
        assertTrue(peer.received().isEmpty());

        Socket unreachable = preamble(_clientPort, "localhost", _serverPort, nobody);
        assertEquals(-1, unreachable.getInputStream().read());
        client = output("client.properties.out");
        assertEquals(2, client.split("HTTP error code 404").length - 1);
        assertTrue(client.contains("Cannot contact host localhost on port " + nobody));
    }
}
