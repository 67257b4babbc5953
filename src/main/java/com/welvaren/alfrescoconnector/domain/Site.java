/*
 * Binds one site as found under SiteEntry.getEntry(); getAllSites fills id, title and visibility,
 * for example "hr", "Human Resources" and "PRIVATE", and convertLegacySiteResultList builds it
 * from a Site40.
 */
package com.welvaren.alfrescoconnector.domain;

public class Site {

	private String id;

	private String title;

	private String description;

	private String visibility;

	private Site site;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}
}
