package com.altabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

// relays a stream of the tunnel program line by line, each line after its type
class StreamGobbler extends Thread {
	private InputStream is;
	private String type;
	private PrintStream os;

	StreamGobbler(InputStream is, String type, PrintStream os) {
		this.is = is;
		this.type = type;
		this.os = os;
	}

	/**
	 * Runs until the stream ends; an IOException stops relaying and only prints its trace.
	 */
	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null)
				os.println(type + ">" + line);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
