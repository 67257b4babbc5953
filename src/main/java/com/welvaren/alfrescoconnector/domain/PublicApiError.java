package com.welvaren.alfrescoconnector.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error body of a refused request, for example {"error": "...", "error_description": "..."}.
 */
public class PublicApiError {

	@JsonProperty("error_description")
	private String errorDescription;

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
}
