package com.welvaren.alfrescoconnector.domain;

/**
 * Outer wrapper; the site list sits under a "list" property.
 */
public class SiteResultList {

	private SiteList list;

	public SiteList getList() {
		return list;
	}

	public void setList(SiteList list) {
		this.list = list;
	}

}
