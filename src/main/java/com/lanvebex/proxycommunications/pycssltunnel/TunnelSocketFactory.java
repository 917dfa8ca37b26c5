/*
 * Creates client sockets to a host and port, either directly or through an HTTP proxy, and
 * optionally layers SSL over them. One shared instance is kept for the last requested pair of
 * connected and secured flags. Its constructor looks up a factory's getDefault and createSocket by
 * reflection, and, when secured, the layered createSocket and SSLSocket.startHandshake;
 * createSocket then calls these. When a proxy mode is set and the host is not bypassed,
 * connectProxy opens a socket to a fixed or PAC-chosen proxy, sends OPTIONS or CONNECT, and may
 * retry after a 407 or 403. Static tables cache the route per target and Basic credentials per
 * host and realm.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class TunnelSocketFactory {
	/**
	 * Set from the factory class's static getDefault; it stays null if reflection failed, which
	 * makes createSocket log an error and return null.
	 */
	private Object factoryObject = null;
	private Method factoryMethod = null;
	/**
	 * Resolved only when secured; it layers SSL over an already open proxy socket, and true is
	 * passed as its last argument.
	 */
	private Method layeredFactoryMethod = null;
	private Class sslSocketClass = null;
	private Method startHandshakeMethod = null;

	/**
	 * Last factory built; getSocketFactory replaces it whenever a caller asks for different flags.
	 */
	private static TunnelSocketFactory sf = null;
	private boolean isConnected = false;
	private boolean isSecured = false;

	/**
	 * Keys are "host:port" of targets and values are "proxyHost:proxyPort" chosen in AUTO mode; a
	 * direct route is stored as the target itself.
	 */
	private static Hashtable proxyTable = new Hashtable();
	/**
	 * url2realm maps host to realm and realm2auth maps realm to credentials; setAuthFor fills both
	 * and getAuthFor reads them.
	 */
	private static Hashtable url2realm = new Hashtable();
	private static Hashtable realm2auth = new Hashtable();

	/**
	 * Copied from the proxyMode setting before each proxy exchange; computeProxyFor sets it to -1
	 * when it returns a direct socket.
	 */
	private int tunnelMode = -1;

	/**
	 * Proxy used by the current exchange, written by connectProxy or computeProxyFor and read for
	 * traces and authentication.
	 */
	private String tunnelHost = "";

	private int tunnelPort = -1;

	private String authorization = "";

	private final static String EOL = "\r\n";

	/**
	 * Counter shared by all instances, used only to number sockets in debug traces; it is
	 * incremented under the class lock.
	 */
	private static long _number = 0;

	/*********************** public static methods ************************/

	public static TunnelSocketFactory getSocketFactory(boolean isConnected,
			boolean isSecured) {
		// Locking on the class lets concurrent callers see one sf, so two factories are not built
		// for the same flags.
		synchronized (TunnelSocketFactory.class) {
			// pour partager, il faut connected et secured qui soient identiques
			if (sf == null || isConnected != sf.isConnected
					|| isSecured != sf.isSecured)
				sf = new TunnelSocketFactory(isConnected, isSecured);
			return sf;
		}
	}

	private TunnelSocketFactory(boolean isConnected, boolean isSecured) {
		sf = this;
		this.isConnected = isConnected;
		this.isSecured = isSecured;
		// Must run after isSecured is set, because that flag decides which class and methods are
		// looked up.
		initSocketFactory();
	}

	/**
	 * Returns null when initialization failed or creation fails; failures are logged, not thrown.
	 * For example, with proxyMode -1 the socket comes straight from the factory, while in a proxy
	 * mode with isSecured the tunneled socket is wrapped by the layered method and then
	 * handshaken.
	 */
	public Socket createSocket(String host, int port) {
		if (factoryObject == null || factoryMethod == null) {
			TunnelTraces.error("Unable to init socket factory");
			return null;
		}
		long socketNumber = 0;
		synchronized (TunnelSocketFactory.class) {
			socketNumber = ++_number;
		}
		Socket socket = null;
		try {
			// A proxyMode of -1 means no proxy is used at all.
			if (TunnelConfig.getInt("proxyMode") == -1) {
				socket = (Socket) factoryMethod.invoke(factoryObject, host, port);
			} else {
				if (TunnelConfig.bypassProxyForHost(host, port)) {
					socket = (Socket) factoryMethod.invoke(factoryObject, host, port);
				} else {
					Socket proxySocket;
					// the mode, proxy host and port are fields of this shared factory: one
					// proxy exchange at a time
					synchronized (this) {
						tunnelMode = TunnelConfig.getInt("proxyMode");
						proxySocket = connectProxy(host, port);
					}
					// SSL is layered over the tunnel, so TLS runs with the target host, not with
					// the proxy.
					if (isSecured) {
						socket = (Socket) layeredFactoryMethod.invoke(factoryObject,
								proxySocket, host, port, true);
					} else
						socket = proxySocket;
				}
			}

			if (socket != null) {
				if (isSecured) {
					// Forcing the handshake here makes a failure surface as
					// InvocationTargetException now, not on the first read or write.
					startHandshakeMethod.invoke(socket, null);
				}

				try {
					// These options are set best effort; if a SocketException occurs, the socket
					// keeps its default options.
					socket.setTcpNoDelay(true);
					socket.setSoLinger(false, 0);
					socket.setKeepAlive(true);
				} catch (SocketException e) {
					// ignorer
				}
			}
		} catch (InvocationTargetException e) {
			TunnelTraces.debug("unable to create socket number "
					+ socketNumber + " : "
					+ e.getTargetException().getMessage());
			TunnelTraces.error("unable to create socket on host " + host
					+ " port " + port + " : "
					+ e.getTargetException().getMessage());
			// a socket whose handshake failed is unusable: close it and return none
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex) {
					// ignorer
				}
				socket = null;
			}
		} catch (Throwable t) {
			TunnelTraces.error("unable to create socket on host " + host
					+ " port " + port, t);
		}
		return socket;
	}

	/**
	 * A blank customSSLSocketFactory falls back to the JDK SSLSocketFactory. The class needs a
	 * static getDefault and a createSocket(String, int), or the error is logged and the fields
	 * stay null.
	 */
	private void initSocketFactory() {
		Class clazz = null;
		if (isSecured) {
			String className = TunnelConfig.get("customSSLSocketFactory");
			if (className.length() == 0)
				className = "javax.net.ssl.SSLSocketFactory";

			try {
				clazz = Class.forName(className);
			} catch (Throwable t) {
				TunnelTraces.error("unable to init socket factory", t);
			}
		} else {
			clazz = TunnelDefaultSocketFactory.class;
		}
		try {
			factoryObject = clazz.getMethod("getDefault", null).invoke(null,
					null);

			factoryMethod = clazz
					.getMethod(
							"createSocket",
							new Class[] { String.class, int.class });

			if (isSecured) {
				layeredFactoryMethod = clazz.getMethod(
						"createSocket",
						new Class[] { Socket.class, String.class, int.class,
								boolean.class });
				sslSocketClass = Class.forName("javax.net.ssl.SSLSocket");
				startHandshakeMethod = sslSocketClass.getMethod("startHandshake", null);
			}
		} catch (Throwable t) {
			TunnelTraces.error("unable to init socket factory", t);
		}
	}

	/**
	 * Returns null when nothing is cached for host:port or when the cached route is the target
	 * itself. A value without a colon means port 80. For example, "h:443" cached as "p:3128"
	 * returns "p", and cached as "h:443" returns null.
	 */
	public static String getProxyFor(String hostname, int port) {
		String s = (String) proxyTable.get(hostname + ":" + port);
		if (s == null) {
			return null;
		}

		int i = s.indexOf(':');
		String proxyHost = (i==-1?s:s.substring(0, i));
		int proxyPort= (i==-1?80:Integer.parseInt(s.substring(i + 1)));                                                
		if (proxyHost.equals(hostname) && proxyPort==port)
			return null;
		else
			return proxyHost;
	}

	/**
	 * Two-step lookup from host to realm to credentials; the result is null if either link is
	 * missing.
	 */
	public static String getAuthFor(String hostname) {
		String realm = null;
		String auth = null;
		if (hostname != null)
			realm = (String) url2realm.get(hostname);
		if (realm != null)
			auth = (String) realm2auth.get(realm);
		return auth;
	}

	/**
	 * Returns without storing if any argument is null; a realm shared by several hosts keeps only
	 * the latest credentials.
	 */
	public static void setAuthFor(String hostname, String realm, String auth) {
		if (hostname == null || auth == null || realm == null)
			return;
		url2realm.put(hostname, realm);
		realm2auth.put(realm, auth);
	}

	/** connect to proxy / 
	 *  tunnelHost and tunnelPort must be set to the value of the going proxy.
	 * */
	private Socket connectProxy(String host, int port)
			throws IOException {
		// get the proxy host and port with Iewin PAC mode
		// or fixed proxyHost and proxyPort is proxy monde is 'using fixed proxy host&port'
		// and init tunnelHost and tunnelPort
		
		Socket socketToProxy = null;
		// In AUTO mode the route comes from the cache or from the PAC script; other modes use the
		// fixed proxyHost and proxyPort settings.
		if (tunnelMode == TunnelConfig.AUTO) {
			String hostandport = (String) proxyTable.get(host+":"+port);
			if (hostandport == null) {
				// on le calcule
				socketToProxy = computeProxyFor(host, port);
				if (socketToProxy == null)
					throw new IOException("Problem in proxy computation");
				// on le memorise
				proxyTable.put(host+":"+port, tunnelHost+":"+tunnelPort);
				// connexion directe: on remet le mode et on rend la socket telle quelle
				if (tunnelMode == -1){
					tunnelMode = TunnelConfig.AUTO;
					return socketToProxy;
				}
			} else {
				// ouvrir la socket.
				int j = hostandport.indexOf(':');
				tunnelHost = (j==-1?hostandport:hostandport.substring(0, j));
				tunnelPort =(j==-1?80:Integer.parseInt(hostandport.substring(j + 1)));                                                
				socketToProxy = new Socket(tunnelHost, tunnelPort);
				// a direct connection is cached as the target itself: no proxy request on it
				if (getProxyFor(host, port) == null)
					return socketToProxy;
			}
		} else {
			// mode nominal, on utilise proxyHost ET proxyPort de la config.
			tunnelHost = TunnelConfig.get("proxyHost");
			tunnelPort = TunnelConfig.getInt("proxyPort");
			socketToProxy = new Socket(tunnelHost, tunnelPort);
		}
		
		// From here on the socket leads to a proxy, so an HTTP request is written and the reply
		// headers are read before the caller uses it.
		socketToProxy.setTcpNoDelay(true);

		TunnelTraces.info("Connected to proxy >" +tunnelHost +"< on port >" + tunnelPort + "<");

		StringBuffer buffer = new StringBuffer();

		// A plain, non-connected factory only probes the proxy with OPTIONS and Max-Forwards 0, so
		// the request is not forwarded. Secured or connected mode asks for a CONNECT tunnel to
		// host:port.
		if (!isSecured && !isConnected) {
			buffer.append("OPTIONS * HTTP/1.1").append(EOL);
			buffer.append("Host: ").append(host).append(':').append(port)
					.append(EOL);
			buffer.append("Max-Forwards: 0").append(EOL);
		} else {
			buffer.append("CONNECT ").append(host).append(':').append(port)
					.append(" HTTP/1.0").append(EOL);
		}

		buffer.append("User-Agent: HttpTunnel V2").append(EOL);

		// The value is sent unchanged after "Basic", so the setting must already hold encoded
		// credentials.
		authorization = TunnelConfig.get("proxyAuthorization");

		if (authorization.length() > 0)
			buffer.append("Proxy-Authorization: Basic ").append(authorization)
					.append(EOL);

		buffer.append(EOL);

		String requestStr = buffer.toString();
		// masquer les identifiants du proxy dans les traces
		String requestLog = authorization.length() > 0 ? requestStr.replace(
				authorization, "****") : requestStr;

		byte request[] = requestStr.getBytes();
		OutputStream socketToProxyOS = socketToProxy.getOutputStream();
		// In debug mode the streams are wrapped so the exchanged bytes can be dumped; the cast
		// below relies on the same isDebug check.
		if (TunnelTraces.isDebug()) {
			socketToProxyOS = new TunnelDebugOutputStream(socketToProxyOS);
		}
		socketToProxyOS.write(request);
		socketToProxyOS.flush();
		if (TunnelTraces.isDebug()) {
			((TunnelDebugOutputStream) socketToProxyOS).dump();
		}
		InputStream socketToProxyIS = socketToProxy.getInputStream();
		if (TunnelTraces.isDebug()) {
			socketToProxyIS = new TunnelDebugInputStream(socketToProxyIS);
		}
		StringBuffer responseString = new StringBuffer(512);

		TunnelHttpHeaders.readHeaders(responseString, socketToProxyIS);

		TunnelTraces.info("proxy returns>\n" + responseString.toString()
				+ "\n< in reply to >\n" + requestLog + "\n<");

		TunnelHttpHeaders responseHeaders = new TunnelHttpHeaders(
				responseString);
		int responseCode = responseHeaders.getCode();

		// The realm is the text between the first two quotes after "realm"; for example, Basic
		// realm="corp" yields corp. After TunnelAuthenticator runs, the request is resent on a new
		// connection, once for each further 407. If the Proxy-Authenticate header is absent, the
		// socket is returned as is.
		if (responseCode == 407) { // proxy authentication is required
			String s = responseHeaders.getHeaderValue("Proxy-Authenticate");
			if (s != null) {
				if (s.indexOf("Basic", 0) == -1) {
					socketToProxy.close();
					throw new IOException(
							"Proxy Authentication failed: only Basic support");
				}
				int i = s.indexOf("realm", 0);
				if (i < 0) {
					socketToProxy.close();
					throw new IOException(
							"Proxy Authentication failed: realm not found");
				}
				int j = s.indexOf("\"", i + 1);
				int k = s.indexOf("\"", j + 1);
				String realm = s.substring(j + 1, k);
				new TunnelAuthenticator(407).handleBasicAuth(tunnelHost,
						tunnelPort, realm);
				// close the socket
				try {
					socketToProxy.close();
				} catch (Exception ex) {
					// ignorer
				}
				// on reessaie
				return connectProxy(host, port);
			}
		} else {
			// A refused CONNECT on a non-secured connected factory turns the global noCONNECT
			// setting on and retries with OPTIONS; isConnected then stays false on this shared
			// instance.
			if (responseCode == 403 && !isSecured && isConnected) {
				TunnelTraces.error("Cannot CONNECT to proxy");
				TunnelTraces.info("set noCONNECT parameter");
				TunnelConfig.set("noCONNECT", "true");
				// on reessaie avec le parametre CONNECT mis a false
				isConnected = false;
				socketToProxy.close();
				return connectProxy(host, port);
			}
			// Other non-200 codes are only logged, and the socket is still returned.
			if (responseCode != 200) {
				TunnelTraces
						.error("Unable to connect to " + tunnelHost + ":" + tunnelPort + ". Proxy returns \""
								+ responseString.toString() + "\" in reply to \""
								+ requestLog + "\"");
			}
		}

		return socketToProxy;
	}

	/**
	 * tunnelHost and tunnelPort are initialized if no exception was thrown.
	 */
	private Socket computeProxyFor(String host, int port) throws IOException {

		// Tries the ';'-separated PAC entries in order and returns the first socket that opens.
		// For example, "PROXY p:3128; DIRECT" tries p:3128 and then the target. A PROXY entry with
		// no port or a bad port uses 8080. If no entry connects, an IOException is thrown; if the
		// script call itself throws, the error is logged and null is returned.
		try {
			// appel reflexif de RhinoCalls.findProxyForURL
			Method rhinoMethod = Class.forName("com.lanvebex.portalnative.proxy.RhinoCalls")
			    .getMethod("findProxyForURL",
			        new Class[] { URL.class, String.class });
			// The URL always uses the http scheme with an empty path, whatever the target port.
			URL url = new URL("http", host, port, "");
			String scriptString = TunnelConfig.get("proxyScript");
			String result = (String) rhinoMethod.invoke( null, new Object[]{url, scriptString});
			StringTokenizer st = new StringTokenizer(result,";");
			
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				boolean matched = token.regionMatches(true, 0, "DIRECT", 0, 6);
				if (matched) {
					try {
						tunnelMode = -1;
						tunnelHost = host;
						tunnelPort = port;
						return new Socket(tunnelHost, tunnelPort);

					} catch (IOException ex) {
						TunnelTraces
								.info("Unable to connect directly to: " + host
										+ ":" + port);
						// Restored so a later entry is not taken for a direct route.
						tunnelMode = TunnelConfig.AUTO;
					}
					continue;
				}
				matched = token.regionMatches(true, 0, "PROXY", 0, 5);
				if (matched) {
					// substring(6) skips "PROXY" and one separator character.
					String addressString = token.substring(6).trim();
					int i = addressString.indexOf(':');
					if (i > 0) {
						tunnelHost = addressString.substring(0, i);
						try {
							tunnelPort = Integer.parseInt(addressString
									.substring(i + 1));
						} catch (Exception nfe) {
							tunnelPort = 8080;
						}
					} else {
						tunnelHost = addressString;
						tunnelPort = 8080;
					}
					try {
						return new Socket(tunnelHost, tunnelPort);
					} catch (IOException ex) {
						TunnelTraces.info("Unable to connect to proxy: "
								+ tunnelHost + ":" + tunnelPort);
						continue;
					}
				}
				continue;
			}
			throw new IOException(
					"Unable to interpret PAC script result: " + result);
		} catch (InvocationTargetException ite) {
			TunnelTraces.error("Problem in proxy computation", ite
					.getTargetException());
		} catch (Throwable t) {
			TunnelTraces.error("Problem in proxy computation", t);
			throw new IOException();
		}
		return null;
	}
}
