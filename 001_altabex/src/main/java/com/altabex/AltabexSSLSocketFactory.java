package com.altabex;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AltabexSSLSocketFactory 
{
	private static SSLSocketFactory m_sslSocketFactory;
	private static byte[] m_certificateSignature;
	private static X509TrustManager m_defaultTrustManager;
	
    /**
     * Runs once per class load; on any failure the factory stays null and getSSLSocketFactory
     * falls back to the platform default.
     */
    static
    {
    	try
    	{
    		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    		// A null keystore makes the factory use the runtime's default trusted certificates.
    		trustManagerFactory.init((KeyStore)null);
    		m_defaultTrustManager = (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
    		SSLContext sslContext = SSLContext.getInstance("TLS");
    		sslContext.init(null, new TrustManager[] { new AltabexX509TrustManager() }, new SecureRandom());
    		m_sslSocketFactory = sslContext.getSocketFactory();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		m_sslSocketFactory = null;
    	}
    }
    
    private static class AltabexX509TrustManager          // X.509 Certificate Manager used for SSL
        implements X509TrustManager 
    {     
       //Determine whether the we trust this client
       //PS: No we don't ;-), we trust all client 
       public void checkClientTrusted( X509Certificate[] chain, String authType ) 
            throws CertificateException 
       {
       } 
       
       /**
        * Arrays of different lengths never match.
        */
       private static boolean areEqual(byte[] one, byte[] two)
       {
    	   if(one.length != two.length)
    		   return false;
    	   for(int i = 0; i < one.length; i++)
    		   if(one[i] != two[i])
    			   return false;
    	   return true;
       }

       //Determine whether the we trust this server:
       //one certificate in the chain must carry the configured signature,
       //else the chain must lead to a certificate that the runtime trusts
       public void checkServerTrusted( X509Certificate[] chain, String authType )
            throws CertificateException
       {
    	   if(m_certificateSignature == null)
    	   {
    		   // no signature configured, the runtime's trusted certificates decide
    		   m_defaultTrustManager.checkServerTrusted(chain, authType);
    	   }
    	   else
    	   {
    		   for(int i = 0; i < chain.length; i++)
    		   {
    			   // each certificate up to the one with the signature must be signed by the next one, the last by itself
    			   try
    			   {
    				   // Math.min makes the last certificate verify with its own key; with 3
    				   // certificates: 0 by 1, 1 by 2, 2 by 2.
    				   chain[i].verify(chain[Math.min(i + 1, chain.length - 1)].getPublicKey());
    			   }
    			   catch(Exception e)
    			   {
    				   // A failed verification ends the scan, so later certificates cannot match
    				   // and the exception below follows.
    				   break;
    			   }
    			   // Matches the certificate's signature bytes, not its key.
    			   byte[] signature = chain[i].getSignature();
    			   if(areEqual(signature, m_certificateSignature))
    			   {
    				   // OK to go
    				   return;
    			   }
    		   }
    		   throw new CertificateException("Server certificate does not match the expected signature");
    	   }
       }
       
       public X509Certificate[] getAcceptedIssuers()      
       {  
           return null; 
       }
    }
    
    /**
     * Null brings back the runtime's trust check; the trust manager reads this field on each
     * handshake.
     */
    public static void setCertificateSignature(byte[] signature)
    {
    	m_certificateSignature = signature;
    }

    public static byte[] getCertificateSignature()
    {
		return m_certificateSignature;
    }
    
    /**
     * @return SSLSocketFactory
     * 
     * AltaBex SSLSocketFactory accepts server certificates matching the
     * configured signature, or trusted ones when no signature is set
     */
    public static SSLSocketFactory getSSLSocketFactory()
    {
    	// Null only when the static setup failed.
    	if(m_sslSocketFactory == null)
    		return (SSLSocketFactory)SSLSocketFactory.getDefault();
    	return m_sslSocketFactory;
    }
}
