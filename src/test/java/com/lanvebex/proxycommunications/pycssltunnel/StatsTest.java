/*
 * Reads the tunnel server's /stats page after one GIOP exchange and again after the tunnel closes.
 * Each time it checks the global counters and whether the live tunnel's row is listed.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** J6: the statistics page of the tunnel server. */
public class StatsTest extends TunnelTestSupport {

    private static List<String> globalCounters(String page) {
        // Only the part before table2 holds the global counters; each counter is a td cell that
        // starts a new line with a tab and holds digits only.
        Matcher m = Pattern.compile("\n\t<td [^>]*>(\\d+)</td>").matcher(page.substring(0, page.indexOf("table2")));
        List<String> cells = new ArrayList<>();
        while (m.find())
            cells.add(m.group(1));
        return cells;
    }

    @Test
    public void listsGlobalCountersAndEachLiveTunnel() throws Exception {
        GiopPeer peer = closeAfter(new GiopPeer());
        int serverPort = freePort();
        int clientPort = freePort();
        config("server.properties", "listenPort=" + serverPort, "forwardPorts=" + peer.port(), "debugLevel=1");
        config("client.properties", "listenPort=" + clientPort, "retry=1", "debugLevel=1");
        startServer("server.properties", serverPort);
        start(CLIENT, "client.properties");
        Socket iiop = preamble(clientPort, "localhost", serverPort, peer.port());
        exchange(iiop, peer);

        String page = http(serverPort, "GET /stats HTTP/1.1\r\nHost: localhost\r\n\r\n");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(page.contains("Content-Type: text/html\r\n"));
        List<String> counters = globalCounters(page);
        assertEquals(16, counters.size());
        // total connections, alive, finished, aborted
        assertEquals(List.of("1", "1", "0", "0"), counters.subList(0, 4));
        // The tunnel is named by its number, 1 for the first tunnel, and by its forwarded address.
        String tunnel = "1_127.0.0.1:" + peer.port();
        assertTrue(page, page.contains("\t\t<td bgcolor=\"#D7E8FD\">" + tunnel + "</td>\n"));
        assertTrue(page.contains("\t\t<td bgcolor=\"#D7E8FD\">OPEN</td>\n"));

        iiop.close();
        // The page is read again only once the server has logged the end, so the counters have
        // moved by then.
        waitFor("the end of the tunnel", () -> outputHas("server.properties.out", "normal end of connection"));
        page = http(serverPort, "GET /stats HTTP/1.1\r\nHost: localhost\r\n\r\n");
        // The tunnel has moved from alive to finished, and its row is gone.
        assertEquals(List.of("1", "0", "1", "0"), globalCounters(page).subList(0, 4));
        assertFalse(page.contains(tunnel));
    }
}
