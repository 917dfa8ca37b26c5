package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 ** This class accepts the incoming tunnel connections and hands each one
 ** to its own TunnelServerHTTPDispatcher thread.
 */
public class TunnelServerSocketServer
{

   public void doTunnel ()
   {
      Thread.currentThread().setName ("ServerSocket");

      // Get -DCATProxyPropertiesFilePath= So we know where the tunnel config file is
      // Get -DCATProxyPropertiesFileName= So we know the Tunnel Config Filename
      String filepath = System.getProperty ("CATProxyPropertiesFilePath");
      String filename = System.getProperty ("CATProxyPropertiesFileName");

      System.out.println( "starting server tunneling with Config file = " + filepath + File.separator + filename );
      TunnelConfig.init (filepath + File.separator + filename );
      int port = TunnelConfig.getInt ("listenPort");
      TunnelServerSocketFactory ssf = new TunnelServerSocketFactory (TunnelConfig.getBoolean("secured"));
      ServerSocket ss = null;
      try
      {
         ss = ssf.createServerSocket (port);
      }
      catch (Throwable t)
      {
         TunnelTraces.error ("Cannot start server");
         System.exit(1);
      }

      int connectNum = 0;
      while (true)
      {
         Socket sock = null;
         try
         {
            sock = ss.accept ();
            sock.setTcpNoDelay (true);
            sock.setSoLinger (false, 0);
            sock.setKeepAlive (true);    // always keep alive
            sock.setSoTimeout (0);       // no limit

            TunnelTraces.info ("Incoming connection "+sock);
            // the new connection is handled by its own dispatcher thread
            Thread thread = new Thread (new TunnelServerHTTPDispatcher(sock));
            thread.setName ("Connection " + (connectNum++));
            thread.setDaemon (true);
            thread.start ();
         }
         catch (Throwable t)
         {
            TunnelTraces.error ("", t);
            // a connection that got no dispatcher thread is closed
            try
            {
               if (sock != null)
                  sock.close ();
            }
            catch (IOException e)
            {
            }
         }
      }
   }
}
