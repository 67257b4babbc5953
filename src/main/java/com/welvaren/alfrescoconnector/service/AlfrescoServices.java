/*
 * Gives callers the shared content service and the credential service that matches an
 * authentication type.
 */
package com.welvaren.alfrescoconnector.service;

public interface AlfrescoServices {

    AlfrescoContentService getSiteService();

    UserCredentialService getUserCredentialService(String authenticationType);
}
