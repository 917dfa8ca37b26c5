/*
 * Stand-in for com.sun.net.ssl.X509TrustManager, of the JSSE API from before javax.net.ssl, which
 * JDK 17 no longer has, with the one member that tunneling.ssl calls: X509TrustManagerWrapper
 * proxies this interface to ask the user about certificates that isServerTrusted refuses.
 */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {

	boolean isServerTrusted(X509Certificate[] chain);
}
