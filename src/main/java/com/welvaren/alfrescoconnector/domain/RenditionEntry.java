/*
 * Wrapper holding one Rendition under an entry property.
 */
package com.welvaren.alfrescoconnector.domain;

public class RenditionEntry {

	private Rendition entry;

	public Rendition getEntry() {
		return entry;
	}

	public void setEntry(Rendition entry) {
		this.entry = entry;
	}
}
