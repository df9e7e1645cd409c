// Replacement for Microsoft's com.ms.util.cab (SDK for Java), which no registry serves:
// the decoding is handed on to dorkbox's CabParser.
package com.ms.util.cab;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dorkbox.cabParser.CabParser;
import dorkbox.cabParser.CabStreamSaver;

public class CabDecoder {
	private final CabParser parser;

	public CabDecoder(InputStream is, final CabDecoderInterface callbacks) throws CabException, IOException {
		try {
			parser = new CabParser(is, new CabStreamSaver() {
				public OutputStream openOutputStream(dorkbox.cabParser.structure.CabFileEntry entry) {
					return callbacks.openOutputStream(new CabFileEntry(entry));
				}

				// CabParser calls this only for a stream that openOutputStream returned
				public void closeOutputStream(OutputStream out, dorkbox.cabParser.structure.CabFileEntry entry) {
					callbacks.closeOutputStream(out, new CabFileEntry(entry), true);
				}

				public boolean saveReservedAreaData(byte[] data, int dataLength) {
					return false;
				}
			});
		} catch (dorkbox.cabParser.CabException e) {
			throw new CabException(e.getMessage());
		}
	}

	public void extract() throws CabException, IOException {
		try {
			parser.extractStream();
		} catch (dorkbox.cabParser.CabException e) {
			throw new CabException(e.getMessage());
		}
	}
}
