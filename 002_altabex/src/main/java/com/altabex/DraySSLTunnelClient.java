/*
 * Runs as an applet or from main to keep a set of helper files in the Windows directory current
 * and then launch the executable among them. init reads parameters and checks each local file's
 * MD5. Only if a file is missing or changed does it download and verify the cabinet, then extract
 * those files. It then starts a thread on run, which launches the executable with server address,
 * session and gateway flag, pumps its output and waits for it to exit. If the download step
 * failed, run only pauses and exits. destroy sends a stop command to a fixed local port while the
 * process exists.
 */
package com.altabex;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DraySSLTunnelClient extends Applet implements Runnable{
    private static final long serialVersionUID = 1L;
    public static boolean debugOn = false;
	public Applet sslTunnelApplet;

	public static int instanceCount = 0;
	public boolean running = false;
	Thread sslTunnelThread;

	private boolean downloadSuccess = false;
	/**
	 * needUpdate, srcChecksum and srcFile are parallel by index, and index 0 is the executable
	 * that run starts. getParameters replaces these checksum values.
	 */
	private boolean[] needUpdate = new boolean[] {true, true, true, true};
	private String[] srcChecksum = new String[] {"cb0fe83c61a406c24dd859d070d91fd4", "3cb3078b4e829270a84d14fef209bba8", "37c067e260cbfc592b9fe8da85491692", "142ea2ca84f47ee4addf9dd232a3ae47"};
	private String[] srcFile = new String[] {"DraySSLTunnel.exe", "VPPP.sys", "VPPP.inf", "VPPPx64.zip"};
	private String srcCab = "/download/V2850/DrayTunnel.CAB";
	private String srcCabChecksum = "0a7171a196f084467518aa4b2b5e9047";
	private boolean useHttps = true;
	private String winDir = "C:\\WINDOWS\\";

	private Process proc = null;

	private boolean inAnApplet = true;
	private String mainArgs[];

	private int useDefaultGW = 0;
	private String serverIP = "";
	private int serverPort = 443;
	private String cabServerIP = "www.cabserver.example";
	private int cabServerPort = 443;
	private String serverSession = "1234";
	private String localIP = "127.0.0.1";
	private int localPort = 32069;

	/**
	 * In applet mode this reads the applet parameter. From main, args are name/value pairs whose
	 * names match ignoring case, and a trailing name with no value throws, which is caught and
	 * treated as absent. Absent gives null; required only controls the message.
	 */
	private String readParameter(String name, boolean required) {
		if (inAnApplet) {
			String val = getParameter(name);
			if (null == val && required)
				System.out.println(name + " parameter not specified");
			return val;
		} else {
			for (int i=0; i<mainArgs.length; i+=2) {
				if (mainArgs[i].equalsIgnoreCase(name)) {
					try {
						return mainArgs[i+1];
					} catch (Exception e) {
						if (required) System.out.println(name + " parameter not specified");
						return null;
					}
				}
			}
			if (required)
				System.out.println(name + " parameter not specified");
		}
		return null;
	}

	/**
	 * Absent or non-numeric values fall back to defaultval, e.g. useHttps given as "abc" yields 1.
	 */
	private int readIntParameter(String name, int defaultval) {
		int ret = defaultval;
		String sVal = readParameter(name, false);
		if (null != sVal) {
			try {
				ret = Integer.parseInt(sVal);
			} catch (NumberFormatException nfe) {
			}
		}
		return ret;
	}
	
	/**
	 * Each readParameter result overwrites the field default, with null when the parameter is
	 * absent.
	 */
	private void getParameters() {
		serverIP = readParameter("serverIP", true);
		serverPort = readIntParameter("serverPort", 443);
		cabServerIP = readParameter("cabServerIP", true);
		cabServerPort = readIntParameter("cabServerPort", 443);
		serverSession = readParameter("serverSession", true);
		useDefaultGW = readIntParameter("useDefaultGW", 0);
		useHttps = readIntParameter("useHttps", 1) != 0;
		debugOn = readIntParameter("debugOn", 0) != 0;
		srcCab = readParameter("srcCab", true);
		srcCabChecksum = readParameter("cabChecksum", true);
		srcChecksum[0] = readParameter("exeChecksum", true);
		srcChecksum[1] = readParameter("sysChecksum", true);
		srcChecksum[2] = readParameter("txtChecksum", true);
		srcChecksum[3] = readParameter("zipChecksum", true);

		// Copied so the download helper logs at the same level.
		DrayDownloadFile.debugOn = debugOn;
	}

	public void init() {
		resize(200,100);
		setBackground(Color.white);

		getParameters();

		instanceCount = 1;
		running = false;
		downloadSuccess = false;
		winDir = System.getenv("windir") + "\\";
		try {
			// a file needs updating when it is missing or its checksum differs
			boolean needDownload = false;
			for (int i=0; i<needUpdate.length; ++i) {
				File file = new File(winDir+srcFile[i]);
				if (file.exists()) {
					// needUpdate starts all true, and a missing file leaves its entry untouched,
					// so missing files are always extracted.
					needUpdate[i] = !DrayDownloadFile.calcFileChecksum(new FileInputStream(file), srcChecksum[i]);
					if (needUpdate[i]) needDownload = true;
				} else {
					needDownload = true;
				}
			}
			
			if (needDownload) {
				byte[] data = DrayDownloadFile.downloadFile(cabServerIP, cabServerPort, useHttps, serverSession, srcCab); 
				// On a failed download or checksum mismatch the thread still starts.
				// downloadSuccess stays false, so run only pauses and exits.
				if (null == data) {
					System.out.println("RECEIVE '" + srcCab + "' ERROR.");
					sslTunnelApplet = this;
					sslTunnelThread = new Thread(this);
					sslTunnelThread.start();
		
					return;
				}
				boolean ret = DrayDownloadFile.calcFileChecksum(new ByteArrayInputStream(data), srcCabChecksum);

				if (debugOn) System.out.println("[" + ret + "] " + srcCab + " Finish.\ndata.length = " + data.length );

				if (ret) {
					CabDecResources cabres = new CabDecResources(new ByteArrayInputStream(data));
					// An extract failure becomes an IOException, caught below, which again leaves
					// downloadSuccess false.
					if (!cabres.extract(needUpdate, srcFile, winDir)) throw new IOException(srcCab + " extract error.");
				} else {
					System.out.println("[main] " + srcCab + " file checksum error.");
					sslTunnelApplet = this;
					sslTunnelThread = new Thread(this);
					sslTunnelThread.start();

					return;
				}
			}
			// Reached when nothing needed downloading or when extraction succeeded.
			downloadSuccess = true;
		} catch (IOException ioe) {
			System.out.println("[main] download file error.");
			ioe.printStackTrace();
		} 

		// Create the thread and initialise
		sslTunnelApplet = this;
		sslTunnelThread = new Thread(this);
		sslTunnelThread.start();
	}

    public void paint(Graphics g) {
	g.setColor(Color.red);
	g.drawString("String",50,50);
    }

	public void run() {

		if(debugOn) System.out.println("run....");

		try {
			if (!downloadSuccess) {
				Thread.sleep(3000);
				System.out.println("exit.");
				instanceCount = 0;
				running = false;
				return ;
			}
		} catch (InterruptedException e) {
			System.out.println("[run] sleep operation error.");
			e.printStackTrace();
		}

		try {
			String cmdLine = winDir + srcFile[0] + " " + serverIP + ":" + serverPort + " " + serverSession + " " + useDefaultGW;
			if (debugOn) System.out.println(cmdLine);
			System.out.println("Start DraySSLTunnel ...");
			proc = Runtime.getRuntime().exec(cmdLine);
			
			if(null == proc) {
				instanceCount = 0;
				running = false;
				return ;
			}

			// Both child streams are handed to threads that start before waitFor, so their output
			// can be consumed while this thread blocks.
			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR", System.out);
			StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT", System.out);

			//kick 'em off
			errorGobbler.start();
			outputGobbler.start();

			running = true;

			proc.waitFor();

			// Clearing proc tells destroy that the child has ended, so no stop command is sent.
			proc = null;

			System.out.println("Exit DraySSLTunnel.");
			running = false;
			instanceCount = 0;
		} catch (Exception e) {
			instanceCount = 0;
			running = false;
			e.printStackTrace();
			System.out.println("Error exec AnyQ");
		}
	}

    /**
     * Acts only while a child process exists, sending the stop command over plain TCP to
     * localIP:localPort.
     */
    public void destroy() {
	if(debugOn) System.out.println("Destroying applet");
	if (proc != null) {
	    if (debugOn) System.out.println("destroy");
	    DrayDownloadFile.stopApplication(localIP, localPort);
	    instanceCount--;
	}
    }
    
    /**
     * Mimics the applet lifecycle. It switches readParameter to the argument list, registers a
     * shutdown hook that calls destroy, then runs init. init returns after starting a non-daemon
     * thread, which keeps the JVM alive until run finishes.
     */
    public static void main(String args[]) {
	final DraySSLTunnelClient client = new DraySSLTunnelClient();
	client.inAnApplet = false;
	client.mainArgs = args;
	// as an applet host does, destroy the client when the program is ended
	Runtime.getRuntime().addShutdownHook(new Thread() {
		public void run() {
		    client.destroy();
		}
	});
	client.init();
    }
}
