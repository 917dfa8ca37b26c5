/*
 * Checks the ways the programs end. A GET /stop from loopback stops the server with status 0,
 * while one from a non-local address is relayed to the web server. A preamble naming port 0 stops
 * the client. A client with an accept timeout exits only after its last tunnel closes.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/** J7: GET /stop, the kill preamble and the idle exit of the client. */
public class StopTest extends TunnelTestSupport {

    @Test
    public void stopRequestEndsTheServer() throws Exception {
        int serverPort = freePort();
        config("server.properties", "listenPort=" + serverPort, "debugLevel=1");
        Process server = startServer("server.properties", serverPort);
        Socket s = connect("127.0.0.1", serverPort);
        // The socket's address is loopback, so the request is taken as a local stop.
        s.getOutputStream().write("GET /stop HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
        assertEquals(0, exitCode(server));
        assertTrue(output("server.properties.out").contains("stop requested"));
    }

    @Test
    public void stopRequestFromAnotherMachineIsRelayed() throws Exception {
        config("server.properties", "webHost=127.0.0.1", "webPort=" + webServer(), "debugLevel=1");
        // Loads the server config into this JVM, because the dispatcher runs here rather than in a
        // separate process.
        TunnelConfig.init(path("server.properties"));
        InetAddress remoteAddress = InetAddress.getByAddress(new byte[] { (byte) 192, 0, 2, 1 });
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // The fake socket feeds one GET /stop and captures the reply in memory, so the request
        // side needs no network connection.
        Socket remote = new Socket() {
            public InetAddress getInetAddress() {
                return remoteAddress;
            }
            public InputStream getInputStream() {
                return new ByteArrayInputStream("GET /stop HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
            }
            public OutputStream getOutputStream() {
                return response;
            }
        };
        // run is called on this thread, so the reply is complete when it returns.
        new TunnelServerHTTPDispatcher(remote).run();
        // The web server's echo of the request shows that the stop was relayed, not obeyed.
        assertTrue(response.toString(), response.toString().contains("GET /stop []"));
    }

    @Test
    public void killPreambleEndsTheClient() throws Exception {
        int clientPort = freePort();
        config("client.properties", "listenPort=" + clientPort, "debugLevel=1");
        Process client = start(CLIENT, "client.properties");
        // A preamble with port 0 for both the server and the target is the kill signal.
        preamble(clientPort, "localhost", 0, 0);
        assertEquals(0, exitCode(client));
        assertTrue(output("client.properties.out").contains("Received kill signal: exiting..."));
    }

    @Test
    public void idleClientExitsOnceItsLastTunnelHasClosed() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        int serverPort = freePort();
        int clientPort = freePort();
        config("server.properties", "listenPort=" + serverPort, "forwardPorts=" + peer.port(), "debugLevel=1");
        config("client.properties", "listenPort=" + clientPort, "retry=1", "acceptTimeout=300", "debugLevel=1");
        startServer("server.properties", serverPort);
        Process client = start(CLIENT, "client.properties");
        Socket iiop = preamble(clientPort, "localhost", serverPort, peer.port());
        // Pauses with the tunnel open, and the client must still be alive afterwards.
        Thread.sleep(1000);
        exchange(iiop, peer);
        assertTrue("no exit while a tunnel is open", client.isAlive());

        iiop.close();
        // Closing the only tunnel lets the client exit with status 0.
        assertEquals(0, exitCode(client));
        assertTrue(output("client.properties.out").contains("No more active tunnels, exiting"));
    }
}
