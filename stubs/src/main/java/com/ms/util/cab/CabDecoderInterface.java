// Replacement for Microsoft's com.ms.util.cab (SDK for Java), which no registry serves.
package com.ms.util.cab;

import java.io.OutputStream;

public interface CabDecoderInterface {
	// the stream to write the file to, or null to skip it
	OutputStream openOutputStream(CabFileEntry file);

	boolean closeOutputStream(OutputStream out, CabFileEntry file, boolean success);
}
