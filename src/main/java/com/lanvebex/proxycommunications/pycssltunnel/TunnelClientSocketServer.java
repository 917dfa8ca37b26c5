package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * <p>
 * Server's extension for the client connection in a tunnel
 * </p>
 * <p>
 * Loads entries from the configuration file <br>
 * Waits for connections and launches a TunnelClientIIOP2HTTP thread for each of them<br>
 * </p>
 */

public class TunnelClientSocketServer {
	
	private boolean bInitLightClientDone = false;

	private boolean bWaitForInitLightClientDone = false;
	private static boolean _tunnelInited = false;

	/*
	 * Wait until initLightClient has completed
	 */
	private synchronized void waitForInitLightClientDone() {
		if (!bInitLightClientDone) {
			try {
				TunnelTraces.info("wait for end of initLightClient");
				bWaitForInitLightClientDone = true;
				wait();
				TunnelTraces.info("resume after initLightClient");
			} catch (InterruptedException ie) {
				TunnelTraces.debug("waitForInitLightClient interrupted");
			}
		}
	}

	private synchronized void notifyInitLightClientDone() {
		bInitLightClientDone = true;
		// notify is sent only when a waiter has registered.
		if (bWaitForInitLightClientDone) {
			TunnelTraces.info("notify completion of initLightClient");
			notify();
		}
	}

	/**
	 * doTunnel() : kind of the main, accepts the incoming connections and
	 * launches a thread for each of them<br>
	 * Reads its parameters from the configuration file given by system properties <br>
	 * Exits when the accept times out and no tunnel is active any more.
	 */
	public void doTunnel() {

		int listenPort = -1;

		// Set the main thread name to ServerSocket
		Thread.currentThread().setName("ServerSocket");

		String filepath = System.getProperty("CATProxyPropertiesFilePath");
		String filename = System.getProperty("CATProxyPropertiesFileName");
		System.out.println("starting client tunneling with Config file = "
				+ filepath + File.separator
				+ filename);
		
		TunnelConfig.init(filepath + File.separator
				+ filename);

		// Daemon thread so it does not keep the JVM alive. Accept starts at once, but each
		// connection waits for it before a tunnel thread starts.
		final Thread initLightClient = new Thread(
				new Runnable() {
					public void run() {
						TunnelConfig.initLightClient();
						notifyInitLightClientDone();
					}
				});
		initLightClient.setName("InitLightClient");
		initLightClient.setDaemon(true);
		initLightClient.start();

		String portString = System.getProperty("listenPort");
		try {
			// A missing or non-numeric property makes parseInt throw, so the config value is used.
			listenPort = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			listenPort = TunnelConfig.getInt("listenPort");
		}

		TunnelServerSocketFactory tssf = new TunnelServerSocketFactory(false);
		ServerSocket ss = null;
		try {
			ss = tssf.createServerSocket(listenPort);
		} catch (Throwable t) {
			TunnelTraces.error("Cannot start server");
			System.exit(1);
		}

		int acceptTimeout = TunnelConfig.getInt("acceptTimeout");
		// -1 leaves accept blocking forever, which disables the idle exit below.
		if (acceptTimeout != -1) {
			try {
				ss.setSoTimeout(acceptTimeout);
			} catch (SocketException se) {
				TunnelTraces.error("TunnelClient initialization error", se);
			}
		}

		Socket so = null;
		int threadNumber = 0;

		while (true) {
			try {
				so = null;
				so = ss.accept();
				so.setTcpNoDelay(true);
				so.setSoLinger(false, 0);
				so.setKeepAlive(true);
				// Timeout 0 makes reads on the accepted socket block indefinitely.
				so.setSoTimeout(0);

				waitForInitLightClientDone();

				TunnelTraces.info("Incoming connection " + so);

				Thread tunnel = new Thread(new TunnelClientIIOP2HTTP(so));
				tunnel.setName("Connection " + threadNumber++);
				tunnel.setDaemon(true);
				tunnel.start();
			} catch (InterruptedIOException iioe) {
				
				// Socket accept timeouts arrive as InterruptedIOException. The process exits only
				// after at least one tunnel was created and none remain, so it never quits before
				// the first client.
				if(_tunnelInited)
				{
					if(TunnelInstance.getTunnels().isEmpty())
					{
						TunnelTraces.info("No more active tunnels, exiting");
						System.exit(0);
					}
				}
			} catch (Throwable t) {
				TunnelTraces.error("error accepting socket", t);
				// a connection that got no tunnel thread is closed
				try {
					if (so != null) so.close();
				} catch (IOException e) {
				}
			}
		}

	}

	protected static void setTunnelInited(){
		_tunnelInited=true;
	}
}
