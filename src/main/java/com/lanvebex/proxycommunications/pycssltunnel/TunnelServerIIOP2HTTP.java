/*
 * Carries IIOP replies from a tunnel's IIOP socket back to the HTTP client. Requests are recorded
 * through queueMessage in arrival order. run reads the start of each reply, pairs it with the
 * oldest queued message and works out the reply's full length from a GIOP header or a 4-byte
 * length prefix. It then sends a DATA command followed by the reply bytes, and sends CLOSE when
 * the IIOP side fails while the tunnel is ready. The tunnel is closed whenever the loop ends.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.IOException;
import java.util.Stack;

public class TunnelServerIIOP2HTTP extends TunnelMessageCodec implements Runnable {
   /**
    * The Stack is used as a FIFO: new messages go in at index 0 and pop takes the top, so queuing
    * 1 and then 2 gives [2, 1], and pop returns 1 first.
    */
   private Stack _messages = new Stack ();

   protected synchronized void queueMessage (TunnelMessage tm) {
      TunnelTraces.debug ("queueMessage "+tm.getNumber());
      _messages.insertElementAt (tm, 0); // to be an ascending queue
   }

   private synchronized TunnelMessage popMessage () {
      TunnelMessage tm = (TunnelMessage) _messages.pop ();
      TunnelTraces.debug ("popMessage "+tm.getNumber());
      return tm;
   }

   protected TunnelServerIIOP2HTTP (TunnelInstance tunnel) {
      super (TunnelHttpHeaders.RESPONSE);
      setTunnelInstance (tunnel);
   }

   public void run () {
      TunnelTraces.info ("starting tunneling session");

      // This holds up to 21 header bytes: 4 bytes for the first read, plus 17 more when the data
      // starts with "GIOP".
      byte[] buffer = new byte[21];
      try {
         while (_tunnelInstance.isOpened()) {
            TunnelMessage tm = null;
            int total = 0;
            int s = 0;
            try {
               s = 4; // for the GIOP header we only want to read 4 bytes for now
               readFully (getIIOPInputStream(), buffer, 0, s);
               // Reply data arriving with no queued request is treated as a protocol error and
               // ends the session.
               if (_messages.isEmpty())
                  throw new TunnelException ("unexpected data received from "+_tunnelInstance.getIIOPSocket());
               tm = popMessage ();
               if (buffer[0] == 'G' && buffer[1] == 'I' && buffer[2] == 'O' && buffer[3] == 'P') {
                  // complete the reading of the header
                  s = 17;
                  readFully (getIIOPInputStream(), buffer, 4, s);
                  // GIOP byte 6 set to zero marks big-endian, and the body length is read from
                  // offset 8; all 21 bytes read so far go out with the DATA header.
                  boolean bigEndian = (buffer[6] == 0);
                  int len = readInteger (bigEndian, buffer, 8);
                  total = IIOPHEADERSIZE + len;
                  s = 21;
               }
               else {
                  // Non-GIOP data begins with a big-endian length; for example, the bytes 0,0,1,0
                  // give 4 + 256 = 260 bytes in total.
                  total = 4 + readInteger (true, buffer, 0);
                  s = 4;
               }
            }
            catch (TunnelException t) {
               TunnelTraces.error (t.getMessage());
               break;
            }
            catch (IOException err) {
               // If the tunnel is already closed, the IOException is the expected result of that
               // close and the loop ends without logging.
               if (_tunnelInstance.isOpened()) {
                  TunnelTraces.error ("exception on IIOP socket");
                  if (_tunnelInstance.isReady()) {
                     TunnelTraces.info ("sending CLOSE response");
                     try {
                        sendHeadersAndCommand (CLOSE, 0, null, 0);
                     } catch (Throwable t) {
                        TunnelTraces.debug ("", err);
                     }
                     _tunnelInstance.close (false);
                     break;
                  }
                  else {
                     TunnelTraces.info ("tunnel disconnected; cannot send CLOSE response");
                     _tunnelInstance.close (true);
                     break;
                  }
               }
               else
                  break;
            }
            try {
               TunnelTraces.info ("DATA message to send of size "+total);
               if (_tunnelInstance.isReady()) {
                  // The s header bytes already read are sent with the command, and the remaining
                  // total - s bytes are copied straight from the IIOP stream.
                  _tunnelInstance.setWrittenTransactionBytes (tm, total);
                  sendHeadersAndCommand (DATA, total, buffer, s);
                  transferData (getIIOPInputStream(), total-s, getHTTPOutputStream());
                  _tunnelInstance.endTransaction (tm);
               }
               else {
                  TunnelTraces.error ("cannot respond to request; tunnel not connected");
                  _tunnelInstance.close (true);
               }
            } catch (IOException err) {
               _tunnelInstance.close (true);
            } catch (Throwable t) {
               TunnelTraces.error ("response error", t);
               _tunnelInstance.close (true);
            }
            // The popped message is finished whether or not its reply was sent.
            _tunnelInstance.finishCurrentMessage (tm);
         }
      } catch (Throwable t) {
         TunnelTraces.error ("unexpected error terminating tunneling session", t);
      } finally {
         _tunnelInstance.close (true);
      }
      TunnelTraces.info ("ending tunneling session");
   }
}
