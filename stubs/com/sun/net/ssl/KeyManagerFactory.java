/*
 * Stand-in for com.sun.net.ssl.KeyManagerFactory, of the JSSE API from before javax.net.ssl, which
 * JDK 17 no longer has, with the members that tunneling.ssl calls by reflection. The work is handed
 * on to the JDK's javax.net.ssl.KeyManagerFactory.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

public class KeyManagerFactory {

	private final javax.net.ssl.KeyManagerFactory factory;

	private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
		this.factory = factory;
	}

	public static String getDefaultAlgorithm() {
		return javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm();
	}

	public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
		return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore ks, char[] password)
		throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		factory.init(ks, password);
	}

	public KeyManager[] getKeyManagers() {
		javax.net.ssl.KeyManager[] managers = factory.getKeyManagers();
		KeyManager[] keyManagers = new KeyManager[managers.length];
		for (int i = 0; i < managers.length; i++)
			keyManagers[i] = new JdkKeyManager(managers[i]);
		return keyManagers;
	}

	// Carries a JDK key manager to SSLContext.init.
	static final class JdkKeyManager implements KeyManager {
		final javax.net.ssl.KeyManager manager;

		JdkKeyManager(javax.net.ssl.KeyManager manager) {
			this.manager = manager;
		}
	}
}
