/*
 * Runs the tunnel client through the loopback forward proxy to a tunnel server that forwards to a
 * GIOP peer. One test expects a plain CONNECT. Another expects a 403, after which the client falls
 * back to an OPTIONS probe and absolute-URL POSTs. The last expects a 407, after which credentials
 * typed into the client's window go with the next CONNECT.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** J8: the tunnel client through an HTTP proxy. */
public class ProxyTest extends TunnelTestSupport {

    private GiopPeer _peer;
    private int _serverPort;
    private int _clientPort;

    @Before
    public void startServer() throws Exception {
        _peer = closeAfter(new GiopPeer());
        _serverPort = freePort();
        _clientPort = freePort();
        config("server.properties", "listenPort=" + _serverPort, "forwardPorts=" + _peer.port(), "debugLevel=1");
        startServer("server.properties", _serverPort);
    }

    private void clientConfig(LoopbackProxy proxy) throws Exception {
        // Points the client at the given proxy's port and writes its traces to client.log.
        config("client.properties", "listenPort=" + _clientPort, "retry=2", "delay=1", "debugLevel=3",
                "debugFile=" + path("client.log"), "proxyHost=127.0.0.1", "proxyPort=" + proxy.port());
    }

    @Test
    public void tunnelsThroughConnect() throws Exception {
        LoopbackProxy proxy = closeAfter(LoopbackProxy.forward(null, false));
        clientConfig(proxy);
        start(CLIENT, "client.properties");
        exchange(preamble(_clientPort, "localhost", _serverPort, _peer.port()), _peer);
        // The first request the proxy saw is a CONNECT to the tunnel server, sent as HTTP/1.0.
        assertTrue(proxy.heads().get(0).startsWith("CONNECT localhost:" + _serverPort + " HTTP/1.0\r\n"));
    }

    @Test
    public void fallsBackToOptionsAndAbsoluteUrlsAfterA403() throws Exception {
        LoopbackProxy proxy = closeAfter(LoopbackProxy.forward(null, true));
        clientConfig(proxy);
        start(CLIENT, "client.properties");
        exchange(preamble(_clientPort, "localhost", _serverPort, _peer.port()), _peer);
        List<String> heads = proxy.heads();
        assertTrue(heads.get(0).startsWith("CONNECT localhost:" + _serverPort + " "));
        assertTrue(heads.get(1).startsWith("OPTIONS * HTTP/1.1\r\n"));
        String url = "POST http://localhost:" + _serverPort + "/cgi-bin/CATHttpTunnelHandler";
        assertTrue(heads.get(2).startsWith(url + " HTTP/1.1\r\n"));
        // There are six heads: the refused CONNECT, the OPTIONS probe, the first POST and three
        // POSTs carrying an ID query.
        assertEquals(6, heads.size());
        for (String data : heads.subList(3, 6))
            assertTrue(data, data.startsWith(url + "?ID="));
    }

    @Test
    public void asksProxyCredentialsInTheWindowAndSendsThem() throws Exception {
        LoopbackProxy proxy = closeAfter(LoopbackProxy.forward("user:pass", false));
        clientConfig(proxy);
        // The client runs in this JVM so that the test can type into its credentials window.
        startClientHere("client.properties");
        Socket iiop = preamble(_clientPort, "localhost", _serverPort, _peer.port());
        typeCredentials("user", "pass");
        exchange(iiop, _peer);
        List<String> heads = proxy.heads();
        // The first CONNECT, sent without credentials, gets a 407 and is closed; the second
        // carries them.
        assertEquals(2, heads.size());
        assertFalse(heads.get(0).contains("Proxy-Authorization"));
        assertTrue(heads.get(1).startsWith("CONNECT localhost:" + _serverPort + " "));
        // "user:pass"
        assertTrue(heads.get(1).contains("\r\nProxy-Authorization: Basic dXNlcjpwYXNz\r\n"));
    }
}
