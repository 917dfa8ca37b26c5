/*
 * Serves one local IIOP client connection: it reads a short binary connect request, then ends the
 * process, relays a single plain HTTP request, or opens a tunnel that carries IIOP messages inside
 * HTTP POST requests. For a tunnel, doConnect opens the HTTP socket (directly, through a
 * forwarding host, or through a proxy), connect sends an OPEN or FORWARD command and stores the
 * tunnel ID from the CONNOK reply, and doTunnel then sends each IIOP message as a DATA request. A
 * TunnelClientHTTP2IIOP thread shares the same TunnelInstance and receives each message
 * transaction before that message's data is sent. Reconnects and DATA writes in the tunnel loop
 * run inside blocks synchronized on that shared TunnelInstance.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TunnelClientIIOP2HTTP gets data from IIOP and sends it via HTTP.
 */
public class TunnelClientIIOP2HTTP extends TunnelMessageCodec implements Runnable
{
    /**
     * Host name used in the Host header and in absolute or prefixed URLs; doConnect sets it to the
     * forwarding host when forwarding is configured, otherwise to the requested IIOP host.
     */
    private String _host_name;
    /**
     * Port paired with _host_name in the Host header and absolute URLs, taken from forwardPort or
     * the requested connect port.
     */
    private int    _host_port;
    /**
     * Stays null unless doConnect finds a proxy; a non-null value adds Proxy-Connection and, with
     * noCONNECT and no HTTPS, switches the URL to absolute form.
     */
    private String _proxy_name;    // Proxy host name
    private String _target;        // Target path
    /**
     * Set from the proxyAuthorization setting only when proxyMode is not -1 and the setting is
     * non-empty.
     */
    private String _proxy_authorization; // Basic authorization key
    /**
     * Filled by doConnect from TunnelSocketFactory.getAuthFor for the forwarding host or the IIOP
     * host, when that lookup returns a non-empty string.
     */
    private String _www_authorization;   // Basic authorization key

    /**
     *  Constructor
     */
    public TunnelClientIIOP2HTTP(final Socket socket)
    {
        // REQUEST makes the inherited _httpHeaders describe outgoing requests; doTunnel later
        // fills its method, URL and headers.
        super(TunnelHttpHeaders.REQUEST);
        // Each accepted IIOP socket gets its own TunnelInstance; run logs and closes that
        // instance, so it must exist before run starts.
        setTunnelInstance(new TunnelInstance());
        getTunnelInstance().setIIOPSocket(socket);
    }

    /**
     * Invoked by Thread.start()
     */
    public void run()
    {
        // run is the thread body: it reads the connect request, picks one of four outcomes, and
        // always closes the tunnel instance in finally.
        TunnelTraces.info("processing " + _tunnelInstance.getIIOPSocket());

        // To know if the IIOP socket must be closed or not when the session ends
        boolean closeIIOPSocket = true;

        // First command is to establish the connection
        try
        {
            // The connect request is a length byte, the host name bytes, then two 4-byte
            // little-endian ports: the connect port first and the final port second.
            InputStream iiopInputStream = getIIOPInputStream();    // get IIOP input stream

            // Read packet
            int iDataSize = iiopInputStream.read();
            // read returns -1 at end of stream; a zero length is rejected too, so only a host name
            // of 1 to 255 bytes passes.
            if (iDataSize <= 0)
            {
                throw new IOException("Premature end of data, cannot get hostname length");
            }

            // read 1 byte indicating the length of server hostname
            iDataSize = (iDataSize & 0xFF);

            if (iDataSize == 0)
            {
                throw new IOException("Cannot get hostname length is null");
            }

            // data size for server hostname + 4bytes int for peer port number +
            // 4bytes int for server port number
            iDataSize = iDataSize + 4 + 4;
            // For a 9-byte host name such as "localhost" the buffer is 9 + 4 + 4 = 17 bytes: name
            // at offsets 0 to 8, connect port at 9, final port at 13.
            byte[] bDataBuffer = new byte[iDataSize];
            // readFully must fill all iDataSize bytes; the port offsets below assume nothing is
            // missing.
            readFully(iiopInputStream, bDataBuffer, 0, iDataSize);

            // Here we have the host name, let's convert it
            String server_name = new String(bDataBuffer, 0, iDataSize - 8);
            TunnelTraces.debug("proxy server hostname: " + server_name);

            // get port numbers
            int connect_port = readLittleEndianInteger(bDataBuffer, iDataSize - 8);
            // The connect port sits at iDataSize - 8, directly after the host name bytes.
            TunnelTraces.debug("connecting to port: " + connect_port + " on host " + server_name);

            // The final port is the last four bytes; with the 17-byte example it is read from
            // offset 13.
            int final_port = readLittleEndianInteger(bDataBuffer, iDataSize - 4);
            TunnelTraces.debug("final port: " + final_port + " on host " + server_name);

            TunnelTraces.info("connection requested on \"" + server_name + "\" on port " + final_port + " via " + connect_port);

            // Both ports zero with host "localhost" (in any letter case) is a kill request,
            // handled before the port comparisons.
            if (connect_port == 0 && final_port == 0 && server_name.equalsIgnoreCase("localhost"))
            {
                TunnelTraces.info("special case : ask to terminate process");
                doKill();
                closeIIOPSocket = false;
            }
            else if (final_port == connect_port)
            {
                // Equal ports select a relay of one HTTP request instead of a tunnel.
                TunnelTraces.info("HTTP Relay requested");

                // doHttpRelay reads the HTTP request from the same IIOP input stream, right after
                // the connect request bytes.
                doHttpRelay(iiopInputStream, server_name, connect_port);
                closeIIOPSocket = false;
            } 
            else if (final_port == TunnelConfig.getInt(String.valueOf(final_port)))
            {
                TunnelTraces.info("HTTP Relay requested on Web Server port: " + final_port);

            	// Optionally relay the request to the final port instead of the connect port
            	if (TunnelConfig.getBoolean("relayConnectFinalPort"))
            	{
            		// With relayConnectFinalPort set, the relay socket goes to the final port;
            		// otherwise it uses the connect port, as in the branch above.
            		connect_port = final_port;
            	}
                doHttpRelay(iiopInputStream, server_name, connect_port);
                closeIIOPSocket = false;
            }
            else
            {
                TunnelTraces.debug("initiate new tunnel");
                // doConnect must finish, including the OPEN exchange that sets the tunnel ID,
                // before doTunnel builds its request URL from _target.
                doConnect(server_name, connect_port, final_port);
                doTunnel();
                closeIIOPSocket = false;
            }
        }
        catch (Throwable th)
        {
            // Any failure, including a failed connect after all retries, ends here;
            // closeIIOPSocket is then still true unless the branch already finished.
            TunnelTraces.error("exception occurred",th);
        }
        finally
        {
            // The flag is passed to close so each outcome decides what close does with the IIOP
            // side.
            _tunnelInstance.close(closeIIOPSocket);
        }
    }

    /**
     * Runs the IIOP to HTTP half of a tunnel: starts the HTTP to IIOP thread, then loops reading
     * one IIOP message at a time and sending it as a DATA request until the instance is no longer
     * open.
     */
    private void doTunnel()
    {
        // The thread is named with the tunnel ID, so doConnect must have run first.
        Thread.currentThread().setName("IIOP->HTTP " + _tunnelInstance.getID());

        // Everything written thru the http output stream has to reach the target
        // So we send everything hidden in the output stream buffer
        flushBodyOutput();

        // Create HTTP -> IIOP Thread
        TunnelClientHTTP2IIOP http2iiop = new TunnelClientHTTP2IIOP(_tunnelInstance);

        // The reader is a daemon thread, so it does not by itself keep the JVM running once other
        // threads end.
        Thread http2iiopThread = new Thread(http2iiop);
        http2iiopThread.setDaemon(true);
        http2iiopThread.setName("HTTP->IIOP " + _tunnelInstance.getID());
        // The reader starts before any DATA is sent, so it is already running when replies arrive.
        http2iiopThread.start();

        // Build URL
        StringBuffer aURL = new StringBuffer();

        // Absolute URL when going through a proxy without CONNECT
        // In case HTTPS is disabled
        if (_proxy_name != null && !TunnelConfig.getBoolean("secured") && TunnelConfig.getBoolean("noCONNECT"))
        {
            aURL.append("http://").append(_host_name).append(':').append(_host_port);
        }

        // prefixURL adds the first label of the host name; for host "alpha.beta" the path starts
        // with "/alpha", and for "alpha" alone the whole name is used.
        if (TunnelConfig.getBoolean("prefixURL"))
        {
            aURL.append('/');
            int idx = _host_name.indexOf('.');
            if (idx != -1)
                aURL.append(_host_name.substring(0, idx));
            else
                aURL.append(_host_name);
        }
        // _target already carries "?ID=" and the tunnel ID appended at the end of doConnect.
        aURL.append(_target);


        // The same headers are reused for every DATA request in the loop below; only the body and
        // its length change.
        _httpHeaders.setMethod("POST");
        _httpHeaders.setUrl(aURL.toString());
        // Host holds the forwarding or target host and port chosen in doConnect, not the proxy.
        _httpHeaders.setHeader("Host",_host_name + ":" + _host_port);

        // Keep the proxy connection alive
        if (_proxy_name != null)
            _httpHeaders.setHeader("Proxy-Connection","Keep-Alive");

        // Add basic authorization if any
        if (_proxy_authorization != null)
            _httpHeaders.setHeader("Proxy-Authorization","Basic " + _proxy_authorization);
        // Same credential logic as the OPEN request in connect, so DATA requests authenticate the
        // same way.
        if (_www_authorization != null)
            _httpHeaders.setHeader("Authorization","Basic " + _www_authorization);

        // 21 bytes hold the four magic bytes plus the 17 further header bytes read for GIOP
        // messages.
        byte hdr[] = new byte[21];

        // The outer try makes sure close(true) runs however the loop ends, including through an
        // unexpected Throwable.
        try
        {
            // Let's go...
            while (_tunnelInstance.isOpened())
            {
                // IIOP -> HTTP (DATA)
                // synchronous loop
                boolean success = false;
                // Stays true for non-GIOP framing, so only a GIOP header with a zero flag at
                // offset 20 makes the loop wait for an acknowledgement.
                boolean responseExpected = true;
                // Counts the header bytes already consumed from the IIOP stream; those go out from
                // hdr, and only datalen - scan bytes are then copied from the stream.
                int scan = 0;
                // datalen is the full message size, header included, and is sent as the DATA
                // length.
                int datalen = 0; // length of data sent
                TunnelMessage msg = null;

                try
                {
                    // Blocks until the client sends the first four bytes of its next message; end
                    // of stream raises IOException and leads to the CLOSE path.
                    readFully(getIIOPInputStream(), hdr, 0, 4);

                    // start a message transaction
                    msg = _tunnelInstance.beginTransaction();

                    // The transaction is queued to the reader thread before its data is sent, so a
                    // reply can be matched to it.
                    http2iiop.queueMessage(msg);

                    // check if disconnection occurs
                    if (_tunnelInstance.hasToDisconnect())
                    {
                        // When the instance asks for it, the HTTP connection is dropped and
                        // reopened between messages, before any byte of the new message is sent.
                        _tunnelInstance.disconnect();
                        reconnect();
                    }

                    // lookup for GIOP Header
                    if (hdr[0] == 'G' && hdr[1] == 'I' && hdr[2] == 'O' && hdr[3] == 'P')
                    {
                        // read the rest of the header
                        readFully(getIIOPInputStream(), hdr, 4, 17);

                        // body length = msglen + 12 byte header
                        datalen = readInteger(hdr[6] == 0x00, hdr, 8) + IIOPHEADERSIZE;

                        // is a response expected ?
                        responseExpected = (hdr[20] != 0);

                        // header bytes already read
                        scan = 21;
                    }
                    else
                    {
                        // otherwise the first 4 bytes hold the message length
                        datalen = readInteger(true, hdr, 0) + 4;
                        // Example: a 4-byte length of 100 gives datalen 104 with scan 4, leaving
                        // 100 body bytes to copy from the IIOP stream.
                        scan = 4;
                    }
                    // success marks that a complete header was read; without it the finally below
                    // closes the instance and the loop breaks.
                    success = true;
                }
                catch (IOException ioe)
                {
                    // CLOSE is sent only while the instance is still open, so the server learns
                    // that the client side went away.
                    if (_tunnelInstance.isOpened())
                    {
                        TunnelTraces.info("Exception on client socket\nSending CLOSE request");
                        try
                        {
                            // CLOSE command
                            sendHeadersAndCommand(CLOSE, 0, null, 0);
                        }
                        catch (IOException e)
                        {
                            // Something wrong happened on the server,
                            // so we try to reconnect to the server
                            TunnelTraces.info("... failed, try to reconnect");
                            // A failed CLOSE is tried once more on a fresh connection; a second
                            // failure is only logged.
                            reconnect();
                            try
                            {
                                TunnelTraces.info("Sending again CLOSE request");
                                sendHeadersAndCommand(CLOSE, 0, null, 0);
                            }
                            catch (IOException ex)
                            {
                                TunnelTraces.info("CLOSE request has not been sent : " + ex.getMessage());
                            }
                        }
                    }
                }
                finally
                {
                    // close(false) here, while the later DATA failure path and the end of doTunnel
                    // use close(true).
                    if (!success)
                    {
                        _tunnelInstance.close(false);
                    }
                }

                // Leaves the loop after a header read failure; the outer finally still runs
                // close(true).
                if (!success)
                {
                    break;
                }

                // now we can send data on HTTP connection
                success = false;
                try
                {
                    // connect if not connected
                    synchronized (_tunnelInstance)
                    {
                        // Reconnect is checked under the instance lock, so only one thread at a
                        // time reconnects the shared HTTP socket.
                        if (_tunnelInstance.isDisconnected())
                        {
                            reconnect();
                        }
                    }

                    try
                    {
                        TunnelTraces.info("sending DATA request of size " + datalen);

                        // The DATA command is written under the lock so its header bytes do not
                        // mix with other writes on the HTTP stream.
                        synchronized (_tunnelInstance)
                        {
                            // DATA command
                            sendHeadersAndCommand(DATA, datalen, hdr, scan);
                        }
                    }
                    catch (IOException e)
                    {
                        // something wrong happened on the server,
                        // so we try to reconnect to the server
                        TunnelTraces.info("... failed, try to reconnect " + e.getMessage());
                        // One retry on a new connection; a second IOException escapes to the outer
                        // catch below and closes the instance.
                        synchronized (_tunnelInstance)
                        {
                            _tunnelInstance.disconnect();
                            reconnect();

                            TunnelTraces.info("sending again DATA request of size " + datalen);

                            sendHeadersAndCommand(DATA, datalen, hdr, scan);
                        }
                    }

                    // The lock is held from the last reconnect check through the body copy, so the
                    // DATA header and body go out together.
                    synchronized (_tunnelInstance)
                    {
                        // still disconnected: reconnect once more
                        if (_tunnelInstance.isDisconnected())
                        {
                            // reconnect may have failed to get a socket and left the instance
                            // disconnected, so one more attempt is made before sending the body.
                            TunnelTraces.info("... once more ");
                            reconnect();
                            // The DATA header is sent again on the new socket, since the earlier
                            // one went to the old connection.
                            sendHeadersAndCommand(DATA, datalen, hdr, scan);
                        }

                        // record the bytes written for this transaction
                        _tunnelInstance.setWrittenTransactionBytes(msg, datalen);

                        // flush data
                        transferData(getIIOPInputStream(), datalen - scan, getHTTPOutputStream());
                    }

                    // Reached only when both the DATA header and the body were sent.
                    success = true;

                }
                catch (IOException ex)
                {
                    // A failed DATA request is logged and the instance closed, but the loop still
                    // reaches the oneway wait below and then checks isOpened.
                    TunnelTraces.error("DATA request failed : ", ex);
                }
                finally
                {
                    // If something went wrong, no need to wait response
                    if (!success)
                    {
                        // close(true) marks the instance closed, so the while condition ends the
                        // loop on its next check.
                        _tunnelInstance.close(true);
                    }
                }

                // A oneway request waits for the server's ACK; a reply comes back on its own
                if (!responseExpected)
                {
                    // For a oneway GIOP message, sending does not continue until the reader thread
                    // completes this transaction.
                    msg.waitForCompletion();
                }
            }
        }
        catch (Throwable ex)
        {
            // Catches Throwable so runtime errors in the loop are logged instead of ending the
            // thread silently.
            TunnelTraces.error("unexpected error terminating tunneling session",ex);
        }
        finally
        {
            // Runs on every exit from the loop, after a normal end as well as an error.
            _tunnelInstance.close(true);
        }
    }

    /**
     * Opens a new HTTP socket to the host and port stored by doConnect; it does nothing when the
     * instance is not disconnected.
     */
    private void reconnect()
    {
        if (_tunnelInstance.isDisconnected())
        {
            TunnelTraces.info("reconnection needed");

            // Uses the same socket factory settings as doConnect, so a reconnected socket matches
            // the original one.
            boolean useHTTPS = TunnelConfig.getBoolean("secured");
            TunnelSocketFactory factory = TunnelSocketFactory.getSocketFactory(!TunnelConfig.getBoolean("noCONNECT"),
                    useHTTPS);
            Socket socket = factory.createSocket(_tunnelInstance.getHostName(), _tunnelInstance.getPort());

            // A null socket closes the whole instance instead of throwing, so callers must check
            // the state afterward, as the DATA path does.
            if (socket == null)
            {
                TunnelTraces.error("TCP connection failed ! Abort");
                _tunnelInstance.close(true);
            }
            else
            {
                _tunnelInstance.setHTTPSocket(socket);
            }
        }
    }

    /**
     * Opens the HTTP socket and runs the OPEN exchange, retrying on protocol failures; on success
     * _target ends with "?ID=" and the tunnel ID.
     */
    private void doConnect(String iiop_host, int iiop_port, int final_port) throws IOException
    {
        // get TCP forwarding configuration
        String forwardHost = TunnelConfig.get("forwardHost");
        // Forwarding is active only when forwardHost is non-empty and forwardPort is positive;
        // forwardType only chooses the FORWARD command in connect.
        int forwardPort = TunnelConfig.getInt("forwardPort");
        int forwardType = TunnelConfig.getInt("forwardType");

        boolean ok = false;
        int retry = 0;

        // noCONNECT set means the factory is asked not to use CONNECT, since its first argument is
        // the negation of that flag.
        boolean useHTTPS = TunnelConfig.getBoolean("secured");
        TunnelSocketFactory factory = TunnelSocketFactory.getSocketFactory(!TunnelConfig.getBoolean("noCONNECT"),
                useHTTPS);

        // Each pass opens a fresh socket; the loop ends only when connect succeeds or the retry
        // limit throws.
        do
        {
            String tmpHostName = iiop_host;
            int tmpPort = iiop_port;

            // TCP forwarding specified ?
            if (forwardHost.length() > 0 && forwardPort > 0)
            {
                // With forwarding, the socket and Host header go to the forwarding host, while
                // connect still names the real IIOP host inside the command.
                tmpHostName = forwardHost;
                tmpPort = forwardPort;
            }

            // Socket creation is outside the retry logic below, so a null socket aborts at once.
            Socket socket = factory.createSocket(tmpHostName, tmpPort);

            if (socket == null)
            {
                TunnelTraces.error("TCP connection failed ! Abort");
                // Unlike a failed OPEN exchange, an unreachable peer is not retried.
                throw new IOException("Peer not reachable");
            }
            else
            {
                // set the hostName and port for this tunnel instance
                // this is needed for reconnection
                _tunnelInstance.setHostName(tmpHostName);
                // The host and port saved here are what reconnect uses later.
                _tunnelInstance.setPort(tmpPort);

                // No read timeout on the HTTP socket
                socket.setSoTimeout(0);

                // The socket is stored before connect so that getHTTPOutputStream and
                // getHTTPInputStream use it.
                _tunnelInstance.setHTTPSocket(socket);

                // proxyMode -1 means no proxy, so _proxy_name and _proxy_authorization keep their
                // current values.
                int proxyMode = TunnelConfig.getInt("proxyMode");

                if (proxyMode != -1)
                {
                    // In AUTO mode the proxy is looked up for the host actually contacted, which
                    // is the forwarding host when forwarding is configured.
                    if (proxyMode == TunnelConfig.AUTO)
                    {
                        String proxyHostName = iiop_host;
                        int proxyPortNumber = iiop_port;

                        // check if TCP forwarding is enabled, and if yes
                        // check the proxy configuration for the forwardHost
                        if (forwardHost.length() > 0 && forwardPort > 0)
                        {
                            proxyHostName = forwardHost;
                            proxyPortNumber = forwardPort;
                        }

                        // A null lookup result leaves _proxy_name unchanged, which is null on the
                        // first connect, so URLs stay relative.
                        String proxy = TunnelSocketFactory.getProxyFor(proxyHostName, proxyPortNumber);

                        if (proxy != null)
                        {
                            _proxy_name = proxy;
                        }
                    }
                    else
                    {
                        // In any other mode the configured proxyHost is used as is.
                        _proxy_name = TunnelConfig.get("proxyHost");
                    }

                    // The proxy credential is read only in proxy modes, and an empty setting adds
                    // no header.
                    String pa = TunnelConfig.get("proxyAuthorization");
                    if (pa.length() > 0)
                        _proxy_authorization = pa;
                }

                // Basic authorization
                String wa = null;

                // check if TCP forwarding is enabled, and if yes
                // check if we have a password for the forwardHost
                if (forwardHost.length() > 0 && forwardPort > 0)
                {
                    // Credentials belong to the host receiving the HTTP request, so the forwarding
                    // host is used when forwarding is set.
                    wa = TunnelSocketFactory.getAuthFor(forwardHost);
                }
                else
                {
                    wa = TunnelSocketFactory.getAuthFor(iiop_host);
                }

                // An empty credential string is ignored, so no Authorization header is sent.
                if (wa != null && wa.length() > 0)
                {
                    _www_authorization = wa;
                }

                // Build url
                _target = DEFAULT_URL0;

                // These values feed the Host header and URL built in connect and doTunnel.
                if (forwardHost.length() > 0 && forwardPort > 0)
                {
                    _host_name = forwardHost;
                    _host_port = forwardPort;
                }
                else
                {
                    _host_name = iiop_host;
                    _host_port = iiop_port;
                }

                // connect through HTTP, sending both ports if TCP forwarding
                // with a forward type is specified
                try
                {
                    // With forwarding and a positive forwardType, both ports are sent and the
                    // command is FORWARD; otherwise only the final port is sent with -1, giving
                    // OPEN.
                    if (forwardHost.length() > 0 && forwardPort > 0 && forwardType > 0)
                    {
                        connect(iiop_host, iiop_port, final_port);
                    }
                    else
                    {
                        connect(iiop_host, final_port, -1);
                    }

                    ok = true;
                }
                catch (IOException ex)
                {
                    // Close the socket to free resources
                    try
                    {
                        // The failed socket is closed before retrying; the next pass opens a new
                        // one.
                        socket.close();
                    }
                    catch (IOException ignore)
                    {
                    }

                    // Check retry
                    retry++;

                    // With retry set to 3, the third failed attempt rethrows the IOException to
                    // run.
                    if (retry >= TunnelConfig.getInt("retry"))
                    {
                        TunnelTraces.error("unable to connect after " + TunnelConfig.getInt("retry") + " tries: aborting...");
                        throw ex;
                    }
                    else
                    {
                        TunnelTraces.info("Unable to connect: still trying...");
                        try
                        {
                            // The delay setting is in seconds; 2 gives a 2000 ms pause, and an
                            // interrupt just shortens the wait.
                            Thread.sleep(TunnelConfig.getInt("delay") * 1000);
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                }
            }
        }
        while (!ok);

        // Now we have our ID
        _target = _target + "?ID=" + _tunnelInstance.getID();
    }

    /**
     * Connect to HTTP server to initiate tunnel.
     * 
     * @param iiop_host
     *            host name sent in the OPEN request
     * @param iiop_port
     *            first port number sent in the OPEN request
     * @param final_port
     *            second port number sent in the OPEN request, or -1
     */
    private void connect(String iiop_host, int iiop_port, int final_port) throws IOException
    {
        // Verify iiop_host size
        int hostNameLength = iiop_host.length();
        // The length is sent in one byte, so names longer than 255 characters cannot be encoded.
        if (hostNameLength > 255)
            throw new IOException("server hostname too long");

        TunnelTraces.info("sending OPEN request");

        // OPEN uses its own header object, not the _httpHeaders used for DATA, because it has its
        // own body and length.
        TunnelHttpHeaders open_headers = new TunnelHttpHeaders(TunnelHttpHeaders.REQUEST);
        StringBuffer aURL = new StringBuffer();

        // Absolute URL when going through a proxy without CONNECT
        if (_proxy_name != null && !TunnelConfig.getBoolean("secured") && TunnelConfig.getBoolean("noCONNECT"))
        {
            // Same absolute URL rule as in doTunnel; here _target has no ID yet.
            aURL.append("http://").append(_host_name).append(':').append(_host_port);
        }

        // For host "alpha.beta", prefixURL gives "/alpha" in front of the target path.
        if (TunnelConfig.getBoolean("prefixURL"))
        {
            aURL.append('/');
            int idx = _host_name.indexOf('.');
            if (idx != -1)
                aURL.append(_host_name.substring(0, idx));
            else
                aURL.append(_host_name);
        }

        // This is the plain target path; "?ID=" is added only after a successful CONNOK.
        aURL.append(_target);
        open_headers.setMethod("POST");
        open_headers.setUrl(aURL.toString());
        open_headers.setHeader("Host",_host_name + ":" + _host_port);

        // Keep the proxy connection alive
        if (_proxy_name != null)
            open_headers.setHeader("Proxy-Connection","Keep-Alive");

        // Add basic authorization if any
        if (_proxy_authorization != null)
            open_headers.setHeader("Proxy-Authorization","Basic " + _proxy_authorization);
        if (_www_authorization != null)
            open_headers.setHeader("Authorization","Basic " + _www_authorization);

        // Body layout: command byte, 4-byte length, host length byte, host bytes, two 4-byte
        // ports; for host "srv" this is 1+4+1+3+4+4 = 17 bytes.
        byte data[] = new byte[1 + 4 + 1 + hostNameLength + 4 + 4];

        // Content-Length matches the fixed body size computed above.
        open_headers.setContentLength(data.length);

        // Fill in OPEN data
        int idx = 0;
        // final_port -1 marks a plain OPEN; any other value sends FORWARD with both ports.
        int cmd = (final_port == -1 ? OPEN : FORWARD);

        // command byte
        data[idx++] = (byte) cmd;

        // write 32-bit little-endian integer
        writeLittleEndianInteger(data.length - 5, data, idx);
        // The length field excludes the command byte and itself: 17 - 5 = 12 for host "srv".
        idx = idx + 4;

        // hostname length byte
        data[idx++] = (byte) hostNameLength;

        // hostname string
        for (int i = 0; i < hostNameLength; i++)
            data[idx++] = (byte) iiop_host.charAt(i);

        // iiop port number
        writeLittleEndianInteger(iiop_port, data, idx);
        // Ports are written little-endian, the same byte order run reads from the IIOP client.
        idx = idx + 4;

        // final port number, or -1
        writeLittleEndianInteger(final_port, data, idx);

        // Goes through the codec's HTTP stream, which writes to the socket stored in doConnect.
        OutputStream ost = getHTTPOutputStream();

        // Send header
        open_headers.fill(aURL);

        // Write it all to be sure of length
        ost.write(aURL.toString().getBytes());

        // Send the OPEN command
        ost.write(data);
        // Header text and body are written separately and then flushed, so the whole request is
        // sent before the reply is read.
        ost.flush();

        // Everything written thru the http output stream has to reach the target
        // So we send everything hidden in the output stream buffer
        flushBodyOutput();

        // Wait for answer
        InputStream ist = getHTTPInputStream();

        // And fill the headers with the answer
        TunnelHttpHeaders.readHeaders(aURL, ist);
        // aURL is reused: after readHeaders it holds the response header text, which is parsed
        // into a new header object.
        open_headers = new TunnelHttpHeaders(aURL);

        // Check HTTP response code and display generated page if any
        int code = open_headers.getCode();

        // Anything other than 200 either runs basic authentication for 401 or 407, or logs the
        // body and throws.
        if (code != 200)
        {
            // Basic authentication
            if (code == 401 || code == 407)
            {
                // 401 is answered by the target server and 407 by the proxy, so each reads its own
                // challenge header.
                TunnelAuthenticator httpauth = null;
                String auth = null;
                String realm = null;

                if (code == 401)
                {
                    auth = open_headers.getHeaderValue("WWW-Authenticate");
                }
                else
                {
                    auth = open_headers.getHeaderValue("Proxy-Authenticate");
                }

                // A missing challenge header is an error, so doConnect counts it as a failed
                // attempt.
                if (auth == null)
                {
                    throw new IOException("HTTP error: no *-Authenticate header");
                }
                else
                {
                    String auth_lc = auth.toLowerCase();
                    // Only the Basic scheme is handled; the prefix test is done on the lowercased
                    // value.
                    if (auth_lc.startsWith("basic"))
                    {
                        int i;
                        int j;
                        i = auth_lc.indexOf("realm", 0);
                        if (i >= 0)
                        {
                            // For 'Basic realm="Secure"' the first quote follows "realm", and the
                            // text between the two quotes, "Secure", is the realm.
                            i = auth_lc.indexOf("\"", i);
                            j = auth_lc.indexOf("\"", i + 1);
                            // Indices from the lowercased copy are used on the original, so the
                            // realm keeps its letter case.
                            realm = auth.substring(i + 1, j);
                        }
                        else
                        {
                            throw new IOException("HTTP error: no realm found in WWW-Authenticate header");
                        }
                        // Now we create the authenticator
                        httpauth = new TunnelAuthenticator(code);

                        // and handle the authentication
                        httpauth.handleBasicAuth(_host_name, _host_port, realm);

                    }
                    else
                    {
                        throw new IOException("unsupported authentication scheme");
                    }
                }
            }
            else
            {
                // Other errors are logged along with any body the server sent.
                TunnelTraces.info("HTTP error code " + code);

                // Display message content (contained in the HTTP Body)
                byte[] dataBuffer = null;

                // The body is read either by Content-Length or as chunked data, depending on what
                // the response declares.
                int length = (int) open_headers.getContentLength();

                if (length > 0)
                {
                    dataBuffer = new byte[length];
                    readFully(ist, dataBuffer, 0, length);
                }
                else
                {
                    // Some HTTP server do transfer-encoding: chunked without
                    // declaring content-length: 0
                    String encoding = open_headers.getHeaderValue("Transfer-Encoding");
                    // Chunked bodies are decoded only when Transfer-Encoding is exactly "chunked".
                    if ("chunked".equals(encoding))
                    {
                        dataBuffer = readChunked(ist);
                    }
                }

                if (dataBuffer != null)
                {
                    TunnelTraces.info(new String(dataBuffer));
                }

                // Throwing here makes doConnect close the socket and maybe retry.
                throw new IOException("HTTP error: " + code);
            }
        }

        // Read response body
        int len = (int) open_headers.getContentLength();
        // The CONNOK body is read whole using its Content-Length.
        byte[] data_recv = new byte[len];

        // The whole reply body must be present before it is parsed.
        readFully(ist, data_recv, 0, len);

        // Everything read from HTTP input stream has reached the target
        // So we empty the temporary buffer
        flushBodyInput();

        // Validate response
        len = len - 1 - 4;

        // The first byte is the response command; only CONNOK is accepted.
        int acmd = data_recv[0] & 0xFF;

        // CONNOK response
        if (acmd != CONNOK)
        {
            // Any other response fails this attempt and goes through doConnect's retry logic.
            throw new IOException("invalid response type");
        }
        TunnelTraces.info("CONNOK response received");

        // retrieve tunnel instance id
        _tunnelInstance.setStatus(TunnelInstance.OPENED);
        // The ID follows the command byte and 4-byte length; a 13-byte body gives 13 - 5 = 8 ID
        // bytes starting at offset 5.
        _tunnelInstance.setID(new String(data_recv, 5, len));
    }

    /**
     * Terminate the process
     */
    private void doKill()
    {
        // Handles the localhost 0/0 request from run.
        TunnelTraces.info("Received kill signal: exiting...");
        // System.exit stops the JVM, so run's finally block does not run for this request.
        System.exit(0);
    }

    /**
     * Process an HTTP relay
     */
    private void doHttpRelay(InputStream stream, String hostName, int portNumber)
    {
        // done becomes true only after a response other than 401 or 407, so an authentication
        // failure ends in the exception below.
        boolean done = false;

        // The relay has its own secure and CONNECT settings, separate from the tunnel settings.
        TunnelSocketFactory factory = TunnelSocketFactory.getSocketFactory(!TunnelConfig.getBoolean("relayNoCONNECT"),
                TunnelConfig.getBoolean("relaySecured"));

        // Opens the connection to the relay target; a null socket means the request is never read.
        Socket socket = factory.createSocket(hostName, portNumber);

        if (socket == null)
        {
            TunnelTraces.error("Cannot open socket on " + hostName + ":" + portNumber);
            // Returning here leaves the HTTP request unread on the IIOP stream; run then closes
            // the instance.
            return;
        }
        else
        {
            try
            {
                byte[] requestBody = null;
                TunnelHttpHeaders response = null;
                byte[] responseBody = null;
                int attempts = 0;

                // sb keeps the client's original header text, so each retry below rebuilds the
                // outgoing headers from it.
                StringBuffer sb = new StringBuffer();
                StringBuffer responseBuffer = new StringBuffer();
                TunnelHttpHeaders.readHeaders(sb, stream);

                // request is parsed once to get the method, URL, Host and body framing.
                TunnelHttpHeaders request = new TunnelHttpHeaders(sb);

                // Only POST bodies are read; for other methods requestBody stays null and no body
                // is forwarded.
                if ("POST".equals(request.getMethod()))
                {
                    // Read Request body
                    long len = request.getContentLength();
                    // A declared length is read exactly; with no length, the body is read as
                    // chunked only if the request says so.
                    if (len != -1)
                    {
                        requestBody = new byte[(int) len];
                        readFully(stream, requestBody, 0, requestBody.length);
                    }
                    else
                    {
                        if (request.isChunked())
                        {
                            requestBody = readChunked(stream);
                        }
                    }

                    TunnelTraces.debug("HttpRelay", requestBody);
                }

                // Loops once per attempt; a new attempt happens only after a Basic challenge was
                // handled and a new socket was opened.
                while (true)
                {
                    // Each attempt starts from the client's original headers, so headers set in an
                    // earlier pass are not carried over.
                    TunnelHttpHeaders forward = new TunnelHttpHeaders(sb);
                    boolean retryAuth = false;

                    // proxy properties
                    int mode = TunnelConfig.getInt("proxyMode");

                    // proxyMode -1 sends the request as received, apart from Authorization and
                    // Connection.
                    if (mode != -1)
                    {
                        boolean allowed = true;

                        // In AUTO mode, proxy headers are added only when a proxy is found for the
                        // target.
                        if (mode == TunnelConfig.AUTO)
                        {
                            String proxy = TunnelSocketFactory.getProxyFor(hostName, portNumber);
                            allowed = proxy != null;
                        }

                        // forward to proxy with an absolute URL
                        if (allowed)
                        {
                            // Proxy-Connection is set whenever a proxy is in use, even if the URL
                            // stays relative.
                            forward.setHeader("Proxy-Connection", "Keep-Alive");

                            // Add basic authorization if any
                            String pa = TunnelConfig.get("proxyAuthorization");
                            if (pa.length() > 0)
                                forward.setHeader("Proxy-Authorization", "Basic " + pa);

                            // Without CONNECT and without HTTPS the proxy needs an absolute URL,
                            // built from the client's Host header if present.
                            if (!TunnelConfig.getBoolean("relaySecured") && TunnelConfig.getBoolean("relayNoCONNECT"))
                            {
                                String myurl = request.getUrl();
                                String host = request.getHeaderValue("Host");
                                if (host != null)
                                {
                                    myurl = "http://" + host + myurl;
                                }
                                else
                                {
                                    // Without a Host header, the relay target host and port form
                                    // the URL and are also added as Host.
                                    myurl = "http://" + hostName + ":" + portNumber + myurl;
                                    forward.setHeader("Host", hostName + ":" + portNumber);
                                }
                                forward.setUrl(myurl);
                            }
                        }
                    }

                    // Add basic authorization if any
                    String wa = TunnelSocketFactory.getAuthFor(hostName);
                    // Target credentials come from getAuthFor for the relay host, as in doConnect.
                    if (wa != null && wa.length() > 0)
                    {
                        forward.setHeader("Authorization", "Basic " + wa);
                    }

                    // Connection: close asks the server to end the connection after one response,
                    // since each attempt uses its own socket.
                    forward.setHeader("Connection", "close");
                    StringBuffer stringBuffer = new StringBuffer();
                    forward.fill(stringBuffer);

                    // getBytes with no charset uses the platform default encoding for the header
                    // text.
                    byte[] headerBuffer = stringBuffer.toString().getBytes();

                    OutputStream rostream = socket.getOutputStream();

                    // In debug mode the stream is wrapped so the bytes sent can be dumped
                    // afterward.
                    if (TunnelTraces.isDebug())
                    {
                        // Wrap the output stream in a debug output stream
                        rostream = new TunnelDebugOutputStream(rostream);
                    }

                    // Headers go first, then the body; they are flushed together below.
                    rostream.write(headerBuffer);

                    if (requestBody != null)
                    {
                        rostream.write(requestBody);
                    }

                    rostream.flush();

                    // The cast is only valid because the stream was wrapped under the same debug
                    // check.
                    if (TunnelTraces.isDebug())
                    {
                        ((TunnelDebugOutputStream) rostream).dump();
                    }

                    // Get response
                    InputStream ristream = socket.getInputStream();

                    if (TunnelTraces.isDebug())
                    {
                        // Wrapped in debug mode so the response bytes can be dumped, also when
                        // header parsing fails.
                        ristream = new TunnelDebugInputStream(ristream);
                    }

                    try
                    {
                        // responseBuffer is not cleared between attempts, so each parse starts
                        // from whatever it already holds.
                        TunnelHttpHeaders.readHeaders(responseBuffer, ristream);
                    }
                    catch (IOException ioe)
                    {
                        if (TunnelTraces.isDebug())
                        {
                            ((TunnelDebugInputStream) ristream).dump();
                        }
                        throw ioe;
                    }

                    // response is parsed from the header text just read.
                    response = new TunnelHttpHeaders(responseBuffer);

                    // Read Response Body
                    if (!"HEAD".equals(request.getMethod()))
                    {
                        // HEAD responses have no body, so the body is read only for other methods.
                        long len = response.getContentLength();
                        TunnelTraces.debug("Content-Length: " + len);
                        // A length of 0 or less falls back to chunked reading when the response
                        // says so; otherwise no body is sent back.
                        if (len > 0)
                        {
                            responseBody = new byte[(int) len];
                            readFully(ristream, responseBody, 0, responseBody.length);
                        }
                        else
                        {
                            // Some HTTP server do transfer-encoding: chunked without
                            // declaring content-length: 0
                            if (response.isChunked())
                            {
                                responseBody = readChunked(ristream);
                            }
                        }
                    }

                    if (TunnelTraces.isDebug())
                    {
                        ((TunnelDebugInputStream) ristream).dump();
                    }

                    // is authentication necessary ? close, authenticate and retry
                    int code = response.getCode();
                    // A challenge closes this socket first, since a retry needs a new connection.
                    if (code == 401 || code == 407)
                    {
                        socket.close();

                        String auth = null;
                        if (code == 401)
                            auth = response.getHeaderValue("WWW-Authenticate");
                        else
                            auth = response.getHeaderValue("Proxy-Authenticate");

                        if (auth != null)
                        {
                            String auth_lc = auth.toLowerCase();
                            if (auth_lc.startsWith("basic"))
                            {
                                int i;
                                int j;

                                i = auth_lc.indexOf("realm", 0);
                                if (i >= 0)
                                {
                                    i = auth_lc.indexOf("\"", i);
                                    j = auth_lc.indexOf("\"", i + 1);

                                    String realm = auth.substring(i + 1, j);
                                    // Now we create the authenticator
                                    TunnelAuthenticator httpauth = new TunnelAuthenticator(code);

                                    // then retry connect
                                    httpauth.handleBasicAuth(hostName, portNumber, realm);

                                    // After handleBasicAuth the request is sent again on a new
                                    // socket; a null socket ends the relay with an exception.
                                    socket = factory.createSocket(hostName, portNumber);

                                    if (socket == null)
                                    {
                                        TunnelTraces.error("TCP connection failed ! Abort");
                                        throw new IOException("Peer not reachable");
                                    }

                                    // attempts counts retries so the loop stops at the configured
                                    // retry limit.
                                    attempts++;
                                    retryAuth = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Any other status, errors included, ends the loop and is passed back to
                        // the client.
                        done = true;
                    }

                    // Stops when no new attempt was set up or the limit is reached; with retry 3,
                    // at most three retries follow the first request.
                    if (!retryAuth || attempts >= TunnelConfig.getInt("retry"))
                    {
                        break;
                    }
                }

                // A challenge that could not be handled, or ran out of retries, reaches this
                // exception.
                if (!done)
                {
                    throw new IOException("WWW Authentication failed");
                }

                // The response sent back also says Connection: close, since the relay serves one
                // request per IIOP connection.
                response.setHeader("Connection", "close");

                // Format the response
                response.fill(sb);

                // Send back to Iiop
                _tunnelInstance.getIIOPSocket().getOutputStream().write(sb.toString().getBytes());
                // The body follows the header text on the IIOP socket, only when one was read.
                if (responseBody != null)
                    _tunnelInstance.getIIOPSocket().getOutputStream().write(responseBody);

                // Flushed so the client has the full response before the relay socket is closed
                // and run's finally block runs.
                _tunnelInstance.getIIOPSocket().getOutputStream().flush();

            }
            catch (Throwable t)
            {
                // Any failure, including the authentication exception above, is only logged; the
                // client gets no error response.
                TunnelTraces.error("",t);
            }
            finally
            {
                // socket is the latest one created; earlier sockets were already closed when a
                // challenge was handled.
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException ex)
                    {
                        TunnelTraces.debug("",ex);
                    }
                }
            }
        }
    }

}
