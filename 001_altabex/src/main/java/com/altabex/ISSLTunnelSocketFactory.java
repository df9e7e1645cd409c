package com.altabex;

import java.io.IOException;
import java.net.Socket;

/**
 * Creates a socket tunnelled through a proxy to a target host for a session.
 */
public interface ISSLTunnelSocketFactory
{
	public Socket createSSLTunnelSocket(String proxyHost, int proxyPort, String targetHost, int targetPort, String session, int idletime) throws IOException;
}
