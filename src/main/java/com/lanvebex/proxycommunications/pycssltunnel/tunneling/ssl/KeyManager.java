package com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl;

// Wrapper class for KeyManager objects, to provide indifference to
// whether the implementation in use is from Sun or IBM.

public class KeyManager {

	// Wrapped provider key manager
	protected Object km = null;

	/**
	 * The wrapped object is handed unchanged to SSLContext.init through the km field.
	 */
	public KeyManager(Object keyManager) {
		km = keyManager;
	}
}
