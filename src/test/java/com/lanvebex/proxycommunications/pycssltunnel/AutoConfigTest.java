/*
 * Checks how the tunnel client picks an HTTP proxy from the settings in run.properties: a .pac
 * script named by a .ins file, a manual proxy with a bypass list, and reverse-proxy settings with
 * no proxy. Before each test a tunnel server forwarding to a GIOP peer is started, along with a
 * loopback forward proxy that records request heads. Each test then writes run.properties, starts
 * the client and counts the heads the proxy saw.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** J9: proxy settings from the light client's run.properties, a .ins file and a .pac script. */
public class AutoConfigTest extends TunnelTestSupport {

    private GiopPeer _peer;
    private LoopbackProxy _proxy;
    private int _serverPort;
    private int _clientPort;

    @Before
    public void startServerAndProxy() throws Exception {
        _peer = closeAfter(new GiopPeer());
        _proxy = closeAfter(LoopbackProxy.forward(null, false));
        _serverPort = freePort();
        _clientPort = freePort();
        // the server reaches the GIOP peer on 127.0.0.1 whatever host the client names
        config("server.properties", "listenPort=" + _serverPort, "forwardPorts=" + _peer.port(),
                "forwardHost=127.0.0.1", "debugLevel=1");
        startServer("server.properties", _serverPort);
        config("client.properties", "listenPort=" + _clientPort, "retry=1", "debugLevel=3");
    }

    /**
     * Sends a preamble that names host and the tunnel server port, then runs a GIOP exchange with
     * the peer through it.
     */
    private void tunnel(String host) throws Exception {
        exchange(preamble(_clientPort, host, _serverPort, _peer.port()), _peer);
    }

    @Test
    public void pacScriptFromAnInsFileChoosesTheProxyPerHost() throws Exception {
        config("proxy.pac", "function FindProxyForURL(url, host) {",
                "  if (dnsDomainIs(host, '.example.org')) return 'PROXY 127.0.0.1:1';",
                "  if (isPlainHostName(host) && shExpMatch(url, 'http://local*:" + _serverPort + "*'))",
                "    return 'PROXY 127.0.0.1:" + _proxy.port() + "; DIRECT';",
                "  return 'DIRECT';",
                "}");
        config("proxy.ins", "[URL]", "AutoConfigJSURL=" + file("proxy.pac").toURI());
        config("run.properties", "proxycfg.mode=AUTO", "proxycfg.autoProxyURL=" + file("proxy.ins").toURI());
        start(CLIENT, "client.properties");

        // localhost has no dot and its URL matches, so this connection goes through the proxy with
        // one CONNECT.
        tunnel("localhost");
        tunnel("127.0.0.1");
        // the direct connection is cached and gets no proxy request the second time
        tunnel("127.0.0.1");
        List<String> heads = _proxy.heads();
        assertEquals(1, heads.size());
        assertTrue(heads.get(0).startsWith("CONNECT localhost:" + _serverPort + " "));
    }

    @Test
    public void manualProxySkipsTheHostsOfTheBypassList() throws Exception {
        config("run.properties", "proxycfg.mode=MANUAL", "proxycfg.http=127.0.0.1:" + _proxy.port(),
                "proxycfg.proxyBypassList=127.0.0.3");
        start(CLIENT, "client.properties");

        tunnel("127.0.0.2");
        tunnel("127.0.0.3");
        List<String> heads = _proxy.heads();
        assertEquals(1, heads.size());
        assertTrue(heads.get(0).startsWith("CONNECT 127.0.0.2:" + _serverPort + " "));
    }

    @Test
    public void reverseProxySettingsSetTheForwardHost() throws Exception {
        config("run.properties", "proxycfg.mode=NONE", "revproxycfg.http=127.0.0.1:" + _serverPort);
        start(CLIENT, "client.properties");

        // The preamble names an unused port as the server port, so the exchange succeeds only if
        // the client goes to the revproxycfg.http address instead.
        exchange(preamble(_clientPort, "localhost", freePort(), _peer.port()), _peer);
        // In NONE mode the proxy sees nothing.
        assertTrue(_proxy.heads().isEmpty());
    }
}
