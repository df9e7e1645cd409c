/*
 * Tests the tunnel socket factory against a TLS server on loopback that plays an HTTP proxy. The
 * proxy key is made once with keytool, and before each test its certificate signature is pinned in
 * AltabexSSLSocketFactory. Each test calls answer before open, because the handshake only proceeds
 * once the answer thread has accepted the connection. The answer thread records the CONNECT header
 * in the shared request field and replies, and open then returns the socket or fails with an
 * IOException.
 */
package com.altabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AltabexSSLTunnelSocketFactoryTest
{
	/**
	 * The proxy reply that the factory accepts; the empty line after the status line ends the
	 * header.
	 */
	private static final String ESTABLISHED = "HTTP/1.0 200 Connection established\r\n\r\n";
	private static KeyStore keyStore;
	private static SSLServerSocket proxy;
	/**
	 * Written by the proxy thread before it sends any reply, so it is set by the time open has
	 * read that reply.
	 */
	private volatile String request;

	@BeforeClass
	public static void startProxy() throws Exception
	{
		File file = new File("target/proxy.p12");
		// keytool will not add an alias that already exists, so a store left from an earlier run
		// is removed first.
		file.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", file.getPath(), "-storepass", "changeit", "-alias", "proxy", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		keyStore = KeyStore.getInstance(file, "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 takes a free port, and the server listens only on loopback.
		proxy = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	// the proxy's certificate is self-signed: pinned, else not trusted
	@Before
	public void pin() throws Exception
	{
		AltabexSSLSocketFactory.setCertificateSignature(((X509Certificate)keyStore.getCertificate("proxy")).getSignature());
	}

	// the proxy takes one CONNECT and gives the reply (null: closes), then answers "ping" with "pong"
	private void answer(final String reply)
	{
		new Thread()
		{
			public void run()
			{
				try (Socket socket = proxy.accept())
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
					String header = "";
					// Reads header lines up to the empty line and joins them with "\n", so the
					// CRLF line ends are dropped, as the expected string in
					// tunnelCarriesTrafficAfterConnect shows.
					for (String line; !(line = in.readLine()).isEmpty(); )
						header += line + "\n";
					request = header;
					// With no reply, the try block closes the socket, and the client sees end of
					// stream while it waits for the status line.
					if (reply == null)
						return;
					OutputStream out = socket.getOutputStream();
					out.write(reply.getBytes("US-ASCII"));
					out.flush();
					// After the reply the connection carries raw bytes, so a "ping" written to the
					// tunnel socket reaches this reader unchanged.
					if ("ping".equals(in.readLine()))
						out.write("pong\n".getBytes("US-ASCII"));
				}
				catch (IOException e)
				{
					// the client refused the handshake
				}
			}
		}.start();
	}

	private Socket open() throws IOException
	{
		ISSLTunnelSocketFactory factory = AltabexSSLTunnelSocketFactory.getInstance();
		Socket socket = factory.createSSLTunnelSocket("127.0.0.1", proxy.getLocalPort(), "target.example", 8443, "1234", 60);
		((SSLSocket)socket).getSession().invalidate(); // not resumed: each handshake checks the certificate
		return socket;
	}

	@Test
	public void tunnelCarriesTrafficAfterConnect() throws Exception
	{
		answer(ESTABLISHED);
		try (Socket socket = open())
		{
			assertEquals("CONNECT target.example:8443 HTTP/1.0\nSessionID: 1234\nIdleTime: 60\n", request);
			socket.getOutputStream().write("ping\n".getBytes("US-ASCII"));
			assertEquals("pong", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
	}

	@Test
	public void otherRepliesAndEarlyEofAreRefused() throws Exception
	{
		// Each case pairs a proxy reply with the exact IOException message the factory must raise.
		String[][] cases = { { "HTTP/1.0 403 Forbidden\r\n\r\n", "Unable to tunnel through. Proxy returns \"HTTP/1.0 403 Forbidden\"" },
				{ null, "Unexpected EOF from proxy" } };
		for (String[] c : cases)
		{
			answer(c[0]);
			try
			{
				open();
				fail(c[1]);
			}
			catch (IOException e)
			{
				assertEquals(c[1], e.getMessage());
			}
		}
	}

	@Test
	public void proxyMustCarryPinnedSignatureOrBeTrusted() throws Exception
	{
		answer(ESTABLISHED);
		// With the real signature pinned, the self-signed proxy is accepted.
		open().close();

		// "123" is pinned but does not match the certificate; null removes the pin, which leaves
		// only default trust, and that does not include this certificate.
		String[][] cases = { { "123", "Server certificate does not match the expected signature" },
				{ null, "unable to find valid certification path to requested target" } };
		for (String[] c : cases)
		{
			AltabexSSLSocketFactory.setCertificateSignature(c[0] == null ? null : c[0].getBytes("US-ASCII"));
			answer(ESTABLISHED);
			try
			{
				open();
				fail(c[1]);
			}
			catch (SSLHandshakeException e)
			{
				// The message is checked with endsWith because the handshake exception prefixes
				// its own text.
				assertTrue(e.getMessage().endsWith(c[1]));
			}
		}
	}
}
