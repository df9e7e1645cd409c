/*
 * Opens a TLS socket to a proxy through AltabexSSLSocketFactory, limits it to TLS 1.3 and 1.2 in
 * client mode, then sends an HTTP/1.0 CONNECT request for the target with SessionID and IdleTime
 * headers. The socket is returned only if the proxy's status line contains "200 connection
 * established"; otherwise an IOException is thrown.
 */
package com.altabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public final class AltabexSSLTunnelSocketFactory implements ISSLTunnelSocketFactory
{
	private static AltabexSSLTunnelSocketFactory m_factory;
	
	private static String appParams;
	
	private AltabexSSLTunnelSocketFactory()
	{
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static AltabexSSLTunnelSocketFactory getInstance()
	{
		if(m_factory == null)
		{
			m_factory = new AltabexSSLTunnelSocketFactory();
		}
		return m_factory;
	}

	public Socket createSSLTunnelSocket(String proxyHost, int proxyPort, String targetHost, int targetPort, String sessionid, int idletime) throws IOException
	{
		// Get ready for a secure connection to the proxy.  
		Socket skt = AltabexSSLSocketFactory.getSSLSocketFactory().createSocket(
				proxyHost, proxyPort);
		if(skt == null)
			return skt;
		skt.setTcpNoDelay(true);
		((SSLSocket)skt).setEnabledProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
		((SSLSocket)skt).setUseClientMode(true);
		try
		{
			doTunnelHandshake(skt, targetHost, targetPort, sessionid, idletime);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return skt;
	}
	
	private void doTunnelHandshake(Socket tunnel, String targetHost,
            int targetPort, String sessionid, int idletime) throws IOException
	{
		byte[] b;
		OutputStream out = new BufferedOutputStream(tunnel.getOutputStream());
		String msg;
		
		System.out.println("Starting tunnel handshake..");
		
		msg = "CONNECT " + targetHost + ":" + targetPort + " HTTP/1.0\r\n" ;
		
		// SessionID header
		msg += "SessionID: " + sessionid + "\r\n";
		// IdleTime header
		msg += "IdleTime: " + idletime;
		
		msg += "\r\n\r\n";
		try
		{
			// If the "ASCII7" charset name is not supported, the platform default encoding is used
			// instead.
			b = msg.getBytes("ASCII7");
		}
		catch (UnsupportedEncodingException ignored)
		{
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();
		
		b = new byte[200];
		String reply;
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false; /* Done on first newline */
		InputStream in = new BufferedInputStream(tunnel.getInputStream());
		// Carriage returns are skipped and any other byte resets the count, so only a blank line
		// ends the loop. Only bytes before the first newline, up to 200 of them, are kept. For
		// "HTTP/1.0 200 Connection established\r\n\r\n", b holds the status line and the loop ends
		// at the second newline.
		while (newlinesSeen < 2)
		{
			int i = in.read();
			if (i < 0)
			{
				throw new IOException("Unexpected EOF from proxy");
			}
			if (i == '\n')
			{
				headerDone = true;
				++newlinesSeen;
			}
			else if (i != '\r')
			{
				newlinesSeen = 0;
				if (!headerDone && replyLen < b.length)
				{
					b[replyLen++] = (byte)i;
				}
			}
		}
		
		try
		{
			reply = new String(b,0,replyLen, "ASCII7");
			System.out.println(reply);
		}
		catch (UnsupportedEncodingException ignored)
		{
			reply = new String(b,0,replyLen);
			System.out.println("Proxy returns \"" + reply + "\"");
		}
		
		// The reply is lowercased first, so the check ignores case.
		if (reply.toLowerCase().indexOf("200 connection established") == -1)
		{
			throw new IOException("Unable to tunnel through. Proxy returns \"" + reply + "\"");
		}
		
		/* tunneling Handshake was successful! */
	}
}
