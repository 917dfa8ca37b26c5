package com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl;

import com.lanvebex.proxycommunications.pycssltunnel.TunnelConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

/**
 * This class wraps mechanisms for handling certificates and TrustManagers.  It
 * properly establishes the TrustManager and provides methods that are used with
 * callback to accept the server key and to inform the user.
 */
public class X509TrustManagerWrapper extends TrustManager
{
	protected static final String x509Sun = "com.sun.net.ssl.X509TrustManager";
	protected static final String x509Ibm = "com.ibm.net.ssl.X509TrustManager";
	
	protected String trustStore;
	protected char[] trustSecret;
	protected KeyStore ks;
	protected DialogCallbackHandler handler;
	protected Object wrapped;
	
	public X509TrustManagerWrapper (Object trustManager) throws
		IOException, GeneralSecurityException
	{
		super(trustManager);
		
		trustStore = TunnelConfig.get("localStore");
		trustSecret = TunnelConfig.get("localStorePassword").toCharArray();
		if (trustStore.length() > 0)
		{
			ks = SSLHelper.getKeyStore(trustStore, trustSecret);
		}
		handler = new DialogCallbackHandler();
		
		// If a TrustManager was supplied then replace it with a proxy
		if (super.tm != null)
		{
			try
			{
				// Based on the optional security provider property, figure out
				// how to try to install the proxy TrustManager
				Class clazz = null;
				String provider = 
					TunnelConfig.get("securityProvider").toLowerCase();
				if (provider.indexOf("sun") >= 0)
				{
					clazz = Class.forName(x509Sun);
				}
				else if (provider.indexOf("ibm") >= 0)
				{
					clazz = Class.forName(x509Ibm);
				}
				
				// Try to add the proxy TrustManager
				if (clazz != null)
				{
					wrapped = super.tm;
					
					super.tm =
						Proxy.newProxyInstance(clazz.getClassLoader(),
											   new Class[]{clazz},
											   new TrustManagerInvocationHandler(this));
				}
			}
			// Ignore the exception and move on
			catch (Exception e)
			{
			}
		}		
	}
	
	/**
	 * This class implements a {@link java.lang.reflect.InvocationHandler} for
	 * wrapping a TrustManager and replacing its <i>isServerTrusted</i> method.
	 * This allows installing certificates as they are identified as not already
	 * being local to the machine running this process.
	 */
	protected class TrustManagerInvocationHandler implements InvocationHandler
	{
		private X509TrustManagerWrapper tm;
		
		/**
		* Constructs a class for proxying TrustManagers.
		*
		* @param	tm		is instance of {@link X509TrustManagerWrapper X509TrustManagerWrapper} being replaced.
		*/
		public TrustManagerInvocationHandler (X509TrustManagerWrapper tm)
		{
			this.tm = tm;
		}
		
		/**
		* Overrides the <b>isServerTrusted</b> methods of the default TrustManager.
		* The proxy logic is first to determine if the certificate has already
		* been saved to the local keystore.  If it has, it is trusted.  If not,
		* then the default trust mechanism is used for testing it.  If that fails,
		* the user is asked if the certificate should be trusted and is allowed
		* to save it to a local keystore (based on the TunnelConfig localStore setting).
		*
		* @param	obj			is the invoked object.
		* @param	m			is the method to be invoked.
		* @param	args		are the arguments for the method call.
		* @return				the {@link Boolean} run result.
		* @throws	Throwable	for anything unexpected that happened.
		*/
		public Object invoke (Object obj, Method m, Object[] args) throws Throwable
		{
			if ("isServerTrusted".equals(m.getName()))
			{
				// First, see if KeyStore has the certificate as identified
				try
				{
  					if (tm.ks != null && tm.ks.getCertificateAlias(((X509Certificate[])args[0])[0]) != null)
					{
						return Boolean.TRUE;
					}
				}
				catch (KeyStoreException e) {}
				
				// Second, try with the wrapped TrustManager for it
				if (((Boolean) m.invoke(tm.wrapped, args)).booleanValue())
				{
					return Boolean.TRUE;
				}
				
				// Third, ask the user if he trusts the certificate
				// Fourth, return true if the user trusts it
				try
				{
					tm.addCertificateCallback((X509Certificate[])args[0]);
				}
				catch (CertificateException e)
				{
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
			else
			{
				return m.invoke(tm.wrapped, args);
			}
		}
	}
		
	/**
	 * This is wrapper for inserting a dialog into the response chain to ask the
	 * user to trust the certificate and to save it in the local keystore.
	*
	* @param	certificates				is the certificates to use in security.
	* @exception   CertificateException	if the certificate is not trusted or cannot be saved.
	*/
	protected void addCertificateCallback (X509Certificate[] certificates)
		throws CertificateException
	{
		try
		{
			// Create text for the dialog
			StringBuffer certificateInfo = new StringBuffer();
			certificateInfo.append("Issued to: ")
				.append(certificates[0].getSubjectDN().getName())
				.append("\nIssued by: ")
				.append(certificates[0].getIssuerDN().getName())
				.append("\nValid from ")
				.append(DateFormat.getDateInstance().format(certificates[0].getNotBefore()))
				.append(" to ")
				.append(DateFormat.getDateInstance().format(certificates[0].getNotAfter()))
				.append("\nType: ")
				.append(certificates[0].getType())
				.append("\nVersion: ")
				.append(certificates[0].getVersion())
				.append("\nSerial number: ")
				.append(certificates[0].getSerialNumber().toString())
				.append("\nSignature algorithm: ")
				.append(certificates[0].getSigAlgName())
				.append("\nPublic key: ")
				.append(certificates[0].getPublicKey().getAlgorithm())
				.append(" (")
				.append(certificates[0].getPublicKey().getFormat())
				.append(")");
			
			// See if the user wants to trust the certificate
			StringBuffer trustMessage = new StringBuffer();
			trustMessage.append("Trust certificate ?\n\n").append(certificateInfo);
			if (handler.handle(trustMessage.toString()) == 0)
			{
				throw new CertificateException();
			}
			
			// Asks the user if he wants to save the public key
			// locally, when there is a local store.
			StringBuffer saveMessage = new StringBuffer();
			saveMessage.append("Save certificate ?\n\n").append(certificateInfo);
			if (ks == null || handler.handle(saveMessage.toString()) == 0)
			{
				return;
			}
			
			// Asserting user wants to save certificate, so first determine alias
			int size = ks.size();
			ks.setCertificateEntry("alias" + (size + 1), certificates[0]);
			FileOutputStream stream = new FileOutputStream(trustStore);
			ks.store(stream, trustSecret);
			stream.close();
		}
		catch (Exception e)
		{
			throw new CertificateException();
		}
	}
}
