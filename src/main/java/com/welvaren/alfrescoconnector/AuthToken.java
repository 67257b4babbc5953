package com.welvaren.alfrescoconnector;

/**
 * The bearer token sent when single sign-on is enabled.
 */
public class AuthToken {

	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
