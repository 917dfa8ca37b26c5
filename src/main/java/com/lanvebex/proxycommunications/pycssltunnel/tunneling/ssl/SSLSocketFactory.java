/*
 * Builds a process-wide SSL socket factory from the key and trust store settings and opens client
 * sockets through it by reflection. getDefault reads the store paths and passwords, asks SSLHelper
 * for key managers, trust managers and a context, then wraps and caches the provider's factory
 * object. The createSocket methods look up and call the provider's matching createSocket method on
 * each call, rethrowing socket and host errors with their messages.
 */
package com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl;

import com.lanvebex.proxycommunications.pycssltunnel.TunnelConfig;
import com.lanvebex.proxycommunications.pycssltunnel.TunnelTraces;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;

// Wrapper class for SSLSocketFactory objects, to provide indifference to
// whether the implementation in use is from Sun or IBM.
public class SSLSocketFactory {

	// Private attributes
	private static SSLSocketFactory instance = null;
	/**
	 * Raw provider socket factory; it may be null if the context gave none, and then both
	 * createSocket methods return null.
	 */
	private Object socketFactory = null;

	private SSLSocketFactory(Object socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * Built once. When building fails, for example on a wrong store password, the error is traced,
	 * null is returned and the next call tries again.
	 */
	public static Object getDefault() {
		if (instance != null)
			return instance;

		Object factory = null;
		try {
			String keyStoreFile= TunnelConfig.get("keyStore");
			// The key store password is also passed as the key password in the call below.
			char[] pwd = TunnelConfig.get("keyStorePassword").toCharArray();
			KeyManager[] keyManagers = null;
			if (keyStoreFile.length() > 0)
				keyManagers = SSLHelper.getKeyManagers(keyStoreFile, pwd, pwd);

			String trustStoreFile= TunnelConfig.get("trustStore");
			pwd = TunnelConfig.get("trustStorePassword").toCharArray();
			TrustManager[] trustManagers = null;
			if (trustStoreFile.length() > 0)
				trustManagers = SSLHelper.getTrustManagers(trustStoreFile, pwd);
			// Only the first trust manager is replaced, by an X509TrustManagerWrapper built around
			// its provider object; an empty array makes the index throw, which is traced like any
			// other build failure.
			if (trustManagers != null && trustManagers[0] != null)
				trustManagers[0] = new X509TrustManagerWrapper(
					trustManagers[0].tm
				);

			SSLContext context = SSLHelper.getSSLContext(keyManagers, trustManagers);
			if (context != null)
				factory = context.getSocketFactory();
		} catch (Exception ex) {
			TunnelTraces.error("unable to build the SSL socket factory", ex);
			return null;
		}
		// Cached even when factory is null, so later calls return this wrapper and never retry.
		instance = new SSLSocketFactory(factory);
		return instance;
	}

	public Socket createSocket(String host, int port)
		throws UnknownHostException, IOException
	{
		Socket socket = null;
		if (socketFactory != null)
			try {
				Method m = socketFactory.getClass().getMethod(
					"createSocket",
					new Class[] {
						String.class,
						int.class,
					}
				);
				// The int port is autoboxed here; reflection unboxes it to match the int
				// parameter.
				socket = (Socket) m.invoke(
					socketFactory,
					new Object[] { host, port }
				);
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getTargetException();
				if (cause instanceof UnknownHostException)
					throw new UnknownHostException(
						cause.getMessage()
					);
				else if (cause instanceof IOException)
					throw new IOException(
						cause.getMessage()
					);
			} catch (Exception ex) {
				;
			}
		return socket;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
		throws IOException
	{
		Socket proxySocket = null;
		if (socketFactory != null)
			try {
				Method m = socketFactory.getClass().getMethod(
					"createSocket",
					new Class[] {
						Socket.class,
						String.class,
						int.class,
						boolean.class,
					}
				);
				proxySocket = (Socket) m.invoke(
					socketFactory,
					new Object[] { socket, host, port, autoClose }
				);
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getTargetException();
				if (cause instanceof IOException)
					throw new IOException(
						cause.getMessage()
					);
			} catch (Exception ex) {
				;
			}
		return proxySocket;
	}
}
