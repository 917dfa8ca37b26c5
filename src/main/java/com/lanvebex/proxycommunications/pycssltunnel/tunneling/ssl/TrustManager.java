package com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl;

// Wrapper class for TrustManager objects, to provide indifference to
// whether the implementation in use is from Sun or IBM.
public class TrustManager {

	// Wrapped provider trust manager
	protected Object tm = null;

	/**
	 * The wrapped object is handed unchanged to SSLContext.init through the tm field.
	 */
	public TrustManager(Object trustManager) {
		tm = trustManager;
	}
}
