/*
 * Holds a site in the older record shape; convertLegacySiteResultList copies shortName into Site's
 * id and passes title, description and visibility across unchanged, wrapping each result in the
 * usual SiteResultList and SiteEntry layers.
 */
package com.welvaren.alfrescoconnector.domain.legacy;

/**
 * A site record in the legacy shape, named by its short name.
 */
public class Site40 {

	private String shortName;

	private String title;

	private String description;

	private String visibility;

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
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
}
