/*
 * Fronts a provider's trust manager factory through reflection, in the same shape as
 * KeyManagerFactory but initialised from a key store alone. The provider class is chosen once from
 * the securityProvider setting. getInstance caches a wrapper for the last requested algorithm,
 * init passes the trust store to the provider factory, and getTrustManagers wraps each provider
 * trust manager in a TrustManager. A failed lookup leaves the wrapper without a provider object,
 * after which init does nothing and getTrustManagers returns null.
 */
package com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl;

import com.lanvebex.proxycommunications.pycssltunnel.TunnelConfig;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

// Wrapper class for TrustManagerFactory objects, to provide indifference to
// whether the implementation in use is from Sun or IBM.
public class TrustManagerFactory {

	// Class constants
	private static final String sunFactoryClassName =
		"com.sun.net.ssl.TrustManagerFactory";
	private static final String ibmFactoryClassName =
		"com.ibm.net.ssl.TrustManagerFactory";

	// Private attributes
	private static Class factoryClass = null;
	/**
	 * Single cached wrapper; a request for another algorithm replaces it.
	 */
	private static TrustManagerFactory instance = null;
	private String algorithm = "";
	private Object factoryObject = null;

	static {
		try {
			// Substring match on the lowercased setting; no match or any exception leaves
			// factoryClass null, so getDefaultAlgorithm returns "" and the other methods have no
			// provider to call.
			String provider = TunnelConfig.get("securityProvider").toLowerCase();
			if (provider.indexOf("sun") >= 0)
				factoryClass = Class.forName(sunFactoryClassName);
			else if (provider.indexOf("ibm") >= 0)
				factoryClass = Class.forName(ibmFactoryClassName);
		} catch (Exception ex) {
			; // ignore any errors encountered loading classes
		}
	}

	public TrustManagerFactory(String algorithm) {
		this.algorithm = algorithm;
	}

	public static final String getDefaultAlgorithm() {
		String algorithm = "";
		if (factoryClass != null)
			try {
				Method m = factoryClass.getMethod(
					"getDefaultAlgorithm",
					null
				);
				algorithm = (String) m.invoke(
					null,
					null
				);
			} catch (Exception ex) {
				;
			}
		return algorithm;
	}

	public static final TrustManagerFactory getInstance(String algorithm)
		throws NoSuchAlgorithmException
	{
		// The same algorithm returns the cached wrapper without a new lookup, even when the first
		// lookup failed.
		if (instance != null && instance.algorithm.equals(algorithm))
			return instance;
		instance = new TrustManagerFactory(algorithm);
		if (factoryClass != null)
			try {
				Method m = factoryClass.getMethod(
					"getInstance",
					new Class[] { String.class }
				);
				instance.factoryObject = m.invoke(
					null,
					new Object[] { algorithm }
				);
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getTargetException();
				// Only an algorithm failure is rethrown; other provider exceptions are dropped and
				// the wrapper comes back without a factory.
				if (cause instanceof NoSuchAlgorithmException)
					throw new NoSuchAlgorithmException(
						cause.getMessage()
					);
			} catch (Exception ex) {
				;
			}
		return instance;
	}

	public final void init(KeyStore ks)
		throws KeyStoreException
	{
		if (factoryClass != null && factoryObject != null)
			try {
				Method m = factoryClass.getMethod(
					"init",
					new Class[] {
						KeyStore.class,
					}
				);
				m.invoke(
					factoryObject,
					new Object[] { ks }
				);
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getTargetException();
				// A provider KeyStoreException is rethrown with its message; any other cause is
				// dropped and init returns normally.
				if (cause instanceof KeyStoreException)
					throw new KeyStoreException(
						cause.getMessage()
					);
			} catch (Exception ex) {
				;
			}
	}

  public final TrustManager[] getTrustManagers() {
		TrustManager[] trustManagers = null;
		if (factoryClass != null && factoryObject != null)
			try {
				Method m = factoryClass.getMethod(
					"getTrustManagers",
					null
				);
				Object array = m.invoke(
					factoryObject,
					null
				);
				// Each element keeps its position, e.g. a one-element provider array yields a
				// one-element TrustManager array.
				if (array != null) {
					int l = Array.getLength(array);
					trustManagers = new TrustManager[l];
					for (int i = 0; i < l; i++)
						trustManagers[i] = new TrustManager(Array.get(array, i));
				}
			} catch (Exception ex) {
				;
			}
		return trustManagers;
	}
}
