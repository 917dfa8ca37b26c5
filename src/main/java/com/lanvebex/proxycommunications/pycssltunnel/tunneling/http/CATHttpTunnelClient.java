/*
 * Runnable that, when run, builds a new TunnelClientSocketServer and calls doTunnel on it, with a
 * fresh instance on each run.
 */
package com.lanvebex.proxycommunications.pycssltunnel.tunneling.http;

import com.lanvebex.proxycommunications.pycssltunnel.TunnelClientSocketServer;

public class CATHttpTunnelClient implements Runnable {

	public CATHttpTunnelClient() {
		super();
	}

	public void run() {
		new TunnelClientSocketServer().doTunnel();
	}
}
