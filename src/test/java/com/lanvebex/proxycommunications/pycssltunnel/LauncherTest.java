/*
 * Starts the tunnel server and client from their config files. It also checks that the launcher
 * exits with status 1 and prints a reason when the class name is missing, the class is unknown or
 * the config file does not exist.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: start and config errors. */
public class LauncherTest extends TunnelTestSupport {

    @Test
    public void bothProgramsStartFromTheirConfig() throws Exception {
        int serverPort = freePort();
        int clientPort = freePort();
        config("server.properties", "listenPort=" + serverPort, "debugLevel=1");
        config("client.properties", "listenPort=" + clientPort, "debugLevel=1");
        startServer("server.properties", serverPort);
        start(CLIENT, "client.properties");
        // The connection to the client port shows that the client is listening before its output
        // is read.
        connect("127.0.0.1", clientPort);
        assertTrue(output("server.properties.out").contains("Initialize ServerSocket on port " + serverPort));
        assertTrue(output("client.properties.out").contains("Initialize ServerSocket on port " + clientPort));
    }

    @Test
    public void launcherErrorsExitWithStatusOne() throws Exception {
        // With no class name the launcher lacks its argument and prints the usage line.
        assertEquals(1, exitCode(start(null, "none")));
        assertTrue(output("none.out").contains("Usage: java -DCATProxyPropertiesFilePath=<file-path> "
                + "-DCATProxyPropertiesFileName=<file-name> " + LAUNCHER + " <class-name>"));

        assertEquals(1, exitCode(start("no.such.Program", "unknown")));
        assertTrue(output("unknown.out").contains("Unable to start process for class no.such.Program"));

        assertEquals(1, exitCode(start(SERVER, "missing.properties")));
        // The message uses the canonical path, so the expected text is built with
        // getCanonicalPath.
        assertTrue(output("missing.properties.out").contains(
                "Config file " + file("missing.properties").getCanonicalPath() + " does not exist"));
    }
}
