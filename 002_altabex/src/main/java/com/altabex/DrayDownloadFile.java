/*
 * Fetches a file over a raw socket with a hand-written HTTP/1.0 GET, and checks content against an
 * MD5 hex string. downloadFile picks plain TCP or the shared TLS factory, sends the request with a
 * session cookie, skips the response header and returns the body bytes. calcFileChecksum reads any
 * stream to its end through a digest and compares the result. stopApplication sends a one-line
 * plain-text command to a given port.
 */
package com.altabex;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

public class DrayDownloadFile {
    public static boolean debugOn = false;

    /**
     * Returns false only for a null socket. It still returns true after a connection or write
     * failure, and no reply is read.
     */
    public static boolean stopApplication(String ip, int port) {
	Socket socket;
	try {
	    SocketFactory factory = SocketFactory.getDefault();
	    socket = factory.createSocket(ip, port);
	    if (null == socket) return false;

	    socket.setTcpNoDelay(true);
	    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
	    BufferedInputStream is;
	    is = new BufferedInputStream(socket.getInputStream());

	    if (debugOn) System.out.println("Begin Stop.\n\n");

	    String request = "Stop_Application\r\n";
	    if (debugOn) System.out.println("Stop Request:\n"+request);

	    out.write(request);
	    out.flush();

	    out.close();
	    is.close();
	} catch (IOException ioe) {
	    System.out.println("[stopApplication] IO Exception!");
	    ioe.printStackTrace();
	}

	return true;
    }

    public static byte[] downloadFile(String ip, int port, boolean https, String session, String srcFile) throws IOException {
	Socket socket;
	String fileTag;
	// Body buffer. Only its first 700 KiB are filled; later bytes are read and dropped.
	byte[] data = new byte[800*1024];
	byte[] ret_data = null;
	try {
	    if (https) {
		socket = AltabexSSLSocketFactory.getSSLSocketFactory().createSocket(ip, port);
		if (null == socket) return null;

		socket.setTcpNoDelay(true);
		((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
		((SSLSocket)socket).setUseClientMode(true);
		// fileTag only labels debug output, and the default port is left out of it.
		if (443 == port) {
		    fileTag = "https://" + ip + srcFile;
		} else {
		    fileTag = "https://" + ip + ":" + port + srcFile;
		}
	    } else {
		SocketFactory factory = SocketFactory.getDefault();
		socket = factory.createSocket(ip, port);
		if (null == socket) return null;

		socket.setTcpNoDelay(true);
		if (80 == port) {
		    fileTag = "http://" + ip + srcFile;
		} else {
		    fileTag = "http://" + ip + ":" + port + srcFile;
		}
	    }

	    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
	    BufferedInputStream is;
	    is = new BufferedInputStream(socket.getInputStream());

	    if (debugOn) System.out.println("Begin receive '" + fileTag + "'.\n\n");

	    // With HTTP/1.0 and "Connection: close" the server ends the stream after the body, which
	    // is how the read loop below finds the end.
	    String request = "GET "+srcFile+" HTTP/1.0\r\nCookie: SESSION_ID_VIGOR=" + session + "\r\nHost: "
		+ip+":"+port+"\r\nConnection: close\r\n\r\n";
	    if (debugOn) System.out.println("HTTP Request:\n"+request);
	    out.write(request);
	    out.flush();

	    int i;
	    int k = 0;
	    // k counts consecutive line feeds and ignores carriage returns, so the loop ends at the
	    // blank line. Only the first line is kept, capped at 200 bytes, because headerDone turns
	    // true at the first line feed. Example: "HTTP/1.0 200 OK\r\nA: b\r\n\r\n" keeps "HTTP/1.0
	    // 200 OK".
	    int headerLength = 0;
	    boolean headerDone = false;
	    i = is.read();
	    byte[] headerBytes = new byte[200];
	    while (k < 2) {
		if (i < 0) throw new IOException("Unexpected EOF from proxy");
		if (i == '\n') {
		    headerDone = true;
		    ++k;
		} else if (i != '\r') {
		    k = 0;
		    if (!headerDone && headerLength < headerBytes.length) headerBytes[headerLength++] = (byte)i;
		}
		i = is.read();
	    }
	    String response = null;
	    try {
		// If "ASCII7" is not a known charset, the platform default is used instead. The status
		// line is only printed; its code is not examined.
		response = new String(headerBytes, 0, headerLength, "ASCII7");
		if (debugOn) System.out.println("HTTP Response:\n"+response);
	    } catch (UnsupportedEncodingException unsupportedEncoding) {
		response = new String(headerBytes, 0, headerLength);
	    }

	    // i already holds the first body byte, read at the end of the header loop, so that byte is
	    // stored first.
	    k = 0;
	    while (i != -1) {
		if (k < 700*1024) {
		    data[k++] = (byte)i;
		}
		i = is.read();
	    }
	    
	    out.close();
	    is.close();

	    // Exactly k bytes are copied, so an empty body gives an empty array. Null comes only from
	    // an IOException or a null socket.
	    ret_data = new byte[k];
	    System.arraycopy(data, 0, ret_data, 0, ret_data.length);
	    if (debugOn) System.out.println("data.length = " + data.length + ", ret_data.length = " + ret_data.length + "\n");
	} catch (IOException ioe) {
	    System.out.println("[downloadFile] IO Exception!");
	    ioe.printStackTrace();
	    return null;
	}

	    return ret_data;
    }

    public static boolean calcFileChecksum(InputStream is, String checksum) {
	try {
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    try {
		is = new DigestInputStream(is, md);

		int c = is.read();
		while (-1 != c) {
		    c = is.read();
		}
	    } finally {
		is.close();
	    }
		// get the digest bytes as a hex string
	    BigInteger bi = new BigInteger(1, md.digest());
	    String signature = bi.toString(16);
	    if (debugOn) {
		System.out.println("Signature: " + signature);
		System.out.println("Checksum : " + checksum);
	    }
	    // Accepts an exact match, or a checksum string that contains the hex. Containment also
	    // lets a shortened hex match a zero-padded expected value, e.g. "a1…" inside "0a1…".
	    if (signature.equals(checksum) || checksum.contains(signature)) return true;
	} catch (IOException ioe) {
	    System.out.println("[calcFileChecksum] IO Exception!");
	    ioe.printStackTrace();
	} catch (NoSuchAlgorithmException nsae) {
	    System.out.println("[calcFileChecksum] NoSuchAlgorithm Exception!");
	    nsae.printStackTrace();
	}

	return false;
    }
}
