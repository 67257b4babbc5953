package com.welvaren.alfrescoconnector.domain;

import java.io.InputStream;

/**
 * Keeps the stream exactly as passed. Nothing here reads or closes it, so whoever consumes it must
 * close it.
 */
public class AlfrescoContentStream {
	
	protected String fileName; 
	protected String mimeType; 
	protected InputStream inputStream; 
	protected long length;
	
	
	/**
	 * 
	 * @param fileName the name of the file
	 * @param mimeType the mime type of the file
	 * @param inputstream the input stream of the file
	 * @param length the length of the file
	 */
	public AlfrescoContentStream(String fileName, String mimeType, InputStream inputstream, long length) {
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.inputStream = inputstream;
		// Length is stored as given and never checked against the stream.
		this.length = length;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public long getLength() {
		return length;
	}
	
	public InputStream getInputStream() {
		return inputStream;
	}
}
