/*
 * Holds one item of a browse listing, which can be a folder or a document; AlfrescoJobsTest passes
 * a folder's id, URL-encoded, back to getContentInFolder to list that folder.
 */
package com.welvaren.alfrescoconnector.domain;

/**
 * A folder or document as listed by the browse calls.
 */
public class AlfrescoContent {

	/**
	 * The id can keep a version suffix such as ";1.0" unless the services were built with true.
	 */
	private String id;

	private String title;

	private boolean folder;

	private String mimeType;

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

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
