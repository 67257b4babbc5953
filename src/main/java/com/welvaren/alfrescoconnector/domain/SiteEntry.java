package com.welvaren.alfrescoconnector.domain;

/**
 * Wraps each Site under an "entry" property, the per-item shape bound from JSON.
 */
public class SiteEntry {

	private Site entry;

	public Site getEntry() {
		return entry;
	}

	public void setEntry(Site entry) {
		this.entry = entry;
	}
}
