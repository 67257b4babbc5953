/*
 * Holds the settings for one repository connection, such as base URLs, tenant, repository id,
 * credentials and the SSO flag, which AlfrescoServicesImpl reads to open CMIS sessions and send
 * authenticated HTTP requests. It is filled either through the long constructor and setters, which
 * add a trailing slash to both base URLs, or through the one-argument constructor and chained
 * with* calls ending in build(), which store URLs as given.
 */
package com.welvaren.alfrescoconnector.service;

import com.welvaren.alfrescoconnector.UserCredentials;

public class AlfrescoContext {


    private String repositoryBaseUrl;

    private String tenantId;

    private String shareBaseUrl;

    private String repositoryId;

    private String version;

    private String serviceId;

    private UserCredentials userCredentials;

    private boolean ssoEnabled;

    private String sitesFolderPath;

    private String username;

    /**
     * Both URLs pass through the setters, so they must be non-null and end up slash-terminated.
     * Credentials are not set here, so getUserCredentials stays null and isSsoEnabled false until
     * withCredentials or enableSSO is called.
     */
    public AlfrescoContext(String repositoryId, String repositoryBaseUrl, String tenantId, String shareBaseUrl,  String version, String secret,
                           String username, String sitesFolderPath) {
        setRepositoryBaseUrl(repositoryBaseUrl);
        setShareBaseUrl(shareBaseUrl);
        this.tenantId = tenantId;
        this.repositoryId = repositoryId;
        this.version = version;
        this.username = username;
        this.sitesFolderPath = sitesFolderPath;
    }

    public String getRepositoryBaseUrl() {
        return repositoryBaseUrl;
    }

    public void setRepositoryBaseUrl(String repositoryBaseUrl) {
        this.repositoryBaseUrl = getValidUrl(repositoryBaseUrl);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getShareBaseUrl() {
        return shareBaseUrl;
    }

    public void setShareBaseUrl(String shareBaseUrl) {
        this.shareBaseUrl = getValidUrl(shareBaseUrl);
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getSitesFolderPath() {
        return sitesFolderPath;
    }

    public void setSitesFolderPath(String sitesFolderPath) {
        this.sitesFolderPath = sitesFolderPath;
    }

    private String getValidUrl(String url) {
        if (!url.endsWith("/")) {
            return url + "/";
        }
        return url;
    }

    /**
     * Entry point of the chained style; every other field stays null, and ssoEnabled false, until
     * a with* call sets it.
     */
    public AlfrescoContext(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * Returns this same instance, not a copy, so later setter calls still change the object
     * already handed out.
     */
    public AlfrescoContext build() {
        return this;
    }

    /**
     * Stores the URL unchanged, without the trailing slash the setter adds; getCMisUrl adds one
     * when it is missing.
     */
    public AlfrescoContext withRepositoryBaseUrl(String repositoryBaseUrl) {
        this.repositoryBaseUrl = repositoryBaseUrl;
        return this;
    }

    public AlfrescoContext withShareBaseUrl(String shareBaseUrl) {
        this.shareBaseUrl = shareBaseUrl;
        return this;
    }
    public AlfrescoContext withVersion(String version) {
        this.version = version;
        return this;
    }

    public AlfrescoContext withServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public AlfrescoContext withCredentials(UserCredentials userCredentials) {
        this.userCredentials = userCredentials;
        return this;
    }

    /**
     * With SSO on, AlfrescoServicesImpl sends getUserCredentials().getAuthToken() as a bearer
     * token, so credentials holding a token must also be supplied.
     */
    public AlfrescoContext enableSSO() {
        this.ssoEnabled = true;
        return this;
    }

    public AlfrescoContext withSitesFolderPath(String sitesFolderPath) {
        this.sitesFolderPath = sitesFolderPath;
        return this;
    }

    public boolean isSsoEnabled() {
        return ssoEnabled;
    }

    public void setSsoEnabled(boolean ssoEnabled) {
        this.ssoEnabled = ssoEnabled;
    }

    public UserCredentials getUserCredentials() {
        return userCredentials;
    }
}
