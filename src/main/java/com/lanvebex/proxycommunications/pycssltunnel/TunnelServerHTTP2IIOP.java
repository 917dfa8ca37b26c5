/*
 * Serves the HTTP side of a tunnel by opening a socket to a permitted destination and then
 * relaying each tunneled request body from the HTTP stream to that socket. doConnection parses the
 * open request, checks the port against the forwardPorts setting, connects, builds a connection ID
 * and replies with a CONNOK body. It then starts a daemon TunnelServerIIOP2HTTP thread that shares
 * the same TunnelInstance. processRequest depends on that brother object, so it must only run
 * after a successful doConnection. For each request it begins a transaction, forwards the data,
 * and then either waits on the message or answers with a prebuilt acknowledgement; CLOSE and
 * errors close the tunnel.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 *
 * HTTPServer to IIOPClient transfer runnable.
 *
 */
public class TunnelServerHTTP2IIOP extends TunnelMessageCodec {

    /**
     * Reverse-direction relay created in doConnection; it stays null until a connection succeeds,
     * and processRequest queues messages on it.
     */
    private TunnelServerIIOP2HTTP brother;
    /**
     * Holds the first bytes of each DATA body: 4 bytes for the signature check, plus 17 more when
     * the stream is GIOP, for 21 in all; these bytes are later written to the IIOP socket ahead of
     * the rest of the body.
     */
    private byte [] _giopHeader = new byte[21];
    /**
     * Full HTTP response sent when no reply is expected: headers declaring Content-Length 1
     * followed by the single ACK byte.
     */
    private byte[] _noResponseBytes;
    
    /**
     * Shared by all instances; it is only incremented inside a lock on the class, so every
     * connection gets a distinct client number.
     */
    private static int clientCount;
 
    protected TunnelServerHTTP2IIOP() {

        super(TunnelHttpHeaders.RESPONSE);

        // create tunnel instance
        //
        TunnelInstance instance = new TunnelInstance(this);
        setTunnelInstance(instance);

        TunnelHttpHeaders headers = new TunnelHttpHeaders(TunnelHttpHeaders.RESPONSE);
        headers.setContentLength(1);
        headers.fill(_httpHeadersStringBuffer);
        
        // The header text is rendered into the shared _httpHeadersStringBuffer, which
        // processRequest later replaces with the incoming headers.
        byte[] response = _httpHeadersStringBuffer.toString().getBytes();

        // we prepare the 'tunnel ack' response bytes once for all
        //
        _noResponseBytes = new byte[response.length + 1];
        System.arraycopy(response, 0, _noResponseBytes, 0, response.length);
        // The body is exactly the one byte counted by the Content-Length set above.
        _noResponseBytes[response.length] = (byte)ACK;
    }

    //
    // process a tunnel request received on the HTTP socket
    //
    protected void processRequest(StringBuffer headers) {

        // set distinctive thread name for tracing purpose
        //
        String origThreadName = Thread.currentThread().getName();
        // The name is restored on every exit path below, including both early returns.
        Thread.currentThread().setName("HTTP->IIOP " + _tunnelInstance.getID());

        // save HTTP headers in our buffer
        //
        _httpHeadersStringBuffer = headers;

        // Header parsing fills _httpHeaders and the command fields that getCommand and
        // getUtilLength read after this block.
        try {

            TunnelTraces.debug("analyze HTTP stream");

            // read HTTP headers
            //
            analyzeHeadersAndGetCommand(getHTTPInputStream());
        }
        catch (TunnelException e) {

            // A malformed request leaves the stream position unknown, so the tunnel is closed
            // rather than kept for reuse.
            TunnelTraces.error(
                "inconsistent data received from HTTP socket " + _tunnelInstance.getHTTPSocket(), e
            );
            
            // close tunnel
            //
            _tunnelInstance.close(true);
            Thread.currentThread().setName(origThreadName);
            return;
        }
        catch (Throwable t) {

            TunnelTraces.error(
                "unexpected error processing request on HTTP socket " + _tunnelInstance.getHTTPSocket(), t
            );

            // close tunnel
            //
            _tunnelInstance.close(true);
            Thread.currentThread().setName(origThreadName);
            return;
        }

        // is "Connection: close" ?
        //
        if ("close".equals(_httpHeaders.getHeaderValue("Connection"))) {
            
            // The current request is still processed; prepareToDisconnect only marks the tunnel
            // for disconnection.
            TunnelTraces.info("\"Connection: close\" received in HTTP stream");
            
            // prepare to disconnect
            //
            _tunnelInstance.prepareToDisconnect();
        }

        // start transaction
        //
        TunnelMessage message = _tunnelInstance.beginTransaction();

        // process received message
        //
        int command = getCommand();
        // Every branch ends the method by falling through to the thread-name restore; an
        // IOException inside DATA is logged and also falls through.
        switch(command) {

            // DATA message
            //
            case DATA:

                // get byte size of data to transfer
                //
                int length = getUtilLength();

                TunnelTraces.info("DATA message received of size " + length);

                try {

                    // the stream is either GIOP-formatted or prefixed
                    // by its message size
                    //
                    int size = 0;
                    // Number of body bytes already read into _giopHeader, which must be forwarded
                    // before the remaining body is streamed.
                    int transferOffset = 0;

                    boolean requestResponse = true;
                    // Only 4 bytes are read first because a non-GIOP body has only a 4-byte length
                    // prefix at this position.
                    readFully(getHTTPInputStream(), _giopHeader, 0, 4);
                    boolean isGIOP = 
                      (_giopHeader[0] == 0x47) && (_giopHeader[1] == 0x49) && (_giopHeader[2] == 0x4F) && (_giopHeader[3] == 0x50);

                    // read giop header
                    //
                    if (isGIOP) {

                        // In GIOP the byte at offset 6 carries the byte-order flag and offsets 8
                        // to 11 carry the message size, which is why those positions feed
                        // readInteger below.
                        readFully(getHTTPInputStream(), _giopHeader, 4, 17);

                        // compute length to transfer
                        //
                        size = IIOPHEADERSIZE + readInteger(_giopHeader[6]==0, _giopHeader, 8);
                        // Example: if the size field reads 100, the total size is IIOPHEADERSIZE
                        // plus 100, and 21 of those bytes are already in _giopHeader.
                        transferOffset = 21;

                        // is response expected ?
                        //
                        requestResponse = _giopHeader[20] != 0;
                    }
                    else {

                        // Example: a prefix of 100 gives a size of 104, which must equal the DATA
                        // length, and 100 bytes remain to be streamed.
                        size = 4 + readInteger(true, _giopHeader, 0);
                        transferOffset = 4;
                    }

                    // check size coherency
                    //
                    if (size != length) {
                        
                        // The rest of the body is discarded before failing, so unread bytes are
                        // not left on the HTTP stream.
                        flushBodyInput();
                        throw new TunnelException("invalid data length " + size + "/" + length);
                    }

                    // set number of bytes read from client
                    //
                    _tunnelInstance.setReadTransactionBytes(message, length);
                    
                    // send message to brother
                    //
                    if (requestResponse) {
                        // The message is queued before any byte reaches the IIOP socket, so the
                        // brother already holds it when a reply can come back.
                        brother.queueMessage(message);
                    }

                    // write GIOP header
                    //
                    getIIOPOutputStream().write(_giopHeader, 0, transferOffset);

                    // transfer data to brother's socket
                    //
                    transferData(
                        getHTTPInputStream(),
                        (length - transferOffset),
                        getIIOPOutputStream()
                    );

                    // wait for response if necessary
                    //
                    if (requestResponse) {

                        // This thread does not answer the HTTP client itself in this case; it
                        // waits on the message shared with the brother.
                        message.waitForCompletion();
                    }
                    else {

                         // The ACK path finishes the whole transaction on this thread, because no
                         // message was queued for the brother.
                         TunnelTraces.info(
                             "No response expected - send ACK"
                         );
                        
                        // send ACK to http client
                        //
                        OutputStream http = getHTTPOutputStream();                    
                        http.write(_noResponseBytes);                        
                        http.flush();

                        // register transaction
                        //
                        _tunnelInstance.endTransaction(message);

                        // message is finished
                        //
                        _tunnelInstance.finishCurrentMessage(message);
                    }
                }
                catch (IOException e) {

                    // A failed transfer leaves the HTTP and IIOP streams out of step, so the
                    // tunnel is closed.
                    TunnelTraces.error(
                        "exception occurred during data transfer", e
                    );

                    // close tunnel
                    //
                    _tunnelInstance.close(true);
                }

                break;

            // CLOSE message
            //
            case CLOSE:

                TunnelTraces.info(
                    "CLOSE message received"
                );

                // The transaction is ended before closing, and close is passed false here, whereas
                // the error paths pass true.
                _tunnelInstance.endTransaction(message);
 
                // close tunnel
                //
                _tunnelInstance.close(false);
                break;

            default:

                // Unknown commands close the tunnel, because the body length cannot be trusted.
                TunnelTraces.error("unexpected message ( code " + command + " ) received");

                // close tunnel
                //
                _tunnelInstance.close(true);
                break;
        }

        // restore original thread name
        //
        Thread.currentThread().setName(origThreadName);
    }

    //
    // CONNECT message received -- transfer ok for send CONNOK response,
    // transfer not allowed otherwise
    //
    protected boolean doConnection(TunnelHttpHeaders headers, InputStream in) {

	    // connect to destination
        //
        try {

            // read message header
            //
            int contentLength = (int) headers.getContentLength();
            // 269 bytes is the largest valid open message: 5 header bytes, 1 length byte, up to
            // 255 hostname bytes and two 4-byte ports.
            byte[] buffer = new byte[269];
            // The first 5 bytes are one command byte followed by a little-endian utilLength.
            readFully(in, buffer, 0, 5);

            // check command received
            //
            int command = buffer[0] & 0xff;
            if (command != OPEN &&
                command != FORWARD ) {

                throw new TunnelException("invalid command received " + command);
            }

            // check utilLength field
            //
            int utilLength = readLittleEndianInteger(buffer, 1);
            // Example: a 3-byte hostname gives utilLength 12 (1 + 3 + 4 + 4), so contentLength
            // must be 17.
            if (utilLength + 5 != contentLength) {

                throw new TunnelException(
                    "utilLength incompatible with contentLength " + utilLength + "/" + contentLength
                );
            }

            // read message data
            //
            readFully(in, buffer, 5, utilLength);

            // get destination host name
            //
            int hostNameLength = buffer[5] & 0xff;
            // The 9 bytes are the hostname length byte plus the two 4-byte port fields that follow
            // the name.
            if (hostNameLength != utilLength - 9) {

                throw new TunnelException(
                    "hostname length incompatible with utilLength " + hostNameLength + "/" + (utilLength - 9)
                );
            }
            // The String constructor uses the platform default charset.
            String hostname = new String(buffer, 6, hostNameLength);

            // get destination port
            //
            int port = readLittleEndianInteger(buffer, 6 + hostNameLength);
            // finalPort is only traced; the socket is opened on port.
            int finalPort = readLittleEndianInteger(buffer, 6 + hostNameLength + 4);
            
            
            TunnelTraces.debug(
                "hostname " + hostname + " port " + port + " finalPort " + finalPort
            );

            // read any remaining bytes in socket
            //
            flushBodyInput();
            
            // check port can be authorized according to TunnelSSL properties
            //
            if (!isPortAllowed(port)) {
                
                // The IOException is caught by the outer handler, so the client receives a 500
                // response carrying "connection not allowed".
                TunnelTraces.error(
                    "connection port " + port + " is not in range of allowed ports " + TunnelConfig.get("forwardPorts")
                );
                
                throw new IOException("connection not allowed");
            }

            // create socket on IIOP server according to TunnelSSL properties
            //
            TunnelSocketFactory factory = TunnelSocketFactory.getSocketFactory(false, false);

            String forwardHost = TunnelConfig.get("forwardHost");
            // An empty forwardHost means the hostname requested by the client is used; any other
            // value overrides it.
            String destHost = forwardHost.length()==0 ? hostname : forwardHost;
            
            TunnelTraces.info("connecting to port: " + port + " on host " + destHost);
            
            Socket s = factory.createSocket(destHost, port);

            // A null socket from the factory is reported as 404 rather than as an error, and no
            // tunnel state is changed.
            if (s == null) {

                // creation not allowed
                //
                TunnelHttpHeaders resp = new TunnelHttpHeaders(TunnelHttpHeaders.RESPONSE);

                // set return code to 404.
                //
                resp.setCode(HttpURLConnection.HTTP_NOT_FOUND);
                resp.setMsg("Not Found");

                // fill response body data
                //
                byte[] msgText = ("Cannot contact host " + destHost + " on port " + port).getBytes();

                resp.setHeader("Content-Type", "text/plain");
                resp.setContentLength(msgText.length);

                // write response
                //
                resp.fill(_httpHeadersStringBuffer);
                byte[] response = _httpHeadersStringBuffer.toString().getBytes();

                // write HTTP response
                //
                OutputStream out = getHTTPOutputStream();

                out.write(response);
                out.write(msgText);
                out.flush();

                // flush HTTP body output
                //
                flushBodyOutput();

                return false;
            }

            // set TCP options on client socket
            //
            s.setTcpNoDelay(true);
            // Disabling Nagle pushes small tunneled messages out at once, and a zero timeout lets
            // reads on this socket block indefinitely.
            s.setSoLinger(false, 0);
            s.setKeepAlive(true);
            s.setSoTimeout(0);

            // register distant socket in tunnel instance
            //
            _tunnelInstance.setIIOPSocket(s);
            
            // The class lock is shared by all instances, so concurrent connections never get the
            // same number.
            int clientNum = 0;
            synchronized (TunnelServerHTTP2IIOP.class) {
                
                // set the client number
                //
                clientNum = ++clientCount;
            }

            // set the connection ID
            //
            int listenPort = TunnelConfig.getInt("listenPort");
            int distantPort = s.getPort();
            InetAddress address = s.getInetAddress();

            // Layout of the 12 ID bytes: 2 for listenPort, 4 for the destination address, 2 for
            // the destination port and 4 for the client number.
            byte[] ids = new byte[12];

            // listenPort
            //
            writeLittleEndianShort(listenPort, ids, 0);

            // clientAddress
            //
            System.arraycopy(address.getAddress(), 0, ids, 2, 4);

            // distantPort
            //
            writeLittleEndianShort(distantPort, ids, 6);

            // clientNumber
            //
            writeLittleEndianInteger(clientNum, ids, 8);

            // The encoded text becomes the tunnel ID, which is used in thread names and traces and
            // sent back in CONNOK.
            String id = TunnelBase64.encode(ids);

            _tunnelInstance.setID(id);

            TunnelTraces.info("connection ID =" + id);

            // send response CONNOK
            //
            TunnelTraces.info(
                "sending CONNOK response"
            );
            
            // command
            //
            _transferBuffer[0] = (byte) CONNOK;

            // utilLength
            //
            writeLittleEndianInteger(id.length(), _transferBuffer, 1);

            // connection ID
            //
            System.arraycopy(id.getBytes(), 0, _transferBuffer, 5, id.length());

            // fill response body data
            //
            TunnelHttpHeaders resp = new TunnelHttpHeaders(TunnelHttpHeaders.RESPONSE);

            // The body is 1 command byte, a 4-byte little-endian length and the ID bytes, matching
            // what is written to _transferBuffer above.
            resp.setContentLength(5 + id.length());

            resp.fill(_httpHeadersStringBuffer);

            // write response
            //
            byte[] response = _httpHeadersStringBuffer.toString().getBytes();
            
            OutputStream httpOut = getHTTPOutputStream();
            httpOut.write(response);
            httpOut.write(_transferBuffer, 0, 5 + id.length());
            httpOut.flush();

            // flush HTTP body output
            //
            flushBodyOutput();

            // start listening to IIOP socket
            //
            _tunnelInstance.setStatus(TunnelInstance.OPENED);
            
            // The brother is created only after the status is set to OPENED and the IIOP socket is
            // registered on the shared instance.
            brother = new TunnelServerIIOP2HTTP(_tunnelInstance);
            
            Thread thread = new Thread(brother);

            // tag as daemon thread
            //
            thread.setDaemon(true);

            // set thread name
            //
            thread.setName("IIOP->HTTP " + _tunnelInstance.getID());

            thread.start();

            return true;
        }
        catch (Throwable t) {

            // Any failure, including a bad forwardPorts entry throwing NumberFormatException, ends
            // here and is reported as HTTP 500.
            TunnelTraces.error(
                "", t
            );

            try {
                TunnelHttpHeaders resp = new TunnelHttpHeaders(TunnelHttpHeaders.RESPONSE);

                resp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                resp.setMsg("Internal Error");

                // fill response body data
                //
                byte[] msgText = (t.getMessage() != null ? t.getMessage() : t.toString()).getBytes();

                // fill response body data
                //
                resp.setHeader("Content-Type", "text/plain");
                resp.setContentLength(msgText.length);

                // write response
                //
                resp.fill(_httpHeadersStringBuffer);
                byte[] response = _httpHeadersStringBuffer.toString().getBytes();

                // write HTTP response
                //
                OutputStream httpOut = getHTTPOutputStream();

                httpOut.write(response);
                httpOut.write(msgText);
                httpOut.flush();

                // flush HTTP body output
                //
                flushBodyOutput();
            }
            catch (Throwable t2) {

                // If even the error response cannot be written, the method still returns false.
                TunnelTraces.error(
                    "Cannot send error response", t2
                );
            }

            return false;
        }
    }

    // return true if the speciffied port range in TunnelSSL global properties
    // allows to forward the specified port
    //
    private static final boolean isPortAllowed(int port) {
        
        // forwardPorts is a comma-separated list of single ports or min-max ranges. An empty min
        // means 0 and an empty max means 0xffff. Example: with "80, 1000-2000, 3000-", port 1500
        // matches the second entry and port 999 matches none.
        boolean result = false;
        
        String forwardPorts = TunnelConfig.get("forwardPorts");
        StringTokenizer tokenizer = new StringTokenizer(
            forwardPorts, ","
        );
        
        // iterates on all ranges
        //
        while (tokenizer.hasMoreTokens()) {
            
            String rangeStr = tokenizer.nextToken();
            int dashPos = rangeStr.indexOf('-');
            
            // single port authorized ?
            //
            if (dashPos == -1) {
                
                // A single entry must equal the port exactly; spaces around it are ignored.
                int range = Integer.parseInt(rangeStr.trim());
                if (range == port) {
                    
                    result = true;
                    break;
                }
            }
            else {
                
                String minStr = rangeStr.substring(0, dashPos).trim(); 
                String maxStr = rangeStr.substring(dashPos + 1).trim(); 
                
                int min = minStr.length() == 0 ? 0 : Integer.parseInt(minStr);
                int max = maxStr.length() == 0 ? 0xffff : Integer.parseInt(maxStr);
                
                // Both bounds are inclusive, so for "1000-2000" ports 1000 and 2000 are both
                // allowed.
                if (port >= min && port <= max) {
                    
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
}
