package com.welvaren.alfrescoconnector;

/**
 * A user's credentials: user name and password for basic authentication, or an access token
 * when single sign-on is enabled.
 */
public class UserCredentials {

	private String username;

	private String password;

	private AuthToken authToken;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public AuthToken getAuthToken() {
		return authToken;
	}

	public void setAuthToken(AuthToken authToken) {
		this.authToken = authToken;
	}
}
