/*
 * Top-level wrapper whose list property holds a RenditionList page.
 */
package com.welvaren.alfrescoconnector.domain;

public class RenditionResultList {
	
	private RenditionList list;

	public RenditionList getList() {
		return list;
	}

	public void setList(RenditionList list) {
		this.list = list;
	}

}
