/*
 * Stand-in for com.lanvebex.portalnative.proxy.RhinoCalls, the proxy autoconfiguration helper of
 * another product, which TunnelSocketFactory loads by reflection and which can't be had. It holds
 * only findProxyForURL: the PAC script is evaluated with Mozilla Rhino, beside the few PAC
 * functions that scripts commonly call.
 */
package com.lanvebex.portalnative.proxy;

import java.net.URL;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class RhinoCalls {

	private static final String PAC_FUNCTIONS =
		"function isPlainHostName(host) { return host.indexOf('.') < 0; }\n"
		+ "function dnsDomainIs(host, domain) { return host.length >= domain.length"
		+ " && host.substring(host.length - domain.length) == domain; }\n"
		+ "function shExpMatch(str, shexp) { return new RegExp('^' + shexp.replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&')"
		+ ".replace(/\\*/g, '.*').replace(/\\?/g, '.') + '$').test(str); }\n";

	/**
	 * Returns what the script's FindProxyForURL(url, host) returns, e.g. "DIRECT" or
	 * "PROXY host:port; DIRECT".
	 */
	public static String findProxyForURL(URL url, String script) {
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			cx.evaluateString(scope, PAC_FUNCTIONS, "pac-functions", 1, null);
			cx.evaluateString(scope, script, "pac", 1, null);
			Function find = (Function) scope.get("FindProxyForURL", scope);
			return Context.toString(find.call(cx, scope, scope, new Object[] { url.toString(), url.getHost() }));
		} finally {
			Context.exit();
		}
	}
}
