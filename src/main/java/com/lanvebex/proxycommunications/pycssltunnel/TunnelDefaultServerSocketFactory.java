/*
 * Singleton, reached through getDefault, that opens plain listening sockets with a backlog of 1000
 * pending connections; the private constructor prevents other instances.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.IOException;
import java.net.ServerSocket;

public class TunnelDefaultServerSocketFactory {
    private static final TunnelDefaultServerSocketFactory instance =
                                    new TunnelDefaultServerSocketFactory();
 
    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port,1000);
    }
    
    public static TunnelDefaultServerSocketFactory getDefault() {
        return instance;
    }
                   
    private TunnelDefaultServerSocketFactory() {}
}
