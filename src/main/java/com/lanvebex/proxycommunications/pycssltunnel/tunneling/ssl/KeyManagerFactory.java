/*
 * Fronts a provider's key manager factory through reflection, so callers get key managers without
 * compiling against provider classes. A static block picks the factory class once from the
 * securityProvider setting, and getInstance creates and caches a wrapper that holds the provider
 * factory object. Callers call init with a key store before getKeyManagers, which wraps each
 * provider object in a KeyManager. When no provider class loaded or a reflective call fails, the
 * methods return "" or null, or do nothing, rather than throw.
 */
package com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl;

import com.lanvebex.proxycommunications.pycssltunnel.TunnelConfig;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

// Wrapper class for KeyManagerFactory objects, to provide indifference to
// whether the implementation in use is from Sun or IBM.
public class KeyManagerFactory {

	// Class constants
	private static final String sunFactoryClassName =
		"com.sun.net.ssl.KeyManagerFactory";
	private static final String ibmFactoryClassName =
		"com.ibm.net.ssl.KeyManagerFactory";

	// Private attributes
	private static Class factoryClass = null;
	/**
	 * Only the most recent wrapper is cached; asking for a different algorithm replaces it.
	 */
	private static KeyManagerFactory instance = null;
	private String algorithm = "";
	/**
	 * Provider factory set in getInstance; it stays null if that failed, and then init and
	 * getKeyManagers do nothing.
	 */
	private Object factoryObject = null;

	static {
		try {
			// The setting is matched by substring on its lowercase form, so any value containing
			// one of the two keywords selects that provider's class; anything else, or any
			// exception, leaves factoryClass null.
			String provider = TunnelConfig.get("securityProvider").toLowerCase();
			if (provider.indexOf("sun") >= 0)
				factoryClass = Class.forName(sunFactoryClassName);
			else if (provider.indexOf("ibm") >= 0)
				factoryClass = Class.forName(ibmFactoryClassName);
		} catch (Exception ex) {
			; // ignore any errors encountered loading classes
		}
	}

	public KeyManagerFactory(String algorithm) {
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

	public static final KeyManagerFactory getInstance(String algorithm)
		throws NoSuchAlgorithmException
	{
		// A repeat call with the same algorithm returns the cached wrapper without retrying the
		// reflective lookup, even when the earlier lookup left factoryObject null.
		if (instance != null && instance.algorithm.equals(algorithm))
			return instance;
		instance = new KeyManagerFactory(algorithm);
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
				// Only a NoSuchAlgorithmException from the provider is rethrown, as a new
				// exception carrying its message; other causes fall through and the wrapper is
				// returned without a factory.
				Throwable cause = ex.getTargetException();
				if (cause instanceof NoSuchAlgorithmException)
					throw new NoSuchAlgorithmException(
						cause.getMessage()
					);
			} catch (Exception ex) {
				;
			}
		return instance;
	}

	public final void init(KeyStore ks, char[] pw)
		throws KeyStoreException,
		NoSuchAlgorithmException,
		UnrecoverableKeyException
	{
		if (factoryClass != null && factoryObject != null)
			try {
				Method m = factoryClass.getMethod(
					"init",
					new Class[] {
						KeyStore.class,
						char[].class,
					}
				);
				m.invoke(
					factoryObject,
					new Object[] { ks, pw }
				);
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getTargetException();
				if (cause instanceof KeyStoreException)
					throw new KeyStoreException(
						cause.getMessage()
					);
				else if (cause instanceof NoSuchAlgorithmException)
					throw new NoSuchAlgorithmException(
						cause.getMessage()
					);
				else if (cause instanceof UnrecoverableKeyException)
					throw new UnrecoverableKeyException(
						cause.getMessage()
					);
			} catch (Exception ex) {
				;
			}
	}

  public final KeyManager[] getKeyManagers() {
		KeyManager[] keyManagers = null;
		if (factoryClass != null && factoryObject != null)
			try {
				Method m = factoryClass.getMethod(
					"getKeyManagers",
					null
				);
				Object array = m.invoke(
					factoryObject,
					null
				);
				if (array != null) {
					int l = Array.getLength(array);
					keyManagers = new KeyManager[l];
					for (int i = 0; i < l; i++)
						keyManagers[i] = new KeyManager(Array.get(array, i));
				}
			} catch (Exception ex) {
				;
			}
		return keyManagers;
	}
}
