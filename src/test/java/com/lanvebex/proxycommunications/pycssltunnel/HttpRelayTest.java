/*
 * Checks HTTP relaying to a local web server that answers with its method, path and body in
 * brackets. The client test sends one request directly, one through the tunnel server and one with
 * relayConnectFinalPort. The server test sends plain, POST and chunked requests to the tunnel
 * server itself. head and body check that Set-cookie headers stay separate and that Content-Length
 * appears once.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** J4 and J5: HTTP requests relayed by the tunnel client and by the tunnel server. */
public class HttpRelayTest extends TunnelTestSupport {

    private int _webPort;

    @Before
    public void startWebServer() throws Exception {
        _webPort = webServer();
    }

    private static String head(String response) {
        // The head ends at the first blank line; a response without one makes indexOf return -1
        // and substring throw.
        String head = response.substring(0, response.indexOf("\r\n\r\n"));
        assertTrue(response, head.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response, head.contains("\r\nSet-cookie: a=1\r\nSet-cookie: b=2"));
        return head;
    }

    private static String body(String response) {
        String head = head(response);
        // The number of split pieces minus one is the count of Content-Length headers in any
        // letter case, and it must be exactly one.
        assertEquals(response, 1, head.toLowerCase().split("\r\ncontent-length: ").length - 1);
        // Skips the head and the four bytes of the CRLF CRLF that ends it.
        return response.substring(head.length() + 4);
    }

    @Test
    public void clientRelaysToTheWebServerDirectlyOrThroughTheTunnelServer() throws Exception {
        int serverPort = freePort();
        int clientPort = freePort();
        int finalPortClient = freePort();
        config("server.properties", "listenPort=" + serverPort, "webHost=localhost", "webPort=" + _webPort, "retry=1", "debugLevel=1");
        config("client.properties", "listenPort=" + clientPort, "webPorts=" + _webPort, "debugLevel=1");
        config("final.properties", "listenPort=" + finalPortClient, "webPorts=" + _webPort, "relayConnectFinalPort=true", "debugLevel=1");
        startServer("server.properties", serverPort);
        start(CLIENT, "client.properties");
        start(CLIENT, "final.properties");

        // The connect port is the web port itself, listed in webPorts, so the client reaches the
        // web server without the tunnel server.
        assertEquals("GET /direct [] 0", body(relay(clientPort, _webPort, _webPort, "/direct")));
        assertEquals("GET /listed [] 0", body(relay(clientPort, serverPort, _webPort, "/listed")));
        // Only the /listed request, sent to the tunnel server's port, shows up in the server log.
        assertEquals(1, output("server.properties.out").split("relay an HTTP stream").length - 1);
        // relayConnectFinalPort: the listed final port is reached directly, not the connect port
        assertEquals("GET /final [] 0", body(relay(finalPortClient, freePort(), _webPort, "/final")));
    }

    @Test
    public void serverRelaysOtherUrlsToTheWebServer() throws Exception {
        int serverPort = freePort();
        config("server.properties", "listenPort=" + serverPort, "webHost=localhost", "webPort=" + _webPort, "retry=1", "debugLevel=1");
        startServer("server.properties", serverPort);

        // A URL that is not one of the server's own is passed to webHost:webPort, and the answer
        // comes back.
        assertEquals("GET /page?x=1 [] 0", body(http(serverPort, "GET /page?x=1 HTTP/1.1\r\nHost: localhost\r\n\r\n")));
        assertEquals("POST /form [a=1&b=2] 1", body(http(serverPort,
                "POST /form HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/plain\r\nContent-Length: 7\r\n\r\na=1&b=2")));
        String chunked = http(serverPort, "GET /chunked HTTP/1.1\r\nHost: localhost\r\n\r\n");
        assertTrue(chunked, head(chunked).contains("\r\nTransfer-Encoding: chunked"));
        // The chunk size 11 is hexadecimal for 17, the length of "GET /chunked [] 0", and the zero
        // chunk closes the body.
        assertTrue(chunked, chunked.endsWith("\r\n\r\n11\r\nGET /chunked [] 0\r\n0\r\n\r\n"));
    }
}
