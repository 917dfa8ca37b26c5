/*
 * Stand-in for com.sun.net.ssl.TrustManagerFactory, of the JSSE API from before javax.net.ssl,
 * which JDK 17 no longer has, with the members that tunneling.ssl calls by reflection. The work is
 * handed on to the JDK's javax.net.ssl.TrustManagerFactory: the trust managers it hands out answer
 * isServerTrusted from the JDK's checks.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {

	private final javax.net.ssl.TrustManagerFactory factory;

	private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
		this.factory = factory;
	}

	public static String getDefaultAlgorithm() {
		return javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
	}

	public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
		return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore ks) throws KeyStoreException {
		factory.init(ks);
	}

	public TrustManager[] getTrustManagers() {
		javax.net.ssl.TrustManager[] managers = factory.getTrustManagers();
		TrustManager[] trustManagers = new TrustManager[managers.length];
		for (int i = 0; i < managers.length; i++)
			trustManagers[i] = new JdkTrustManager((javax.net.ssl.X509TrustManager) managers[i]);
		return trustManagers;
	}

	static final class JdkTrustManager implements X509TrustManager {
		private final javax.net.ssl.X509TrustManager manager;

		JdkTrustManager(javax.net.ssl.X509TrustManager manager) {
			this.manager = manager;
		}

		// Any failure of the JDK's check, an empty trust store among them, means not trusted.
		public boolean isServerTrusted(X509Certificate[] chain) {
			try {
				manager.checkServerTrusted(chain, "UNKNOWN");
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
}
