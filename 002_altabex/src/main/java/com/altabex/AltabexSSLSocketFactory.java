/*
 * Builds one shared TLS socket factory whose server check can be narrowed to a single pinned
 * certificate signature. A static initializer loads the platform's default X509 trust manager and
 * installs the nested trust manager into a TLS context. getSSLSocketFactory hands out that
 * factory, or the platform default if setup failed. Once a signature is set through
 * setCertificateSignature, server chains are accepted by matching it; otherwise the check goes to
 * the default trust manager. The signature field is static, so setting it affects every later
 * handshake through this factory.
 */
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

public class AltabexSSLSocketFactory {

	private static SSLSocketFactory m_sslSocketFactory;
	private static byte[] m_certificateSignature;
	private static X509TrustManager m_defaultTrustManager;

	private static class AltabexX509TrustManager implements X509TrustManager {

		/**
		 * Compares byte by byte. Arrays of different length are unequal, two empty arrays are
		 * equal, and both arguments must be non-null.
		 */
		private static boolean areEqual(byte[] one, byte[] two) {
			if (one.length == two.length) {
				for (int i = 0; i < one.length; i++) {
					if (one[i] != two[i]) {
						return false;
					}
				}

				return true;
			}

			return false;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// In pinned mode the chain is walked from the leaf. The walk ends at the first
			// certificate whose signature bytes equal the pinned value, which accepts the chain,
			// or at the first failed verify, which rejects it. For a three-certificate chain
			// matching at index 1: index 0 is verified with index 1's key, index 1 with index 2's
			// key, then the match returns.
			if (m_certificateSignature != null) {
				for (int i = 0; i < chain.length; i++) {
					// each certificate up to the matching one must be signed by the next one, the last by itself
					try {
						chain[i].verify(chain[Math.min(i + 1, chain.length - 1)].getPublicKey());
					} catch (Exception exception) {
						break;
					}
					byte[] signature = chain[i].getSignature();

					if (areEqual(signature, m_certificateSignature)) {
						return;
					}
				}

				throw new CertificateException("Certificate does not match!");
			} else {
				// With no pin set, the trust decision is left entirely to the platform default.
				m_defaultTrustManager.checkServerTrusted(chain, authType);
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

	}

	public static void setCertificateSignature(byte[] signature) {
		m_certificateSignature = signature;
	}

	public static byte[] getCertificateSignature() {
		return m_certificateSignature;
	}

	static {
		try {
			TrustManagerFactory trustmanagerfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null keystore makes the factory use the platform's default trust store.
			trustmanagerfactory.init((KeyStore) null);
			m_defaultTrustManager = (X509TrustManager) trustmanagerfactory.getTrustManagers()[0];
			SSLContext sslcontext = SSLContext.getInstance("TLS");

			sslcontext.init(null, new TrustManager[] { new AltabexX509TrustManager() }, new SecureRandom());

			m_sslSocketFactory = sslcontext.getSocketFactory();
		} catch (Exception exception) {
			exception.printStackTrace();
			// Any setup failure leaves this null, so getSSLSocketFactory falls back to the
			// platform default factory.
			m_sslSocketFactory = null;
		}
	}

	public static SSLSocketFactory getSSLSocketFactory() {
		if (m_sslSocketFactory == null) {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		} else {
			return m_sslSocketFactory;
		}
	}
}
