/*
 * Singleton, reached through getDefault, that opens an unencrypted client socket to the given host
 * and port; resolution and connect errors surface as the declared exceptions.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public final class TunnelDefaultSocketFactory {
    private static TunnelDefaultSocketFactory instance =
                                     new TunnelDefaultSocketFactory();
 
    public Socket createSocket(String host,int port) 
            throws UnknownHostException, IOException {
        return new Socket(host,port);
    }
    
    public static final TunnelDefaultSocketFactory getDefault() {
        return instance;
    }
                   
    private TunnelDefaultSocketFactory() {}
}
