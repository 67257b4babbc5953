/*
 * Loads or creates user credentials for an authentication type. AlfrescoServicesImpl uses
 * handlesAuthenticationType to pick which implementation serves a given type.
 */
package com.welvaren.alfrescoconnector.service;

import com.welvaren.alfrescoconnector.UserCredentials;

public interface UserCredentialService {
    UserCredentials getUserCredentials(Long userId, String authenticationType);

    UserCredentials createUserCredentials(String userName, String password, String authenticationType);

    boolean handlesAuthenticationType(String authenticationType);
}
