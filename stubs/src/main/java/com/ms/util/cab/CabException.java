// Replacement for Microsoft's com.ms.util.cab (SDK for Java), which no registry serves.
package com.ms.util.cab;

public class CabException extends Exception {
	private static final long serialVersionUID = 1L;

	public CabException(String message) {
		super(message);
	}
}
