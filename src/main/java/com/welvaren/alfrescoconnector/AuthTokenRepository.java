/*
 * Stores an AuthToken per user id; lookup also takes a tenant id.
 */
package com.welvaren.alfrescoconnector;

public interface AuthTokenRepository {

	void saveAuthToken(String userId, AuthToken token);
	AuthToken getTokenForUser(String userId, Long tenantId);
	
}
