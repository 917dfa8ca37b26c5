/*
 * Serves one accepted client socket by reading HTTP requests in a loop and routing each one by
 * method and URL. A URL containing the ID-carrying handler path goes to the matching
 * TunnelInstance, and the bare handler path starts a new tunnel through TunnelServerHTTP2IIOP.
 * "/stats" returns an HTML page, "/stop" from a local address ends the JVM, and any other URL is
 * relayed to the configured web host. The loop runs while _socket is non-null: closeSocket nulls
 * it, and the ID branch replaces it with the socket the tunnel holds after processing. The header
 * buffer and the request headers object are reused for every request.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.Socket;

/**
 * This class maintains the basic HTTP exchanges for connection establishment
 * and dispatches the incoming HTTP requests of one socket.
 **/
public class TunnelServerHTTPDispatcher implements Runnable {
   /**
    * The URL task string to send with the connection header to obtain a new connection use it like:
    * URL + ConnectId 
    **/
   private static final String DEFAULT_URL =  "/cgi-bin/CATHttpTunnelHandler?ID=";
   /**
    * The ID-less handler path that asks for a new tunnel; it is tested with endsWith, and only
    * after the contains-test on DEFAULT_URL has failed.
    */
   private static final String DEFAULT_URL0 = "/cgi-bin/CATHttpTunnelHandler";

   /**
    * The socket this dispatcher currently reads from; null ends the run loop, and the ID branch
    * may swap in a different socket.
    */
   private Socket _socket;

   protected TunnelServerHTTPDispatcher (Socket socket) {
      _socket = socket;
   }

   public void run () {
      InputStream  httpIn = null;
      OutputStream httpOut = null;
      try {
         // The streams are wrapped once and reused for every request on this connection;
         // doHttpRelay casts them to the debug classes when debug is on, so both wrappings depend
         // on the same isDebug test.
         httpIn = new BufferedInputStream (_socket.getInputStream());
         if (TunnelTraces.isDebug())
            httpIn = new TunnelDebugInputStream (httpIn);
         httpOut = new BufferedOutputStream (_socket.getOutputStream());
         if (TunnelTraces.isDebug())
            httpOut = new TunnelDebugOutputStream (httpOut);
      } catch (IOException t) {
         TunnelTraces.error ("error getting socket input/output " + _socket, t);
         // Nothing has been read yet, so the socket is closed and no request is dispatched.
         closeSocket ();
         return;
      }

      StringBuffer   headerBuffer = new StringBuffer (512);
      TunnelHttpHeaders headers = new TunnelHttpHeaders(TunnelHttpHeaders.REQUEST);
      Socket s = null;
      try {
         while (_socket != null) {
            // The socket is kept in s because _socket may already be null when the IOException
            // trace below runs.
            s = _socket;
            // readHeaders fills headerBuffer with the raw header block, and update re-parses it
            // into the same headers object used by the previous request.
            TunnelHttpHeaders.readHeaders (headerBuffer, httpIn);
            headers.update (headerBuffer);
            
			// Accepts here POST or GET method.
            if (!"POST".equals(headers.getMethod()) &&
				!"GET".equals(headers.getMethod())) {
               TunnelTraces.error ("invalid HTTP method received " + headers.getMethod());
               // Returning still runs the finally block, so the socket is closed.
               return;
            }

            int urlIndex = -1;
            // This uses indexOf, so text may come before the path, and the ID is everything after
            // "?ID=" to the end of the URL; for example "/a/cgi-bin/CATHttpTunnelHandler?ID=42"
            // yields "42".
            if ((urlIndex = headers.getUrl().indexOf(DEFAULT_URL)) != -1) {
               // http message relaying
               // ---------------------
			   TunnelTraces.debug("url received " + headers.getUrl());
               String sConnectId = headers.getUrl().substring(urlIndex + DEFAULT_URL.length());
               TunnelInstance currentTunnel = (TunnelInstance) TunnelInstance.getTunnels().get (sConnectId);
               // For an unknown ID the reply declares a one-byte body, writes
               // TunnelMessageCodec.CLOSE as that body, and keeps the connection for the next
               // request.
               if (currentTunnel == null) {
                  TunnelTraces.error ("connection " + sConnectId + " is nomore available : send CLOSE response");
                  TunnelHttpHeaders httpH = new TunnelHttpHeaders(TunnelHttpHeaders.RESPONSE);
                  httpH.setContentLength(1);
                  httpH.fill (headerBuffer);
                  httpOut.write (headerBuffer.toString().getBytes());
                  httpOut.write (TunnelMessageCodec.CLOSE);
                  httpOut.flush ();
                  continue;
               }
		       TunnelTraces.debug("TunnelInstance retrieved for ID " + sConnectId);
			   // Locking the tunnel's synchro makes attaching this connection, processing the
			   // request and resetting it one step for any other thread that locks the same
			   // object.
			   synchronized (currentTunnel.synchro) {
                  currentTunnel.updateHTTPConnection (_socket, httpIn, httpOut);
                  ((TunnelServerHTTP2IIOP)currentTunnel.getTunnelMessageCodec()).processRequest (headerBuffer);
                  // _socket is read before resetHTTPConnection, so the loop continues on whatever
                  // socket the tunnel holds after processRequest; a null here ends the loop.
                  _socket = currentTunnel.getHTTPSocket ();
                  currentTunnel.resetHTTPConnection ();
               }
            }
            else if (headers.getUrl().endsWith(DEFAULT_URL0)) {
               // tunneling creation
               // ------------------
               TunnelTraces.info ("initiate a new connection");
			   TunnelTraces.debug("received connection header " + headers.getUrl());
               // Each request on the bare path creates a fresh TunnelServerHTTP2IIOP; if
               // doConnection returns false the socket is closed, which ends the loop.
               TunnelServerHTTP2IIOP serverHTTP2IIOP = new TunnelServerHTTP2IIOP ();
               TunnelInstance currentInstance = serverHTTP2IIOP.getTunnelInstance();
			   synchronized (currentInstance.synchro) {
                  currentInstance.updateHTTPConnection (_socket, httpIn, httpOut);
                  if (!serverHTTP2IIOP.doConnection (headers, httpIn))
                     closeSocket();
               }
            }
            else if (headers.getUrl().endsWith("/stats")) {
               // statistics request
               // ------------------
               TunnelTraces.info ("statistics requested");
               doStatistics (headers, httpIn, httpOut);
            }
            else if (headers.getUrl().endsWith("/stop") && NetworkInterface.getByInetAddress(_socket.getInetAddress()) != null) {
               // stop server, asked from this machine; from elsewhere it is relayed as any other URL
               // ------------------
               TunnelTraces.info ("stop requested");
               Runtime.getRuntime().gc();
               // System.exit does not return, so the finally block below is never reached on this
               // path.
               System.exit(0);
            }
            else {
               // relay http messages
               // -------------------
               TunnelTraces.info ("relay an HTTP stream");
               // doHttpRelay always closes the client socket in its finally block, so at most one
               // relay is served per connection.
               doHttpRelay (headers, httpIn, httpOut);
            }
         }
      } catch (IOException t) {
         // An IOException, such as the peer closing during readHeaders, is logged at info level
         // only; the finally block still closes the socket.
         TunnelTraces.info ("error on " + s + " " + t.getMessage());
         return;
      } catch (Throwable t) {
         TunnelTraces.error ("unexpected error", t);
      } finally {
         closeSocket ();
      }
   }

   /**
    * Sends the generated page with an exact Content-Length and "Connection: close", then closes
    * the socket, which ends the run loop.
    */
   private void doStatistics (TunnelHttpHeaders h, InputStream httpIn, OutputStream httpOut) throws IOException {
      byte[] resp = TunnelStatsPage.generatePageContent();
      TunnelHttpHeaders headers = new TunnelHttpHeaders(TunnelHttpHeaders.RESPONSE);
      headers.setHeader ("Content-Type", "text/html");
      headers.setHeader ("Connection", "close");
      headers.setContentLength (resp.length);
      StringBuffer buffer = new StringBuffer();
      headers.fill (buffer);
      httpOut.write (buffer.toString().getBytes());
      httpOut.write (resp);
      httpOut.flush ();
      closeSocket ();
   }

   /**
    * Forwards one client request to webHost:webPort. The request body is read once and kept for
    * retries, and the whole response is buffered in memory before anything is sent back. A 401 or
    * 407 with a Basic realm triggers a new attempt on a new socket, up to the "retry" limit, and
    * the last response received is written to the client.
    */
   private void doHttpRelay (TunnelHttpHeaders headers, InputStream httpIn, OutputStream httpOut) {
      String host = TunnelConfig.get ("webHost");
      int nPort = TunnelConfig.getInt ("webPort");
      TunnelSocketFactory socketFactory = TunnelSocketFactory.getSocketFactory(false, TunnelConfig.getBoolean("webSecured"));
      Socket relaySock = socketFactory.createSocket (host, nPort);
      // With no relay socket the method returns before the try block, so neither the client socket
      // nor a relay socket is closed here.
      if (relaySock == null) {
         TunnelTraces.error ("Cannot open socket on "+host+":"+nPort);
         return;
      }
      try {
         byte[] outBuffer = null;
         byte[] inBuffer = null;
         TunnelHttpHeaders newHead = null;

         if ("POST".equals(headers.getMethod()))
         {
            // fully read the POST data
            if (headers.getContentLength() != -1)
            {
               outBuffer = new byte[(int)headers.getContentLength()];
               TunnelMessageCodec.readFully (httpIn, outBuffer, 0, (int)headers.getContentLength());
            }
            else if (headers.isChunked())
            {
               outBuffer = TunnelMessageCodec.readChunked (httpIn);
            }
            
            // The cast relies on run having wrapped httpIn in a TunnelDebugInputStream under the
            // same debug test.
            if (TunnelTraces.isDebug())
               ((TunnelDebugInputStream)httpIn).dump();
         }

         boolean res = false;
		 int nbRetry = 0;
         StringBuffer resBuffer = new StringBuffer(512);
         // The loop repeats only after a 401 or 407 whose Basic realm could be parsed and for
         // which a new socket was opened.
         while (true)
         {
            // relay the header
            newHead = new TunnelHttpHeaders(TunnelHttpHeaders.REQUEST);
            // The client headers are copied by serialising into resBuffer and re-parsing, so the
            // proxy and auth edits go into newHead and each retry starts from the unchanged
            // request.
            headers.fill (resBuffer);
            newHead.update (resBuffer);

            // update the proxy data/headers if needed
            int mode = TunnelConfig.getInt ("proxyMode");
            // A proxyMode of -1 adds no proxy headers; in AUTO mode they are added only if
            // getProxyFor finds a proxy for this host and port.
            if (mode != -1) {
               boolean useProxy = true;
               if (mode == TunnelConfig.AUTO)
                  useProxy = TunnelSocketFactory.getProxyFor (host, nPort) != null;
               if (useProxy) {
                  newHead.setHeader ("Proxy-Connection", "Keep-Alive");
                  String proxyAuth = TunnelConfig.get ("proxyAuthorization");
                  if (proxyAuth.length() > 0)
                     newHead.setHeader ("Proxy-Authorization", "Basic " + proxyAuth);
                  if (!TunnelConfig.getBoolean("relaySecured") && TunnelConfig.getBoolean("relayNoCONNECT")) {
                     String url = headers.getUrl();
                     String hHeader = headers.getHeaderValue ("Host");
                     if (hHeader != null)
                        url = "http://" + hHeader + url;
                     else {
                        url = "http://" + host + ":" + nPort + url;
                        newHead.setHeader ("Host", host + ":" + nPort);
                     }
                     newHead.setUrl (url);
                  }
               }
            }
            // getAuthFor is queried again on every attempt, so credentials it returns after
            // handleBasicAuth are picked up on the retry.
            String authent = TunnelSocketFactory.getAuthFor (host);
            if (authent != null && authent.length() > 0)
               newHead.setHeader ("Authorization", "Basic " + authent);
            // "Connection: close" asks the relayed server to close the connection after its
            // response.
            newHead.setHeader ("Connection", "close");
            StringBuffer newBuffer = new StringBuffer();
            newHead.fill (newBuffer);
            byte[] buffer = newBuffer.toString().getBytes();
 
            // now send the headers and maybe some data
            OutputStream relayOut = new BufferedOutputStream (relaySock.getOutputStream());
            if (TunnelTraces.isDebug())
               relayOut = new TunnelDebugOutputStream (relayOut);
            relayOut.write (buffer);
            if (outBuffer != null)
               relayOut.write (outBuffer);
            relayOut.flush ();
            if (TunnelTraces.isDebug())
               ((TunnelDebugOutputStream)relayOut).dump();
            // read server response
            InputStream relayIn = relaySock.getInputStream();
            if (TunnelTraces.isDebug())
               relayIn = new TunnelDebugInputStream (relayIn);
            // resBuffer is reused here to hold the response header block.
            TunnelHttpHeaders.readHeaders (resBuffer, relayIn);
            newHead = new TunnelHttpHeaders(resBuffer);
            if (!"HEAD".equals(headers.getMethod())) {
               // a response to HEAD carries no body
               long contentLen = newHead.getContentLength();
               TunnelTraces.debug("Content Length: " + contentLen);
               // A zero or unknown length on a response that is not chunked reads no body.
               if (contentLen > 0) {
                  inBuffer = new byte[(int)contentLen];
                  TunnelMessageCodec.readFully (relayIn, inBuffer, 0, (int)contentLen);
               }
               else if (newHead.isChunked())
                  inBuffer = TunnelMessageCodec.readChunked (relayIn);
               if (TunnelTraces.isDebug())
                  ((TunnelDebugInputStream)relayIn).dump();
            }

            // at this point, if we receive a response with a 401 or 407 status code
            // then the authorization failed and we have to create a new socket and
            // redo the request with the authorization headers
            int nRespCode = newHead.getCode();
            TunnelTraces.debug("response code: " + nRespCode);
            // A 401 takes its challenge from WWW-Authenticate, and a 407 (from a proxy) takes it
            // from Proxy-Authenticate.
            if (nRespCode == 401 || nRespCode == 407)
            {
               relaySock.close();
               String authenticate = null;
               if (nRespCode == 401)
                  authenticate = newHead.getHeaderValue ("WWW-Authenticate");
               else
                  authenticate = newHead.getHeaderValue ("Proxy-Authenticate");
               if (authenticate == null)
                  break;
               // The challenge is lowercased so "Basic" matches in any case, which also lowercases
               // the realm passed to handleBasicAuth.
               authenticate = authenticate.toLowerCase ();
               if (!authenticate.startsWith ("basic"))
                  break;
               int start = authenticate.indexOf ("realm", 0);
               if (start < 0)
                  break;
               // The realm is the text between the first two double quotes after "realm"; for
               // example 'basic realm="web"' gives "web".
               start = authenticate.indexOf ("\"", start);
               int end = authenticate.indexOf ("\"", start+1);
               TunnelAuthenticator ta = new TunnelAuthenticator (nRespCode);
               String realm = authenticate.substring (start+1, end);
               ta.handleBasicAuth (host, nPort, realm);
               // A new socket is required because the old one was closed when the challenge was
               // received.
               relaySock = socketFactory.createSocket (host, nPort);
               if (relaySock == null)
               {
                  TunnelTraces.error ("Cannot open socket on "+host+":"+nPort);
                  return;
               }
            }
			else
               res = true;
            // guard against an infinite authentication loop
            if (res || ++nbRetry >= TunnelConfig.getInt("retry"))
               break;
         }
         // On any break without success, the last 401 or 407 response is still forwarded to the
         // client.
         if (!res)
            TunnelTraces.error ("authentication failed on "+host+":"+nPort);

         // we can now send back the response
         newHead.setHeader ("Connection", "close");
         newHead.fill (resBuffer);
         byte[] resp_data = resBuffer.toString().getBytes();
         httpOut.write (resp_data);
         if (inBuffer != null)
            httpOut.write (inBuffer);
         httpOut.flush ();
         if (TunnelTraces.isDebug())
            ((TunnelDebugOutputStream)httpOut).dump();
      } catch (Throwable t) {
         TunnelTraces.error ("", t);
      } finally {
         // Closing the client socket here also nulls _socket, which ends the run loop once this
         // method returns.
         closeSocket ();
         if (relaySock != null)
            try {
               relaySock.close ();
            } catch (IOException t) {
               TunnelTraces.error ("", t);
            }
      }
   }

   /**
    * The method can be called more than once; nulling _socket is what stops the run loop, even
    * when close throws.
    */
   private void closeSocket () {
      try {
         if (_socket != null)
            _socket.close ();
      }
      catch (Throwable t) {
         TunnelTraces.error ("error closing socket "+_socket);
      }
      _socket = null;
   }
}
