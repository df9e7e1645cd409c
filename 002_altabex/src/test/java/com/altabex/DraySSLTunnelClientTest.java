/*
 * Runs DraySSLTunnelClient end to end against loopback servers that serve a CAB file: one plain
 * HTTP server, one HTTPS server whose certificate is in the trust store, and one whose certificate
 * is not. prepare fills the windir directory with a mix of outdated, current and missing files and
 * returns the client's name-value arguments. start runs the client through main or an applet's
 * init, captures System.out, and waits until instanceCount falls to zero. The extracted executable
 * is a shell script, so the test checks that it ran by looking for its stdout and stderr lines,
 * which the client relays with the prefixes OUTPUT> and ERROR>.
 */
package com.altabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DraySSLTunnelClientTest {
	// the files in src/test/resources/DrayTunnel.CAB
	private static final String[] NAMES = { "DraySSLTunnel.exe", "VPPP.sys", "VPPP.inf", "VPPPx64.zip" };
	/**
	 * The content of each CAB file, in the same order as NAMES; the executable echoes its
	 * arguments to stdout and "done" to stderr.
	 */
	private static final String[] IN_CAB = { "#!/bin/sh\necho \"$@\"\necho done >&2\n", "sys\n", "inf\n", "zip\n" };
	private static final String OUTDATED_EXE = "#!/bin/sh\necho outdated\n";
	private static byte[] cab;
	/**
	 * Set on a server thread and read by the test thread.
	 */
	private static volatile String cookie;
	private static HttpServer http;
	private static HttpsServer https;
	private static HttpsServer untrusted;

	@BeforeClass
	public static void startCabServers() throws Exception {
		cab = Files.readAllBytes(new File("src/test/resources/DrayTunnel.CAB").toPath());
		// the client trusts the certificate in cabserver.p12, not the one in untrusted.p12
		System.setProperty("javax.net.ssl.trustStore", "target/cabserver.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		HttpsServer[] servers = new HttpsServer[2];
		for (int i = 0; i < servers.length; i++) {
			File keys = new File(i == 0 ? "target/cabserver.p12" : "target/untrusted.p12");
			keys.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", keys.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=127.0.0.1")
					.inheritIO().start();
			assertEquals(0, keytool.waitFor());
			KeyStore keyStore = KeyStore.getInstance(keys, "changeit".toCharArray());
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
			keyManagers.init(keyStore, "changeit".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			// Port 0 takes a free port.
			servers[i] = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			servers[i].setHttpsConfigurator(new HttpsConfigurator(context));
		}
		https = servers[0];
		untrusted = servers[1];
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		for (HttpServer server : new HttpServer[] { http, https, untrusted }) {
			// /download/DrayTunnel.CAB: the CAB; /download/<n>: its first n bytes
			server.createContext("/download/", exchange -> {
				cookie = exchange.getRequestHeaders().getFirst("Cookie");
				String name = exchange.getRequestURI().getPath().substring("/download/".length());
				// For example, /download/20 serves the first 20 bytes, which is how the cut CABs
				// below are served.
				byte[] body = name.equals("DrayTunnel.CAB") ? cab : Arrays.copyOf(cab, Integer.parseInt(name));
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
		}
	}

	private static String md5(byte[] data) throws Exception {
		// %032x pads to 32 hex digits, because BigInteger drops leading zeros.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	private static File installed(String name) {
		// Each installed file lies under the windir environment directory, joined with a
		// backslash.
		return new File(System.getenv("windir") + "\\" + name);
	}

	private static void install(String name, String content) throws Exception {
		Files.write(installed(name).toPath(), content.getBytes());
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(installed(name).toPath()));
	}

	// windir: an outdated executable DraySSLTunnel.exe, an up-to-date VPPP.sys, no VPPP.inf, an outdated VPPPx64.zip
	private static List<String> prepare(int port, int useHttps, String cabChecksum) throws Exception {
		installed("").getParentFile().mkdirs();
		installed(NAMES[2]).delete();
		install(NAMES[0], OUTDATED_EXE);
		installed(NAMES[0]).setExecutable(true);
		install(NAMES[1], "installed sys\n");
		install(NAMES[3], "old zip\n");
		// The checksums mark the installed executable and zip as outdated, because they name the
		// CAB content, and the sys file as current, because it names the installed content. The
		// inf file is missing, so only the executable, inf and zip should be extracted.
		return new ArrayList<String>(Arrays.asList("serverIP", "127.0.0.1", "serverPort", "4444",
				"cabServerIP", "127.0.0.1", "cabServerPort", "" + port, "serverSession", "s3ss", "useDefaultGW", "1",
				"useHttps", "" + useHttps, "srcCab", "/download/DrayTunnel.CAB", "cabChecksum", cabChecksum,
				"exeChecksum", md5(IN_CAB[0].getBytes()), "sysChecksum", md5("installed sys\n".getBytes()),
				"txtChecksum", md5(IN_CAB[2].getBytes()), "zipChecksum", md5(IN_CAB[3].getBytes())));
	}

	// starts the client (with main, or as an applet when given one), waits for its end and the last text
	private static String start(List<String> args, DraySSLTunnelClient applet, String last) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush, so each println reaches the buffer the wait loop polls.
		System.setOut(new PrintStream(printed, true));
		try {
			if (applet == null)
				DraySSLTunnelClient.main(args.toArray(new String[0]));
			else
				applet.init();
			// Polls every 100 ms for up to about 10 seconds. A timeout is not reported here; the
			// caller's asserts on the output decide the test.
			for (int i = 0; i < 100 && (DraySSLTunnelClient.instanceCount != 0 || !printed.toString().contains(last)); i++)
				Thread.sleep(100);
		} finally {
			// Restores stdout even when the client throws.
			System.setOut(out);
		}
		System.out.print(printed);
		return printed.toString();
	}

	private static void assertOnlyOutdatedExtractedAndStarted(String printed) throws Exception {
		assertEquals(IN_CAB[0], read(NAMES[0]));
		assertEquals("installed sys\n", read(NAMES[1]));
		assertEquals(IN_CAB[2], read(NAMES[2]));
		assertEquals(IN_CAB[3], read(NAMES[3]));
		// The script's echo of "$@" shows it ran with the proxy address, port, session and gateway
		// flag.
		assertTrue(printed.contains("OUTPUT>127.0.0.1:4444 s3ss 1\n"));
		assertTrue(printed.contains("ERROR>done\n"));
	}

	@Test
	public void downloadsOverHttpsExtractsOutdatedFilesAndStartsTunnel() throws Exception {
		String printed = start(prepare(https.getAddress().getPort(), 1, md5(cab)), null, "Exit DraySSLTunnel.");
		// The session travels to the CAB server as a cookie.
		assertEquals("SESSION_ID_VIGOR=s3ss", cookie);
		assertOnlyOutdatedExtractedAndStarted(printed);
	}

	@Test
	public void startsAsAppletOverHttp() throws Exception {
		final List<String> params = prepare(http.getAddress().getPort(), 0, md5(cab));
		// The applet reads its parameters through getParameter, overridden here to find each name
		// in the list and return the value after it.
		DraySSLTunnelClient applet = new DraySSLTunnelClient() {
			public String getParameter(String name) {
				int i = params.indexOf(name);
				return i < 0 ? null : params.get(i + 1);
			}
		};
		assertOnlyOutdatedExtractedAndStarted(start(null, applet, "Exit DraySSLTunnel."));
	}

	private static void assertNothingExtractedOrStarted(String printed) throws Exception {
		assertFalse(printed.contains("Start DraySSLTunnel"));
		assertEquals(OUTDATED_EXE, read(NAMES[0]));
		assertFalse(installed(NAMES[2]).exists());
	}

	@Test
	public void failedOrUntrustedDownloadOrWrongCabChecksumExtractsAndStartsNothing() throws Exception {
		// subList drops serverIP and its value, so the first output reports the missing parameter.
		// The run still downloads, but the checksum is wrong.
		List<String> args = prepare(http.getAddress().getPort(), 0, "0123456789abcdef0123456789abcdef");
		String printed = start(args.subList(2, args.size()), null, "exit.");
		assertTrue(printed.startsWith("serverIP parameter not specified"));
		assertTrue(printed.contains("file checksum error"));
		assertNothingExtractedOrStarted(printed);

		// Port 1 stands for a download that fails, and the untrusted server for a rejected
		// certificate.
		for (int port : new int[] { 1, untrusted.getAddress().getPort() }) {
			printed = start(prepare(port, port == 1 ? 0 : 1, md5(cab)), null, "exit.");
			assertTrue(printed.contains("RECEIVE '/download/DrayTunnel.CAB' ERROR."));
			assertNothingExtractedOrStarted(printed);
		}
	}

	@Test
	public void brokenCabOrUnreadableFileStartsNothing() throws Exception {
		// a CAB cut in its header, one cut in its data
		for (int length : new int[] { 20, cab.length - 20 }) {
			// The checksum matches the cut body, so the download passes the check and the failure
			// comes from extracting it.
			List<String> args = prepare(http.getAddress().getPort(), 0, md5(Arrays.copyOf(cab, length)));
			args.set(args.indexOf("srcCab") + 1, "/download/" + length);
			String printed = start(args, null, "exit.");
			assertTrue(printed.contains("[main] download file error."));
			assertFalse(printed.contains("Start DraySSLTunnel"));
		}

		// an installed file that cannot be read
		List<String> args = prepare(http.getAddress().getPort(), 0, md5(cab));
		installed(NAMES[1]).delete();
		// A directory in place of the file makes reading it for its checksum fail.
		installed(NAMES[1]).mkdir();
		String printed = start(args, null, "exit.");
		// Removed so that later tests can write the file again.
		installed(NAMES[1]).delete();
		assertTrue(printed.contains("[main] download file error."));
		assertFalse(printed.contains("Start DraySSLTunnel"));
	}

	@Test
	public void endingTheClientStopsTheRunningTunnel() throws Exception {
		// all files up to date: nothing is downloaded
		List<String> args = prepare(1, 1, "");
		install(NAMES[0], "#!/bin/sh\necho running\nexec cat\n");
		install(NAMES[2], IN_CAB[2]);
		install(NAMES[3], IN_CAB[3]);
		args.set(args.indexOf("exeChecksum") + 1, md5(read(NAMES[0]).getBytes()));
		// Runs the client in a separate JVM so that destroying the process ends it the way a user
		// would.
		args.addAll(0, Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=false",
				"-cp", System.getProperty("java.class.path"), "com.altabex.DraySSLTunnelClient"));
		// Listens on port 32069 before starting the client, because the test expects the ending
		// client to send "Stop_Application" there.
		try (ServerSocket stopPort = new ServerSocket(32069, 1, InetAddress.getLoopbackAddress())) {
			Process client = new ProcessBuilder(args).redirectErrorStream(true).start();
			BufferedReader printed = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line;
			// Waits until the script reports it is running; exec cat keeps the script alive on its
			// open stdin.
			while ((line = printed.readLine()) != null && !line.equals("OUTPUT>running"))
				;
			client.destroy();
			// If nothing connects within 10 seconds, accept throws and the test fails.
			stopPort.setSoTimeout(10000);
			try (Socket stop = stopPort.accept()) {
				assertEquals("Stop_Application", new BufferedReader(new InputStreamReader(stop.getInputStream())).readLine());
			}
		}
	}

	@Test
	public void checksumIsMd5Hex() throws Exception {
		// calcFileChecksum is true only when the stream's MD5 in hex equals the given string.
		assertTrue(DrayDownloadFile.calcFileChecksum(new ByteArrayInputStream(cab), md5(cab)));
		// an MD5 whose hex starts with 0, which BigInteger drops
		assertEquals('0', md5("file 5\n".getBytes()).charAt(0));
		assertTrue(DrayDownloadFile.calcFileChecksum(new ByteArrayInputStream("file 5\n".getBytes()), md5("file 5\n".getBytes())));
		assertFalse(DrayDownloadFile.calcFileChecksum(new ByteArrayInputStream(cab), md5(IN_CAB[1].getBytes())));
	}
}
