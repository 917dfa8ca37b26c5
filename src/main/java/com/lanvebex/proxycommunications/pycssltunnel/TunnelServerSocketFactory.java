/*
 * Creates listening sockets through a factory found by reflection. In secured mode this is the
 * class named by "customSSLServerSocketFactory", or javax.net.ssl.SSLServerSocketFactory when that
 * is empty; otherwise it is TunnelDefaultServerSocketFactory. The instance comes from the class's
 * static getDefault, and its createServerSocket(int) method is kept. Failures during setup are
 * only logged, which leaves the fields null so that createServerSocket throws an IOException.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.security.Security;

/**
 * This interface allows secured and unsecured creation of server socket
 **/
public final class TunnelServerSocketFactory
{
   private Object _factoryObject  = null;
   private Method _factoryMethod  = null;
   private boolean _isSecured = false;

   public TunnelServerSocketFactory (boolean isSecured)
   {
      initServerSocketFactory (isSecured);
   }

   private void initServerSocketFactory (boolean isSecured)
   {
      _isSecured = isSecured;

      Class factoryClass = null;
      if (_isSecured)
      {
         String customFactory = TunnelConfig.get ("customSSLServerSocketFactory");
         if (customFactory.length() <= 0)
         {
            // we try the default SSL factory
            // -------------------------------
            customFactory = "javax.net.ssl.SSLServerSocketFactory";
         }
         try
         {
            // If the class cannot be loaded, factoryClass stays null, and the getMethod call below
            // throws a NullPointerException, which is caught and logged.
            factoryClass = Class.forName (customFactory);
         }
         catch (Throwable t)
         {
            TunnelTraces.error ("unable to init server socket factory", t);
         }
      }
      else
      {
         factoryClass = TunnelDefaultServerSocketFactory.class;
      }

      try
      {
         // A null parameter array means a method with no parameters, and a null target in invoke
         // is used because getDefault is static.
         Method getDefaultMethod = factoryClass.getMethod ("getDefault", null);
         _factoryObject = getDefaultMethod.invoke (null, null);
         _factoryMethod = factoryClass.getMethod ("createServerSocket", new Class[] {Integer.TYPE});
      }
      catch (Exception t)
      {
         TunnelTraces.error ("Unable to init server socket factory", t);
      }
   }

   public ServerSocket createServerSocket (int port) throws Throwable
   {
      TunnelTraces.info ("Initialize ServerSocket on port " + port);

      if (_factoryObject == null || _factoryMethod == null)
         throw new IOException ("Server socket factory not initialized");

      Throwable exc = null;
      try
      {
         // port is boxed for the reflective call, which unboxes it to match the int parameter.
         Object serverObj = _factoryMethod.invoke (_factoryObject, new Object[] {port});
         if (_isSecured)
         {
            // log the SSL store and provider settings in use
            TunnelTraces.info ("keyStore="         + System.getProperty("javax.net.ssl.keyStore"));
            TunnelTraces.info ("keyStoreType="     + System.getProperty("javax.net.ssl.keyStoreType"));
            TunnelTraces.info ("keyManagerType="   + Security.getProperty ("javax.net.ssl.KeyManager.type"));
            TunnelTraces.info ("trustStore="       + System.getProperty("javax.net.ssl.trustStore"));
            TunnelTraces.info ("trustStoreType="   + System.getProperty("javax.net.ssl.trustStoreType"));
            TunnelTraces.info ("trustManagerType=" + Security.getProperty ("javax.net.ssl.TrustManager.type"));
            TunnelTraces.info ("SSLSocketProvider="       + Security.getProperty ("ssl.SocketFactory.provider"));
            TunnelTraces.info ("SSLServerSocketProvider=" + Security.getProperty ("ssl.ServerSocketFactory.provider"));

            // setNeedClientAuth is called reflectively on the SSLServerSocket class; if the
            // created object is not an SSLServerSocket, invoke throws, and the catch below reports
            // that.
            if (TunnelConfig.getBoolean("authenticateClient"))
            {
               Class secCls = Class.forName ("javax.net.ssl.SSLServerSocket");
               Method setAuth = secCls.getMethod ("setNeedClientAuth", new Class[] {boolean.class});
               setAuth.invoke (serverObj, new Object[]{ true });
            }
         }
         return (ServerSocket) serverObj;
      }
      catch (Throwable t)
      {
         // The InvocationTargetException is unwrapped so that callers see the factory's own
         // exception, for example a BindException when the port is already in use.
         if (t instanceof InvocationTargetException)
            exc = ((InvocationTargetException)t).getTargetException();
         else
            exc = t;
         TunnelTraces.error ("Unable to create Server Socket", exc);
      }
      // This is reached only through the catch block, since a successful try returns.
      throw exc;
   }
}
