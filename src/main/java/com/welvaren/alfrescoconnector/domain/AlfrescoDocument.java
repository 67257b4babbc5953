/*
 * Carries everything an upload needs: name, bytes and their length, MIME type, and optionally a
 * type, aspects and extra properties. updateOrCreateDocuments reads these fields and writes
 * contentId back into the same object. getProperties turns the title, type and aspects into the
 * CMIS name and type id.
 */
package com.welvaren.alfrescoconnector.domain;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * A document to upload. The title doubles as the file name; contentId is set once it is stored.
 */
public class AlfrescoDocument {

	private String title;

	/**
	 * Must equal the number of bytes in contentStream; the tests set it from the same encoded
	 * array.
	 */
	private long contentStreamSize;

	private String mimeType;

	private InputStream contentStream;

	/**
	 * Each name without "P:" gets that prefix and empty names are skipped when the type id is
	 * built, e.g. {"titled"} adds ",P:titled".
	 */
	private Set<String> aspects;

	/**
	 * Keys are property ids such as "my:reference", stored as document metadata on upload.
	 */
	private Map<String, Object> extraProperties;

	/**
	 * Null gives cmis:document; "invoice" gets the "D:" prefix and "D:invoice" is kept as it is.
	 */
	private String type;

	/**
	 * Null until uploaded, then objectId@site@repositoryId; tests keep the part before the first
	 * "@".
	 */
	private String contentId;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getContentStreamSize() {
		return contentStreamSize;
	}

	public void setContentStreamSize(long contentStreamSize) {
		this.contentStreamSize = contentStreamSize;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public InputStream getContentStream() {
		return contentStream;
	}

	public void setContentStream(InputStream contentStream) {
		this.contentStream = contentStream;
	}

	public Set<String> getAspects() {
		return aspects;
	}

	public void setAspects(Set<String> aspects) {
		this.aspects = aspects;
	}

	public Map<String, Object> getExtraProperties() {
		return extraProperties;
	}

	public void setExtraProperties(Map<String, Object> extraProperties) {
		this.extraProperties = extraProperties;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
}
