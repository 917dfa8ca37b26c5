/*
 * Stand-in for com.sun.net.ssl.SSLContext, of the JSSE API from before javax.net.ssl, which JDK 17
 * no longer has, with the members that tunneling.ssl calls by reflection. The work is handed on to
 * the JDK's javax.net.ssl.SSLContext, whose handshake asks isServerTrusted of the trust managers
 * given to init and is refused when that says no.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SSLContext {

	private final javax.net.ssl.SSLContext context;

	private SSLContext(javax.net.ssl.SSLContext context) {
		this.context = context;
	}

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
	}

	/**
	 * Empty arrays leave the JDK's default managers in place.
	 */
	public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
		throws KeyManagementException
	{
		javax.net.ssl.KeyManager[] kms = null;
		if (keyManagers != null && keyManagers.length > 0) {
			kms = new javax.net.ssl.KeyManager[keyManagers.length];
			for (int i = 0; i < kms.length; i++)
				kms[i] = ((KeyManagerFactory.JdkKeyManager) keyManagers[i]).manager;
		}
		javax.net.ssl.TrustManager[] tms = null;
		if (trustManagers != null && trustManagers.length > 0) {
			tms = new javax.net.ssl.TrustManager[trustManagers.length];
			for (int i = 0; i < tms.length; i++)
				tms[i] = serverTrust((X509TrustManager) trustManagers[i]);
		}
		context.init(kms, tms, random);
	}

	private static javax.net.ssl.X509TrustManager serverTrust(final X509TrustManager trustManager) {
		return new javax.net.ssl.X509TrustManager() {
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (!trustManager.isServerTrusted(chain))
					throw new CertificateException("server certificate not trusted");
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("client certificates are not checked here");
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
	}

	public javax.net.ssl.SSLSocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}
}
