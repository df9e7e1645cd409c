// Replacement for Microsoft's com.ms.util.cab (SDK for Java), which no registry serves.
package com.ms.util.cab;

public class CabFileEntry {
	private final dorkbox.cabParser.structure.CabFileEntry entry;

	CabFileEntry(dorkbox.cabParser.structure.CabFileEntry entry) {
		this.entry = entry;
	}

	public String getName() {
		return entry.getName();
	}

	public long getSize() {
		return entry.getSize();
	}
}
