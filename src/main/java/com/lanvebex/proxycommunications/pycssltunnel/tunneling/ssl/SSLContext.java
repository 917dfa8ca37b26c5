/*
 * Fronts a provider's SSL context through reflection. The static block loads the context, key
 * manager and trust manager classes for the provider named by the securityProvider setting.
 * getInstance caches a wrapper per protocol holding the provider context, init unwraps the
 * KeyManager and TrustManager wrappers into provider-typed arrays for the provider's init, and
 * getSocketFactory then returns the provider's socket factory as a plain Object. If a class did
 * not load or a reflective call fails, the methods do nothing or return null rather than throw.
 */
package com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl;

import com.lanvebex.proxycommunications.pycssltunnel.TunnelConfig;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

// Wrapper class for SSLContext objects, to provide indifference to
// whether the implementation in use is from Sun or IBM.

public class SSLContext {

	// Class constants
	private static final String sunContextClassName = "com.sun.net.ssl.SSLContext";
	private static final String ibmContextClassName = "com.ibm.net.ssl.SSLContext";
	private static final String sunKeyManagerClassName = "com.sun.net.ssl.KeyManager";
	private static final String ibmKeyManagerClassName = "com.ibm.net.ssl.KeyManager";
	private static final String sunTrustManagerClassName = "com.sun.net.ssl.TrustManager";
	private static final String ibmTrustManagerClassName = "com.ibm.net.ssl.TrustManager";

	// Private attributes
	private static Class contextClass = null;
	private static Class trustManagerClass = null;
	private static Class keyManagerClass = null;
    /**
     * Only the last requested protocol is cached; a different protocol replaces it.
     */
    private static SSLContext instance = null;
	private String protocol = "";
	private Object contextObject = null;

	static {
		try {
			String provider = TunnelConfig.get("securityProvider").toLowerCase();
			// The three loads run in order; if a later one throws, the classes already assigned
			// stay set, but init will not run because it needs all three.
			if (provider.indexOf("sun") >= 0) {
				contextClass = Class.forName(sunContextClassName);
				keyManagerClass = Class.forName(sunKeyManagerClassName);
				trustManagerClass = Class.forName(sunTrustManagerClassName);
			}
			else if (provider.indexOf("ibm") >= 0) {
				contextClass = Class.forName(ibmContextClassName);
				keyManagerClass = Class.forName(ibmKeyManagerClassName);
				trustManagerClass = Class.forName(ibmTrustManagerClassName);
			}
		} catch (Exception ex) {
			; // ignore any errors encountered loading classes
		}
	}

	public static SSLContext getInstance(String protocol)
		throws NoSuchAlgorithmException
	{
		// The same protocol returns the cached wrapper without retrying, even if its contextObject
		// is null.
		if (instance != null && instance.protocol.equals(protocol))
			return instance;
		instance = new SSLContext(protocol);
		if (contextClass != null)
			try {
				Method m = contextClass.getMethod(
					"getInstance",
					new Class[] { String.class }
				);
				instance.contextObject = m.invoke(
					null,
					new Object[] { protocol }
				);
			} catch (InvocationTargetException ex) {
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

	public SSLContext(String protocol) {
		this.protocol = protocol;
	}

	public final void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
		throws KeyManagementException
	{
		if (contextClass != null &&
			keyManagerClass != null &&
			trustManagerClass != null &&
			contextObject != null
		)
			try {
				// A null wrapper array becomes a zero-length provider array, so the provider's
				// init receives an empty array rather than null.
				int l = keyManagers == null ? 0 : keyManagers.length;
				Object km = Array.newInstance(keyManagerClass, l);
				for (int i = 0; i < l; i++)
					Array.set(km, i, keyManagers[i].km);

				l = trustManagers == null ? 0 : trustManagers.length;
				Object ts = Array.newInstance(trustManagerClass, l);
				for (int i = 0; i < l; i++)
					Array.set(ts, i, trustManagers[i].tm);

				// Looking up init by the runtime array classes matches only because the arrays
				// above were created with the provider's element types.
				Method m = contextClass.getMethod(
					"init",
					new Class[] {
						km.getClass(),
						ts.getClass(),
						SecureRandom.class
					}
				);
				m.invoke(
					contextObject,
					new Object[] { km, ts, random }
				);
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getTargetException();
				if (cause instanceof KeyManagementException)
					throw new KeyManagementException(
						cause.getMessage()
					);
			} catch (Exception ex) {
				;
			}
	}

	/**
	 * Null unless the class and context object both exist and the reflective call succeeds.
	 */
	public final Object getSocketFactory() {
		if (contextClass != null && contextObject != null)
			try {
				Method m = contextClass.getMethod(
					"getSocketFactory",
					null
				);
				return m.invoke(
					contextObject,
					null
				);
			} catch (Exception ex) {
				;
			}
		return null;
	}
}
