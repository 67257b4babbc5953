/*
 * Shared string constants for request parameter names and values, grant types, authentication
 * modes, a CMIS property filter, external link parts and REST path templates; as interface fields
 * they are implicitly public static final.
 */
package com.welvaren.alfrescoconnector;

public interface AlfrescoConnectorConstants {
	
	// Param names and values
	String PARAM_CLIENT_ID = "client_id";
	String PARAM_SCOPE = "scope";
	String PARAM_RESPONSE_CODE = "response_type";
	
	String SCOPE_PUBLIC_API = "public_api";
	String RESPONSE_TYPE_CODE = "code";
	
	String GRANT_AUTHORIZATION_CODE = "authorization_code";
	String GRANT_REFRESH_TOKEN = "refresh_token";
	
	String DEFAULT_AUTHENTICATION = "basic";
	String SSO = "sso";
	String SHARE = "share_connector";
	
	String ERROR_TOKEN_EXPIRED = "The access token expired";
	
	/**
	 * The concatenated pieces have no spaces, so the result is one comma-separated list of CMIS
	 * property ids.
	 */
	String SIMPLE_PROPERTIES_FILTER = "cmis:objectId,cmis:name,cmis:lastModifiedBy," +
			  "cmis:lastModificationDate,cmis:baseTypeId,cmis:contentStreamLength," +
			  "cmis:versionSeriesId,cmis:contentStreamMimeType";
	
	String EXTERNAL_LINK_PAGE = "page";
	String EXTERNAL_LINK_SITE = "site";
	String EXTERNAL_LINK_DOCUMENT_DETAILS = "document-details";
	String EXTERNAL_LINK_PARAM_NODEREF = "nodeRef";
	String EXTERNAL_LINK_PARAM_NODEREF_PREFIX = "workspace://SpacesStore/";
	
	String ON_PREM_API_LOCATION = "api/-default-/public/alfresco/versions/1/";
	String ON_PREM_CMIS_LOCATION = "api/-default-/public/cmis/versions/1.0/atom";
	
	String DEFAULT_TENANT_ID = "-default-"; 
	String MY_SITES_URL = "people/-me-/sites";
	
	/**
	 * These are String.format templates. For example, node id n1 with
	 * RENDITIONS_CONTENT_PATH_FORMAT and RENDITIONS_THUMBNAIL_ID gives
	 * nodes/n1/renditions/doclib/content.
	 */
	String RENDITIONS_PATH_FORMAT = "nodes/%s/renditions";
	String RENDITIONS_CONTENT_PATH_FORMAT = "nodes/%s/renditions/%s/content";
	String RENDITIONS_THUMBNAIL_ID = "doclib";

}
