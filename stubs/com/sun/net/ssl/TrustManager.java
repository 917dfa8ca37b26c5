/*
 * Stand-in for com.sun.net.ssl.TrustManager, of the JSSE API from before javax.net.ssl, which JDK
 * 17 no longer has; tunneling.ssl only builds arrays of it. See SSLContext.
 */
package com.sun.net.ssl;

public interface TrustManager {
}
