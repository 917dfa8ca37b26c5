/*
 * Runnable that, when run, builds a new TunnelServerSocketServer and calls doTunnel on it, with a
 * fresh instance on each run.
 */
package com.lanvebex.proxycommunications.pycssltunnel.tunneling.http;

import com.lanvebex.proxycommunications.pycssltunnel.TunnelServerSocketServer;

public class CATHttpTunnelServer implements Runnable {

	public CATHttpTunnelServer() {
		super();
	}

	public void run() {
		new TunnelServerSocketServer().doTunnel();
	}
}
