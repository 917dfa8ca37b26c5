/*
 * Assembles an SSLContext from store files. A key store feeds KeyManagerFactory for key managers,
 * a trust store feeds TrustManagerFactory for trust managers, and both arrays go to
 * SSLContext.init. The file-based overloads load each store first with getKeyStore. The
 * getSSLContext overloads differ only in which side they build, passing null for a side whose file
 * is null or that the overload omits. Store type and protocol come from the keyStoreType and
 * securedProtocol settings, with fallbacks when these are empty.
 */
package com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl;

import com.lanvebex.proxycommunications.pycssltunnel.TunnelConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public final class SSLHelper {

    public static KeyStore getKeyStore(String keyStoreFile, char[] keyStorePassword)
	    throws IOException, GeneralSecurityException {
	String keyStoreType = TunnelConfig.get("keyStoreType");
	if (keyStoreType.length() <= 0)
	    keyStoreType = KeyStore.getDefaultType();
	KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	File f = new File(keyStoreFile);
	// A missing or unreadable file is not an error: the store is initialised empty, so managers
	// built from it hold no entries.
	if (f.exists() && f.canRead()) {
	    keyStore.load(new FileInputStream(f), keyStorePassword);		
	}
	else {
	    keyStore.load(null, null);
	}
	return keyStore;
    }

    public static KeyManager[] getKeyManagers(String keyStoreFile,
	    			      char[] keyStorePassword,
				      char[] keyManagerPassword)
	    throws IOException, GeneralSecurityException {
	// keyStorePassword opens the file, while keyManagerPassword is what the factory uses to unlock
	// the keys inside it.
	return getKeyManagers(getKeyStore(keyStoreFile, keyStorePassword),
			      keyManagerPassword);
    }

    public static KeyManager[] getKeyManagers(KeyStore keyStore,
				              char[] keyManagerPassword)
	    throws GeneralSecurityException {
	// Uses the factory's default algorithm; when no provider class loaded this is the empty
	// string, and the resulting factory yields null key managers.
	KeyManagerFactory factory =
	    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	factory.init(keyStore, keyManagerPassword);
	return factory.getKeyManagers();
    }

    public static TrustManager[] getTrustManagers(String trustStoreFile,
					          char[] trustStorePassword)
	    throws IOException, GeneralSecurityException {
	return getTrustManagers(getKeyStore(trustStoreFile, trustStorePassword));
    }

    public static TrustManager[] getTrustManagers(KeyStore trustStore)
	    throws GeneralSecurityException {
	TrustManagerFactory factory =
	    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	factory.init(trustStore);
	return factory.getTrustManagers();
    }

    public static SSLContext getSSLContext(KeyManager[] keyManagers,
				           TrustManager[] trustManagers)
	    throws GeneralSecurityException {
	String protocol = TunnelConfig.get("securedProtocol");
	if (protocol.length() <= 0)
	    protocol = "SSL";
	SSLContext context = SSLContext.getInstance(protocol);
	context.init(keyManagers, trustManagers, null);
	return context;
    }

    public static SSLContext getSSLContext(String keyStoreFile,
				           char[] keyStorePassword,
				           char[] keyManagerPassword,
				           String trustStoreFile,
				           char[] trustStorePassword)
	    throws IOException, GeneralSecurityException {
	KeyManager[] keyManagers = null;
	// A null key store file means no key managers; SSLContext.init then hands the provider an
	// empty key manager array.
	if (keyStoreFile != null) {
	    keyManagers = SSLHelper.getKeyManagers(keyStoreFile,
						   keyStorePassword,
					  	   keyManagerPassword);
	} 
	TrustManager[] trustManagers = null;
	if (trustStoreFile != null) {
	    trustManagers = SSLHelper.getTrustManagers(trustStoreFile,
					    		trustStorePassword);
	}
	return SSLHelper.getSSLContext(keyManagers, trustManagers);
    }

    public static SSLContext getSSLContext(String keyStoreFile,
				           char[] keyStorePassword,
				           char[] keyManagerPassword)
	    throws IOException, GeneralSecurityException {
	KeyManager[] keyManagers = null;
	if (keyStoreFile != null) {
	    keyManagers = SSLHelper.getKeyManagers(keyStoreFile,
						   keyStorePassword,
					  	   keyManagerPassword);
	} 
	// Key managers only; the trust side goes in as null.
	return SSLHelper.getSSLContext(keyManagers, null);
    }

    public static SSLContext getSSLContext(String trustStoreFile,
				           char[] trustStorePassword)
	    throws IOException, GeneralSecurityException {
	TrustManager[] trustManagers = null;
	if (trustStoreFile != null) {
	    trustManagers = SSLHelper.getTrustManagers(trustStoreFile,
							trustStorePassword);
	}
	return SSLHelper.getSSLContext(null, trustManagers);
    }
}
