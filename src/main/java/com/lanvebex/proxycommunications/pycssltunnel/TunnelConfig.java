/*
 * Keeps all tunnel settings in one static string table. init loads it from a name=value file, sets
 * up traces, the security provider and the SSL keystore system properties, and derives proxy
 * settings. initLightClient then reads a separate properties file that can override the proxy and
 * forward settings, either directly or through initProxyFromURL, which fetches an .ins file or a
 * PAC script. Bypass entries from those sources feed bypassProxyForHost, which caches one answer
 * per host:port. init must run first, because initLightClient reads its own file location and the
 * secured flag from the table.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class TunnelConfig {
   
	// Local proxy modes
	public static final int MANU = 1;
	public static final int AUTO = 2;
	
    /**
     * Bypass token that adds no host entry and instead turns on bypass for every host in the local
     * domain.
     */
    private static final String LOCAL_DOMAIN = "<local>";
    
    /**
     * Every setting is stored as a trimmed string; the accessors turn a missing name into "", -1
     * or false. Each port listed in webPorts is also stored here as its own key and value.
     */
    private static Hashtable  parameters        = new Hashtable();
    //
    //    bypass variables for proxy handling
    //
    private static Hashtable  hostToBypass      = new Hashtable();
    /**
     * HostInfo entries in the order they were added; bypassProxyForHost scans them from the last
     * one back.
     */
    private static Vector     proxyBypassList   = new Vector();
    private static boolean    noProxyForLocalDomain=false;


    /**
     * Resolved once when the class loads. If the local host cannot be resolved, all three stay
     * null, so the same-machine check in bypassProxyForHost never matches.
     */
    private static InetAddress localAddress = null;
    private static String      localHost    = null;
    private static String      localDomain  = null;
    static {
        try {
            localAddress  = InetAddress.getLocalHost();
        } catch (Exception e) {}
        if (localAddress != null)
            localHost  = localAddress.getHostName();
        if (localHost != null) {
            // The domain is everything after the first dot, so "a.b.c" gives "b.c". For a dotless
            // name indexOf returns -1, substring(0) returns the whole name, and the equality test
            // turns it into "".
            localDomain = localHost.substring(localHost.indexOf('.')+1);
            if (localHost.equals(localDomain))
                localDomain = "";
        }
    }

    /**
     * Loads the config file and applies it, exiting the JVM with status 1 if the file is missing
     * or any step throws, so a failed init never returns to its caller.
     */
    public static void init(String fname) {
        
        try {
            // Extract canonical Path of Config
            File fc = new File (fname);
            // Resolving the canonical path makes the traces show the absolute file that was
            // actually read.
            String canonicalPath = fc.getCanonicalPath () ;
            fc = new File (canonicalPath) ;
            if (!fc.exists()) {
                System.out.println("Config file " +fc.toString()+ " does not exist");
                System.exit(1);
            }
            //
            //  contains all lines (comments are kept also)
            //  used for debug traces
            //
            Vector allLines = new Vector();
            BufferedReader fl = new BufferedReader(new InputStreamReader(new FileInputStream(fc)));
            String name=null,value=null,line;
            // Blank lines and '#' lines are skipped. Other lines split at their first '=', so
            // "a=b=c" gives name "a" and value "b=c", and a line without '=' gives the value "". A
            // later duplicate name overwrites the earlier one.
            while ((line = fl.readLine()) != null) {
                allLines.addElement(line);
                line=line.trim();
                if (line.startsWith("#"))
                    continue;
                if (line.equals(""))
                    continue;
                int i = line.indexOf('=');
                if (i==-1) {
                    name = line;
                    value = "";
                } else {
                    name = line.substring(0,i);
                    value = line.substring(i+1);
                }
                parameters.put(name.trim(),value.trim());
            }
            fl.close();
            
            // Configure traces now
            PrintStream printer = System.out;
            // Traces go to stdout unless debugFile names a file that can be opened; if opening
            // fails, stdout is kept.
            String debugFile = get("debugFile");
            if (debugFile.length() > 0) {
                try {
                    printer = new PrintStream(new FileOutputStream(debugFile));
                } catch (Exception exx) { }
            }
            TunnelTraces.init(getInt("debugLevel"),printer);
            // Display all parametres 
            boolean oldTraceInfo = TunnelTraces.traceInfo;
            TunnelTraces.traceInfo = true;
            TunnelTraces.info("Config file = "+fc.toString());
            TunnelTraces.info("**** Config file content ****");
            for(Enumeration enu = allLines.elements(); enu.hasMoreElements();) {
                TunnelTraces.info(hideSecret((String)enu.nextElement()));
            }
            TunnelTraces.info("**** System Properties ****");
            Properties props = System.getProperties();
            List _props = new ArrayList();
            for ( Enumeration e = props.keys(); e.hasMoreElements(); ) {
                String pName = (String)e.nextElement(); 
                String pValue = props.getProperty(pName);
                _props.add(hideSecret(pName + " = " + pValue));
            }
            // get properties sorted
            Object[]  sorted = _props.toArray();
            Arrays.sort(sorted);
            for(int i = 0; i< sorted.length; i++) {
            	TunnelTraces.info((String)sorted[i]);
            }
            TunnelTraces.info("Total Memory " + Runtime.getRuntime().totalMemory());
            TunnelTraces.info("***************************");
            TunnelTraces.traceInfo = oldTraceInfo;

            // Provider and keystore settings apply only when secured or relaySecured is true. The
            // provider class is created by reflection, so it needs a public no-arg constructor and
            // must extend Provider, or init exits.
            if (getBoolean("secured") || getBoolean("relaySecured")) {
                String provider = get("securityProvider");
                if (provider.length()>0) {
                    Provider p = (Provider)Class.forName(provider).newInstance();
                    TunnelTraces.info("Security Provider="+p.getName()); 
                    TunnelTraces.info(p.getInfo()); 
                    Security.addProvider(p);
                    
                    // Each manager type is written under both property names, and only when a
                    // provider class was configured.
                    String mgr = get("keyManagerType");
                    if (mgr.length()>0) {
                        Security.setProperty("sun.ssl.keymanager.type", mgr);
                    }
                    if (mgr.length()>0) {
                        Security.setProperty("javax.net.ssl.KeyManager.type", mgr);
                    }
                    mgr = get("trustManagerType");
                    if (mgr.length()>0) {
                        Security.setProperty("sun.ssl.trustmanager.type", mgr);
                    }
                    if (mgr.length()>0) {
                        Security.setProperty("javax.net.ssl.TrustManager.type", mgr);
                    }
                }
                
                // These become JVM-wide javax.net.ssl system properties, which the default SSL key
                // and trust managers read. An empty setting leaves any existing system property
                // unchanged.
                String keyStore = get("keyStore");
                if (keyStore.length()>0) {
                    System.setProperty("javax.net.ssl.keyStore",keyStore);
                }
                String keyStoreType = get("keyStoreType");
                if (keyStoreType.length()>0) {
                    System.setProperty("javax.net.ssl.keyStoreType",keyStoreType);
                }
                String keyStorePassword = get("keyStorePassword");
                if (keyStorePassword.length()>0) {
                    System.setProperty("javax.net.ssl.keyStorePassword",keyStorePassword);
                }
                String trustStore = get("trustStore");
                if (trustStore.length()>0) {
                    System.setProperty("javax.net.ssl.trustStore",trustStore);
                }
                String trustStoreType = get("trustStoreType");
                if (trustStoreType.length()>0) {
                    System.setProperty("javax.net.ssl.trustStoreType",trustStoreType);
                }                                
                String trustStorePassword = get("trustStorePassword");
                if (trustStorePassword.length()>0) {
                    System.setProperty("javax.net.ssl.trustStorePassword",trustStorePassword);
                }
            }
            
            
            // A proxy host together with a numeric port selects manual mode. A missing or
            // non-numeric proxyPort reads as -1 and leaves proxyMode unset.
            if (get("proxyHost").length() > 0    && 
                getInt("proxyPort") != -1) {
                TunnelConfig.parameters.put("proxyMode", String.valueOf(MANU));
            } 
            
            // The raw credential in the table is replaced by its Base64 encoding, built from the
            // platform default charset bytes, so later readers get the encoded form.
            String proxyAuth = get("proxyAuthorization");
            if (proxyAuth.length() > 0) {
                TunnelConfig.set("proxyAuthorization",TunnelBase64.encode(proxyAuth.getBytes()));
            }
            
            // The list is peeled one item at a time: "80,8080" splits into "80" and "8080", then
            // into "8080" and "", and the empty rest ends the loop. Items are not trimmed.
            String webPorts = get("webPorts");
            if (webPorts.length() > 0) {
                do {
                    String str[] = split(webPorts,",");
                    TunnelConfig.parameters.put(str[0],str[0]);
                    webPorts = str[1];
                } while(!webPorts.equals(""));
            }
        } catch (Throwable e) { 
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    //
    //    masks the value of a "name=value" trace line when the name denotes a secret
    //
    private static String hideSecret(String line) {
        int off = line.indexOf('=');
        if (off == -1) return line;
        String name = line.substring(0,off).trim();
        if (name.toLowerCase().indexOf("password") != -1 || name.equalsIgnoreCase("proxyAuthorization"))
            return line.substring(0,off+1) + "****";
        return line;
    }
  
    /**
     * Reads run.properties, or the configured file name, from the configured directory ("." by
     * default) and layers its proxy and reverse-proxy settings over the table. A missing file is
     * only traced, and errors are traced instead of exiting.
     */
    public static void initLightClient() {
        try {
        	String lightClientPropertiesFilePath = get("lightClientPropertiesFilePath");
        	if ( lightClientPropertiesFilePath.length() == 0 ) {
        		lightClientPropertiesFilePath = ".";
        	}
        	String lightClientPropertiesFileName = get("lightClientPropertiesFileName");
        	if ( lightClientPropertiesFileName.length() == 0 ) {
        		lightClientPropertiesFileName = "run.properties";
        	}
        	// Extract canonical Path of Config
            File fc = new File (lightClientPropertiesFilePath + File.separator + lightClientPropertiesFileName);
            String canonicalPath = fc.getCanonicalPath () ;
            fc = new File (canonicalPath) ;
        	
            if (!fc.exists()) {
                TunnelTraces.info("Light client config file " +fc.toString()+ " does not exist");
                return;
            }
            TunnelTraces.info("Light client config file = "+fc.toString());
            FileInputStream fis = new FileInputStream(fc);
            Properties props = new Properties();
            props.load(fis);
            fis.close();
           
            String proxycfg_hostPort  = null;
           
            // The secured flag chooses between the https and http host:port entries, here and
            // again for the reverse proxy.
            if (getBoolean("secured")) {
                proxycfg_hostPort  = props.getProperty("proxycfg.https");
            } else {
                proxycfg_hostPort  = props.getProperty("proxycfg.http");
            }
            
            String proxycfg_autoProxyURL = props.getProperty("proxycfg.autoProxyURL", "");

            String revproxycfg_hostPort = null;
           
            if (getBoolean("secured")) {
                revproxycfg_hostPort  = props.getProperty("revproxycfg.https");
            } else {
                revproxycfg_hostPort  = props.getProperty("revproxycfg.http");
            }
            String revproxycfg_type  = props.getProperty("revproxycfg.type");   
            
            
            // The mode is a '|' list of tokens, and unknown tokens are ignored. "MANUAL|AUTO"
            // gives 3, which enables both branches below.
            int proxyMode = 0;
            String proxyMode_str = props.getProperty("proxycfg.mode", "");
            StringTokenizer tok = new StringTokenizer(proxyMode_str,"|");
            while (tok.hasMoreTokens()) {
                String str = tok.nextToken().trim();
                if (str.equals("MANUAL")) proxyMode |= MANU;
                if (str.equals("AUTO"))   proxyMode |= AUTO;
            }
            
            // The bypass entries are separated by ';' and are added before any auto-config file is
            // read, which may append more.
            String proxycfg_proxyBypassList = props.getProperty("proxycfg.proxyBypassList");
            if (proxycfg_proxyBypassList != null) {
                tok = new StringTokenizer(proxycfg_proxyBypassList,";");
                while (tok.hasMoreTokens())
                    addProxyBypassForHostOrDomain(tok.nextToken().trim());
            }
            
            // AUTO runs first, so when MANUAL is also set it overwrites proxyMode, proxyHost and
            // proxyPort afterwards.
            if (((proxyMode & AUTO) != 0) && (proxycfg_autoProxyURL.length() > 0)) {
                initProxyFromURL(proxycfg_autoProxyURL);
            }

            if ((proxyMode & MANU) != 0) {
                TunnelConfig.parameters.put("proxyMode", String.valueOf(MANU));
                
                // "h:8080" sets proxyHost to h and proxyPort to 8080. If either half is empty, the
                // earlier value is kept.
                String str[] = split(proxycfg_hostPort,":");
                if (str[0].length() > 0) TunnelConfig.parameters.put("proxyHost", str[0]);
                if (str[1].length() > 0) TunnelConfig.parameters.put("proxyPort", str[1]);    
            }
            
            
            // The reverse-proxy host:port goes to forwardHost and forwardPort in the same way, and
            // an empty half is again left untouched.
            if (revproxycfg_hostPort != null) {
                String str[] = split(revproxycfg_hostPort,":");
                if (str[0].length() > 0) TunnelConfig.parameters.put("forwardHost", str[0]);
                if (str[1].length() > 0) TunnelConfig.parameters.put("forwardPort", str[1]);                
            }
            
            // Only the DSReverseProxy type sets forwardType; any other value leaves it unchanged.
            if (revproxycfg_type != null) {
            	if(revproxycfg_type.equals("DSReverseProxy"))
            		TunnelConfig.parameters.put("forwardType", "1234");
            }
            
        } catch (Throwable e) { 
            TunnelTraces.error("Unable to init light client config",e);  
        }
    }    
    
    //
    //    initialize from other sources .ins or .pac file
    //
    private static void  initProxyFromURL(String urlStr) {
        
        String str = "";
        
        try {
            URL url = new URL(urlStr);
            URLConnection urlconn = url.openConnection();
            BufferedReader inp = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));

            String line = null;
            
            while ((line = inp.readLine()) != null) {
                str += line + "\n";
            }
            inp.close();
            String type = urlconn.getContentType();
            if (type == null) type = "";
            
            if ( type.equalsIgnoreCase("application/x-internet-signup") || looksLikeInetSetupFile(url.getFile(), str) ) {
                                
                Properties inetsetupProps = getInetSetup(str);
                
                String url2 = inetsetupProps.getProperty("URL.AutoConfigJSURL");
                
                if (url2 != null) {
                    initProxyFromURL(url2);
                } else {
                    getManualSettingsFromINS(inetsetupProps); 
                    TunnelConfig.parameters.put("proxyMode", String.valueOf(MANU));
                }
                
            } else if ( type.equalsIgnoreCase("application/x-ns-proxy-autoconfig") || looksLikePacFile(url.getFile(), str)) {
                TunnelConfig.parameters.put("proxyScript",str);
                TunnelConfig.parameters.put("proxyMode", String.valueOf(AUTO));
            } else {
                TunnelTraces.error("Unsupported type for PAC file script");   
            }
        } catch (Throwable e) { 
            TunnelTraces.error("Unable to init proxy from URL",e);  
        }
    }

    /**
     * Returns true for a path ending in .ins, or for content that has both a "[URL]" section and
     * an AutoConfigJSURL key.
     */
    private static boolean looksLikeInetSetupFile(String file,String content) {
        if (file!=null && file.toLowerCase().endsWith(".ins")) {
            return true;
        }
        if (content!=null && content.indexOf("[URL]") != -1 && content.indexOf("AutoConfigJSURL=") != -1 ) {
            return true;
        }
        return false;    
    }
    
    /**
     * Returns true for a path ending in .pac, .jvs or .js, or for content that contains both
     * "function" and "FindProxyForURL".
     */
    private static boolean looksLikePacFile(String file,String content) {
        if (file!=null && (file.toLowerCase().endsWith(".pac") || file.toLowerCase().endsWith(".jvs") || file.toLowerCase().endsWith(".js"))) {
            return true;
        }
        if (content!=null && content.indexOf("function") != -1 && content.indexOf("FindProxyForURL")!=-1) {
            return true;
        }
        return false;
    }
    //
    //    get the properties according microsoft .ins file syntax
    //
    private static Properties getInetSetup(String str) {
        // Flattens INI-style text into keys named "Section.name", so "Proxy_Enable=1" under
        // "[Proxy]" becomes "Proxy.Proxy_Enable". Lines before any section get a key starting with
        // ".", and a '[' with no ']' resets the section to "".
        Properties p = new Properties();
        if (str == null) return p;
        
        try {
            BufferedReader inp = new BufferedReader(new StringReader(str));
            
            String line = null;
            String keyName = "";
            while ((line = inp.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0)
                    continue;
                
                switch (line.charAt(0)) {
                    case ';':
                    case '#':
                        break;
                    case '[':
                        int off = line.indexOf(']');
                        if (off != -1)
                            keyName = line.substring(1,off);
                        else
                            keyName = "";
                        break;
                    default:
                        // "> 0" skips lines without '=' and lines that start with '=', which would
                        // have an empty name.
                        if ((off=line.indexOf('=')) > 0) {
                            String name = line.substring(0,off).trim();
                            String value = line.substring(off+1).trim();
                            p.put(keyName+"."+name,value);
                        }
                }
            }
        } catch (Throwable e) { 
            TunnelTraces.error("Unable to get INS file",e);       
        }
        return p;
    }
    
    //
    //    from microsoft .ins file gets the Manual proxy settings
    //
    private static void getManualSettingsFromINS(Properties p) {
        // Does nothing unless Proxy_Enable parses to a non-zero number. The HTTP proxy is applied
        // first. When Use_Same_Proxy is explicitly 0 and secured is true, the secure proxy entry
        // overwrites it. Override entries are split on ';' and '"'.
        String pEnable = p.getProperty("Proxy.Proxy_Enable");
        int enable = 0;
        if (pEnable != null) {
            try {
                enable = Integer.parseInt(pEnable);
            } catch (NumberFormatException e) { }
        }
        if (enable == 0)
            return;

        String httpProxy = p.getProperty("Proxy.HTTP_Proxy_Server");

        if ((httpProxy != null) && (httpProxy.length() > 0)) {

            String str[] = split(httpProxy,":");
            if (str[0].length() > 0) TunnelConfig.parameters.put("proxyHost", str[0]);
            if (str[1].length() > 0) TunnelConfig.parameters.put("proxyPort", str[1]);
            
        }
        String useSameProxy = p.getProperty("Proxy.Use_Same_Proxy");
            // A missing or non-numeric value counts as 1, meaning the same proxy is kept for
            // secure traffic.
            int useSame = 1;
        if (useSameProxy != null) {
            try {
                useSame = Integer.parseInt(useSameProxy);
            } catch (NumberFormatException e) { }
        }
        if (useSame == 0) {
            if (getBoolean("secured")) {
                String secureProxy = p.getProperty("Proxy.Secure_Proxy_Server");
                if ((secureProxy != null) && (secureProxy.length() > 0)) {
                    
                    String str[] = split(secureProxy,":");
                    if (str[0].length() > 0) TunnelConfig.parameters.put("proxyHost", str[0]);
                    if (str[1].length() > 0) TunnelConfig.parameters.put("proxyPort", str[1]);
                    
                }
            }
        }
        
        String bypass = p.getProperty("Proxy.Proxy_Override");
        if ((bypass != null) && (bypass.length() > 0)) {
            StringTokenizer tok = new StringTokenizer(bypass,";\"");
            while (tok.hasMoreTokens())
                addProxyBypassForHostOrDomain(tok.nextToken().trim());
        }
    }
    /**
     * "<local>" only sets the local-domain flag. A leading '*' is dropped, so "*.b.c" becomes the
     * suffix ".b.c". A trailing ":port" is stripped and parsed, so "h:8080" gives h with port
     * 8080, while a bad or negative port gives -1, meaning any port. The entry counts as an
     * address when resolving it returns the same text, that is, when it was written as a numeric
     * IP.
     */
    private static void addProxyBypassForHostOrDomain(String hd) {
        String host = hd;
        if (host.equals(LOCAL_DOMAIN)) {
            noProxyForLocalDomain = true;
            return;
        }
        if (host.indexOf('*') == 0)
            host = host.substring(1);
        int port = -1;
        int indx = host.lastIndexOf(':');
        if (indx >= 0 && indx < host.length()-1) {
            try {
                port = Integer.parseInt(host.substring(indx+1));
                if (port < 0)
                    port = -1;
            } catch (Exception e2) { port = -1; }
            host = host.substring(0,indx);
        }
        InetAddress addr = null;
        boolean     isAd = false;
        try {
            addr = InetAddress.getByName(host);
            if (addr != null && addr.getHostAddress().equals(host))
                isAd = true;
        } catch (Exception e3) {}
        proxyBypassList.addElement(new HostInfo(host,addr,port,isAd));
    }
   
    /**
     * A missing name reads as "", so callers test length() instead of null.
     */
    public static String get(String name) {
        String s = (String)parameters.get(name);
        if (s == null) return "";
        return s;
    }
    public static void set(String name,String value) {
        parameters.put(name,value);
    }
    /**
     * Returns -1 for a missing or non-numeric value, so it cannot be told apart from a configured
     * -1.
     */
    public static int getInt(String name) {
        String s = (String)parameters.get(name);
        if (s == null) return -1;
        int v = -1;
        try { v = Integer.parseInt(s); } catch (NumberFormatException e) { v = -1; }
        return v;
    }
    /**
     * Only "true" in any letter case counts as true; anything else, including a missing name,
     * gives false.
     */
    public static boolean getBoolean(String name) {
        String s = (String)parameters.get(name);
        if (s != null && s.equalsIgnoreCase("true"))
            return true;
        else 
            return false;
    }
    /**
     * Returns false at once, without caching, when no bypass source exists. Otherwise it checks in
     * order: the cache, this machine's own address, the local domain when "<local>" was given,
     * then the bypass entries from newest to oldest. Each computed answer is cached by
     * "host:port".
     */
    public static boolean bypassProxyForHost(String host,int port) {
        if (!noProxyForLocalDomain && proxyBypassList.size() == 0)
            return false;
        Boolean bp = (Boolean)hostToBypass.get(host+":"+port);
        if (bp != null)
            return bp.booleanValue();
        
        int hlen = host.length();
        InetAddress addr = null;
        String hostDomain = null;
        boolean     isAd = false;
        int i;

        try {
            addr = InetAddress.getByName(host);
            if (addr != null) {
                // The domain comes from the reverse-resolved name, not from the text passed in,
                // and is "" when that name has no dot.
                if (noProxyForLocalDomain) {
                    String loc = addr.getHostName();
                    hostDomain = loc.substring(loc.indexOf('.')+1);
                    if (loc.equals(hostDomain))
                        hostDomain = "";
                }
                if (addr.getHostAddress().equals(host))
                    isAd = true;
            }
        } catch (Exception e1) {}
    
        // A host that resolves to this machine's address bypasses the proxy, unless the
        // java.vendor property contains the excluded vendor name.
        if (localAddress != null && localAddress.equals(addr) &&
            System.getProperty("java.vendor").indexOf("Netscape") == -1 )
        {
            hostToBypass.put(host+":"+port,Boolean.TRUE);
            return true;
        }
        if (noProxyForLocalDomain) {
            if (isInLocalDomain(host,addr,hostDomain,localDomain))
            {
                hostToBypass.put(host+":"+port,Boolean.TRUE);
                return true;
            }
        }
        // Entries of the other kind, name versus numeric address, are skipped, and so are entries
        // with a different non-wildcard port. Names match as case-insensitive suffixes: ".b.c"
        // matches "a.b.c", and "b.c" also matches "xb.c". Addresses match only when the resolved
        // addresses are equal.
        for (i = proxyBypassList.size()-1; i >= 0; i--) {
            HostInfo hinf = (HostInfo)proxyBypassList.elementAt(i);
            if (isAd == hinf.isAd && (-1==hinf.port || port==hinf.port)) {
                if (isAd) {
                    if (addr.equals(hinf.addr))    {
                        hostToBypass.put(host+":"+port,Boolean.TRUE);
                        return true;
                    }
                } else {
                    if (hlen >= hinf.hlen && host.substring(hlen-hinf.hlen).equalsIgnoreCase(hinf.host)) {
                        hostToBypass.put(host+":"+port,Boolean.TRUE);
                        return true;
                    }
                }
            }
        }
        hostToBypass.put(host+":"+port,Boolean.FALSE);
        return false;
    }
    /**
     * With no local domain, only dotless names count as local. If the target's domain is known, it
     * must equal the local domain, ignoring case. Otherwise h plus "." plus the local domain is
     * resolved and must give the target's own address.
     */
    private static boolean   isInLocalDomain(String h,InetAddress a,String hostDomain,String localDomain) {
        if ( (localDomain == null) || (localDomain.length() == 0)) {
            if (h.indexOf('.') < 0) return true;
            return false;
        }
        if ((hostDomain != null) && (hostDomain.length() > 0)) {
            if (localDomain.equalsIgnoreCase(hostDomain)) return true;
            return false;
        }
        //
        // we have a local domain from which we can create a FQDN
        //
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(h+"."+localDomain);
        } catch (Exception e) {}
        if (addr == null) return false;
        if (addr.equals(a)) return true;
        return false;        
    }
    
    /**
     * Splits at the first occurrence of sep into exactly two strings: "h:80" gives "h" and "80",
     * and "h" with no ':' gives "h" and "".
     */
    private static final String[] split(String str,String sep) {
        String s[] = new String[2];
        int off = str.indexOf(sep);
        if (off != -1) {
            s[0] = str.substring(0,off);
            s[1] = str.substring(off+sep.length(),str.length());
        } else {
            s[0] = str;
            s[1] = "";
        }
        return s;
    }
    /**
     * One bypass entry: the host text or suffix, its length kept for suffix matching, the address
     * resolved when the entry was added (null if that failed), the port (-1 for any), and whether
     * the text was a numeric address.
     */
    static class HostInfo {
        String host;
        int    hlen;
        InetAddress addr;
        int    port;
        boolean isAd;
        HostInfo(String h,InetAddress a, int p, boolean isa) {
            host = h;
            hlen = host.length();
            addr = a;
            port = p;
            isAd = isa;
        }
    }
}
