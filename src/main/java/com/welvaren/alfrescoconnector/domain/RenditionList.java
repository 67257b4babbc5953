/*
 * Page of rendition results extending AbstractResultList; the annotation on getEntries makes
 * Jackson build each list element as a RenditionEntry.
 */
package com.welvaren.alfrescoconnector.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

public class RenditionList extends AbstractResultList {

	private List<RenditionEntry> entries;

	@JsonDeserialize(contentAs = RenditionEntry.class)
	public List<RenditionEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<RenditionEntry> entries) {
		this.entries = entries;
	}
}
