/*
 * Page of site results extending AbstractResultList; the getter's annotation makes Jackson build
 * each entries element as a SiteEntry.
 */
package com.welvaren.alfrescoconnector.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

public class SiteList extends AbstractResultList {

	private List<SiteEntry> entries;

	@JsonDeserialize(contentAs = SiteEntry.class)
	public List<SiteEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<SiteEntry> entries) {
		this.entries = entries;
	}
}
