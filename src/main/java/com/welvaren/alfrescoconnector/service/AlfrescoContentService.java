/*
 * Reads and writes repository content for a caller-supplied context, over two channels. Site lists
 * and renditions use authenticated HTTP calls to a public REST API whose URL is built from the
 * context's repository base URL and tenant. Folder listings, content streams, metadata and uploads
 * use a CMIS session that each method requests from the parent services object. Listing methods
 * resolve a folder by path or id and turn each child into an AlfrescoContent. Uploads resolve one
 * base folder, then update each document found there by name or create it, writing an
 * "objectId@site@network" id back onto the document.
 */
package com.welvaren.alfrescoconnector.service;

import com.welvaren.alfrescoconnector.AlfrescoConnectorConstants;
import com.welvaren.alfrescoconnector.domain.AlfrescoContent;
import com.welvaren.alfrescoconnector.domain.AlfrescoContentStream;
import com.welvaren.alfrescoconnector.domain.AlfrescoDocument;
import com.welvaren.alfrescoconnector.domain.RenditionResultList;
import com.welvaren.alfrescoconnector.domain.Site;
import com.welvaren.alfrescoconnector.domain.SiteEntry;
import com.welvaren.alfrescoconnector.domain.SiteList;
import com.welvaren.alfrescoconnector.domain.SiteResultList;
import com.welvaren.alfrescoconnector.domain.legacy.Site40;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException.ExceptionType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import org.apache.chemistry.opencmis.commons.impl.UrlBuilder;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlfrescoContentService {
	
	private static final Logger logger = LoggerFactory.getLogger(AlfrescoContentService.class);

  private static final String UTF8_ENCODING = "UTF-8";

  protected static final String CMIS_PROPERTY_OBJECT_ID = "cmis:objectId";
  
  /**
   * Supplies every CMIS session, authenticated HTTP execution and response parsing used here; all
   * methods share this one instance.
   */
  private AlfrescoServicesImpl parent;
  
  /**
   * When true, convertToAlfrescoContent drops everything from the first ";" in listed ids, so
   * "abc;1.0" is reported as "abc".
   */
  private boolean useLatestContentVersion;
  
  /**
   * Defaults to keeping the full id, version suffix included, in listings.
   */
  public AlfrescoContentService(AlfrescoServicesImpl parent) {
    this(parent, false);
  }
  
  public AlfrescoContentService(AlfrescoServicesImpl parent, boolean useLatestContentVersion) {
    this.parent = parent;
    this.useLatestContentVersion = useLatestContentVersion;
  }
  
  /**
   * Builds the public API URL for the sites path, sends an authenticated GET through the parent
   * and parses the body into a SiteResultList. Only URI building errors are wrapped here; failures
   * inside the parent's execute or read calls pass through unchanged.
   */
  public SiteResultList getAllSites(AlfrescoContext context) {

      try {

          URIBuilder uriBuilder = getPublicApiUrl(context, AlfrescoConnectorConstants.MY_SITES_URL);

          HttpGet getSites = new HttpGet(uriBuilder.build());

          HttpResponse response = parent.executeHttpRequestWithAuth(getSites, context);

          return parent.readReponse(response, SiteResultList.class);

      } catch (URISyntaxException e) {
          throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, e);
      }
  }

  /**
   * Maps each legacy record to a Site, using the short name as the id, and wraps it in a
   * SiteEntry. An empty array yields a result with an empty entry list; a null array fails with
   * NullPointerException in the loop.
   */
  protected SiteResultList convertLegacySiteResultList(Site40[] legacySites) {
    SiteResultList siteResultList = new SiteResultList();
    SiteList siteList = new SiteList();

    List<SiteEntry> siteEntryList = new LinkedList<SiteEntry>();
    for (Site40 legacySite : legacySites) {
      Site site = new Site();
      site.setId(legacySite.getShortName());
      site.setTitle(legacySite.getTitle());
      site.setDescription(legacySite.getDescription());
      site.setVisibility(legacySite.getVisibility());
      // The legacy record carries nothing for the nested site field, so it is left null
      // explicitly.
      site.setSite(null);

      SiteEntry siteEntry = new SiteEntry();
      siteEntry.setEntry(site);
      siteEntryList.add(siteEntry);
    }

    siteList.setEntries(siteEntryList);
    siteResultList.setList(siteList);
    return siteResultList;
  }

  /**
   * The site path is plain concatenation of the sites folder path and the site id, so the sites
   * folder path has to end with its separator, for example "/Sites/" plus "hr" gives "/Sites/hr".
   * Children are listed in the order the repository returns them.
   */
  public List<AlfrescoContent> getContentInSite(AlfrescoContext context, String siteId) {
    try {
      Session cmisSession = parent.createCMISSession(context);

      // The reduced operation context limits which properties are fetched for the site folder.
      Folder siteObject = (Folder) cmisSession.getObjectByPath(context.getSitesFolderPath() + siteId, getSimpleOperationContext());

      List<AlfrescoContent> content = new ArrayList<AlfrescoContent>();
      Iterator<CmisObject> it = siteObject.getChildren(getSimpleOperationContext()).iterator();
      while (it.hasNext()) {
        CmisObject object = it.next();

        AlfrescoContent alfrescoContent = convertToAlfrescoContent(object, context);

        content.add(alfrescoContent);
      }
      return content;

    } catch (CmisBaseException cmisbe) {
      throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error while getting content in site", cmisbe);
    }
  }
  
  /**
   * Both siteId and path must be non-null, and the path must name a folder; otherwise the "does
   * not exist or is not a folder" exception is thrown. A path that is missing in the repository
   * makes getObjectByPath raise CmisObjectNotFoundException, which the catch below rewraps with
   * the "content in folder" message.
   */
  public List<AlfrescoContent> getContentInFolderByPath(AlfrescoContext context, String siteId, String path) {
    try {
      Session cmisSession = parent.createCMISSession(context);

      Folder folderObject = null;
      if(siteId != null && path != null){
        // Paths arrive with " > " between levels, for example "A > B" becomes "A/B".
        CmisObject folderObjectByPath = cmisSession.getObjectByPath(context.getSitesFolderPath() + siteId + "/" + path.replace(" > ", "/"));
        if (folderObjectByPath instanceof Folder) {
          folderObject = (Folder) folderObjectByPath;
        }
      }
      if (folderObject == null) {
        throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Folder does not exist or is not a folder: " + path);
      }

      List<AlfrescoContent> content = new ArrayList<AlfrescoContent>();
      Iterator<CmisObject> it = folderObject.getChildren(getSimpleOperationContext()).iterator();
      while (it.hasNext()) {
        CmisObject object = it.next();

        AlfrescoContent alfrescoContent = convertToAlfrescoContent(object, context);

        content.add(alfrescoContent);
      }
      return content;

    } catch (CmisBaseException cmisbe) {
      throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error while getting content in folder", cmisbe);
    }
  }

  /**
   * The folder id is URL-decoded before lookup, so an encoded id such as "abc%3B1.0" is looked up
   * as "abc;1.0".
   */
  public List<AlfrescoContent> getContentInFolder(AlfrescoContext context, String folderId) {
    try {
      Session cmisSession = parent.createCMISSession(context);

      Folder folderObject = (Folder) cmisSession.getObject(cleanObjectId(folderId), getSimpleOperationContext());

      List<AlfrescoContent> content = new ArrayList<AlfrescoContent>();
      Iterator<CmisObject> it = folderObject.getChildren(getSimpleOperationContext()).iterator();
      while (it.hasNext()) {
        CmisObject object = it.next();

        AlfrescoContent alfrescoContent = convertToAlfrescoContent(object, context);

        content.add(alfrescoContent);
      }
      return content;

    } catch (CmisBaseException cmisbe) {
      throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error while getting content in folder", cmisbe);
    }
  }

  /**
   * Rejects any object that is not a Document, such as a folder, naming the id and tenant in the
   * message. The stream is handed on unread and unclosed, so the caller owns it and must close it.
   */
  public AlfrescoContentStream getCmisContent(AlfrescoContext context, String contentId) {
    try {
      Session session = parent.createCMISSession(context);

      CmisObject contentObject = session.getObject(cleanObjectId(contentId));
      if (!(contentObject instanceof Document)) {
        throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Content does not exist or is not a document: " + contentId
            + "@" + context.getTenantId());
      }
      
      ContentStream cs = ((Document) contentObject).getContentStream();
      // The length is whatever the repository reports for the stream and is passed through
      // unchanged.
      long length = cs.getLength();
      return new AlfrescoContentStream(cs.getFileName(), cs.getMimeType(), cs.getStream(), length);
    } catch (CmisBaseException cmisbe) {
      throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error while getting content stream", cmisbe);
    }
  }
  
  /**
   * Reads properties from the latest version of the document, not necessarily the version the id
   * names, and returns them keyed by property id.
   */
  public Map<String, Object> getContentMetadata(String userId, AlfrescoContext context, String contentId) {
    try {
      Session session = parent.createCMISSession(context);

      CmisObject contentObject = session.getObject(cleanObjectId(contentId));
      if (!(contentObject instanceof Document)) {
        throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Content does not exist or is not a document: " + contentId
                        + "@" + context.getTenantId());
      }

      Map<String, Object> properties = new HashMap<String, Object>();
      Document document = (Document) contentObject;
      // Passing false asks for the latest version of any kind, minor or major, not only the latest
      // major version.
      if (!document.isLatestVersion()) {
      	document = document.getObjectOfLatestVersion(false);
      }

      List<Property<?>> contentProperties = document.getProperties();
      // A document without properties yields an empty map instead of failing.
      if (contentProperties != null && contentProperties.size() > 0) {
      	for (Property<?> property : contentProperties) {
      		properties.put(property.getId(), property.getValue());
      	}
      }
      return properties;
    } catch (CmisBaseException cmisbe) {
      throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error while getting metadata properties", cmisbe);
    }
  }
  
  /**
   * Applies the given property map to the latest version of the document, following the same
   * latest-version rule as getContentMetadata, so an id with an older version suffix still updates
   * the current one.
   */
  public void putContentMetadata(AlfrescoContext context, String contentId, Map<String, Object> metadata) {
    try {
      Session session = parent.createCMISSession(context);

      CmisObject contentObject = session.getObject(cleanObjectId(contentId));
      if (!(contentObject instanceof Document)) {
        throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Content does not exist or is not a document: " + contentId
                        + "@" + context.getTenantId());
      }

      Document document = (Document) contentObject;
      if (!document.isLatestVersion()) {
      	document = document.getObjectOfLatestVersion(false);
      }

      document.updateProperties(metadata);

    } catch (CmisBaseException cmisbe) {
      throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error while getting metadata properties", cmisbe);
    }
  }
	
  /**
   * Resolves the target folder once, then handles documents in list order. A document whose title
   * already exists in that folder is updated; otherwise it is created. A CMIS failure on any
   * document, or while resolving the folder, ends the whole loop, and documents handled before it
   * stay written. The content id on the document is set after a create or a versionable update,
   * not after an in-place update of a non-versionable document.
   */
  public void updateOrCreateDocuments(List<AlfrescoDocument> documents, 
          AlfrescoContext context, String siteId, String folderId, String path, String childFolderName) {
      try {
          Session cmisSession = parent.createCMISSession(context);

          Folder baseFolder = getBaseFolder(context, siteId, folderId, path, childFolderName, cmisSession);

          for(AlfrescoDocument document : documents) {
              // The document title serves as the stream's file name, and through it as the name
              // used for the lookup and for a new document.
              ContentStream contentStream = cmisSession.getObjectFactory().createContentStream(document.getTitle(), document.getContentStreamSize(), 
                      document.getMimeType(), document.getContentStream());

              try {

                  // For example, a base folder at "/Sites/hr/documentLibrary" and title "plan.pdf"
                  // give "/Sites/hr/documentLibrary/plan.pdf".
                  String documentPath = baseFolder.getPath() + "/" + contentStream.getFileName();
                  // A missing path raises CmisObjectNotFoundException, which sends control into
                  // the create branch below.
                  Document documentInRepo = (Document) cmisSession.getObjectByPath(documentPath);
                  // Versionable types get a check-out and check-in cycle. Other types get aspects
                  // and properties set first, then their content replaced in place.
                  if (((DocumentType) documentInRepo.getType()).isVersionable()) {
                      updateDocumentWithNewVersion(context, siteId, cmisSession, document, contentStream, documentInRepo);
                  } else {
                      updateAspects(documentInRepo, document.getAspects());
                      updateMetaPropertiesOnDocument(document, documentInRepo);
                      // The overwrite flag true replaces content already present on the document.
                      documentInRepo.setContentStream(contentStream, true);
                  }

              } catch (CmisObjectNotFoundException confe) {
                  // create new document
                  Document createdDocument = baseFolder.createDocument(getProperties(document), contentStream, VersioningState.MAJOR);
                  updateMetaPropertiesOnDocument(document, createdDocument);

                  // The new id combines the created object's id with the site and tenant, for
                  // example "n1;1.0@hr@acme".
                  String sourceId = generateAlfrescoDocumentSourceId(createdDocument, siteId, context.getTenantId());
                  document.setContentId(sourceId);
              }
          }

      } catch (CmisBaseException cmisbe) {
          logger.error("error while creating or updating document", cmisbe);
          throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Error while updating content in alfresco", cmisbe);
      }
  }

  /**
   * Only the part of the id before the first ";" goes into the renditions path, so "abc;1.0" is
   * requested as "abc"; an id without ";" is used whole.
   */
  public RenditionResultList getRenditionsList(AlfrescoContext context, String contentId) {

      try {

          String nodeId = contentId.split(";")[0];

          String path = String.format(AlfrescoConnectorConstants.RENDITIONS_PATH_FORMAT, nodeId);
          
          URIBuilder uriBuilder = getPublicApiUrl(context, path);

          HttpGet getRenditions = new HttpGet(uriBuilder.build());

          HttpResponse response = parent.executeHttpRequestWithAuth(getRenditions, context);

          return parent.readReponse(response, RenditionResultList.class);

      } catch (URISyntaxException e) {
          throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, e);
      }
  }

  /**
   * Uses the same version-stripped node id as getRenditionsList plus the rendition type. The
   * response entity's stream is returned open, so the caller must read and close it; IOException
   * from getting it is wrapped.
   */
  public InputStream getRenditionContent(AlfrescoContext context, String contentId, String type) {
    
    try {
      
      String path = String.format(AlfrescoConnectorConstants.RENDITIONS_CONTENT_PATH_FORMAT, contentId.split(";")[0], type);

      URIBuilder uriBuilder = getPublicApiUrl(context, path);

      HttpGet getRenditionContent = new HttpGet(uriBuilder.build());

      return parent.executeHttpRequestWithAuth(getRenditionContent, context).getEntity().getContent();
      
    } catch (URISyntaxException | IOException e) {
      throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, e);
    }
  }

  /**
   * Stores new content as a new version of a versionable document, along two paths. If the series
   * is already checked out, the existing working copy is checked in with the new content.
   * Otherwise the document is checked out and the fresh working copy checked in. Both paths then
   * add aspects and extra properties to the resulting version and set the content id on the
   * document. In both, checkIn gets major set to true; the quoted text is only the check-in
   * comment.
   */
  private void updateDocumentWithNewVersion(AlfrescoContext context, String siteId, Session cmisSession, AlfrescoDocument document,
                                              ContentStream contentStream, Document documentInRepo) {
      // Set only in the check-out path, so a versioning failure in the other path, or from
      // checkOut itself, has nothing to cancel.
      Document pwc = null;
      try {

          if (documentInRepo.isVersionSeriesCheckedOut()) {
              // the version series is already checked out:
              // check the new content in on its working copy
              Document checkedOut = (Document) cmisSession.getObject(documentInRepo.getVersionSeriesCheckedOutId());
              // checkIn returns the id of the new version, which is loaded so aspects and
              // properties land on it rather than on the working copy.
              Document newVersion = (Document) cmisSession.getObject(checkedOut.checkIn(true, null, contentStream, "minor version"));
              updateAspects(newVersion, document.getAspects());
              updateMetaPropertiesOnDocument(document, newVersion);
              document.setContentId(generateAlfrescoDocumentSourceId(newVersion, siteId, context.getTenantId()));
          } else {

              // not checked out document in case of versionable
              // we can check-out document and create major
              // version
              ObjectId objectId = documentInRepo.checkOut();
              try {
                  pwc = (Document) cmisSession.getObject(objectId);
                  ObjectId majorVersion = pwc.checkIn(true, null, contentStream, "major version");
                  // After check-in the working copy no longer exists, so the variable now holds
                  // the new version.
                  pwc = (Document) cmisSession.getObject(majorVersion);

                  updateAspects(pwc, document.getAspects());
                  updateMetaPropertiesOnDocument(document, pwc);

                  String sourceId = generateAlfrescoDocumentSourceId(pwc, siteId, context.getTenantId());
                  document.setContentId(sourceId);

              } catch (CmisObjectNotFoundException confe) {
                  // Raised when the working copy or the new version cannot be loaded by the id
                  // just returned.
                  throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED,
                          "Checked out document is not found. Document name: " + documentInRepo.getName(), confe);
              }
          }

      } catch (CmisVersioningException cve) {
          if (pwc != null) {
              // Only runs when pwc was set in the check-out path.
              pwc.cancelCheckOut();
          }
          throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED,
                  "Document is already checked out. Document name: " + documentInRepo.getName());
      }
  }
  
  /**
   * Picks the folder for uploads in this order: the path under the site if it resolves to a
   * folder, else the decoded folder id, else the site's first child. When a child folder name is
   * given, that folder is created under the chosen one, or reused if it already exists. A path
   * that is missing raises CmisObjectNotFoundException from getObjectByPath, so the folder id is
   * tried only when path is null or names a non-folder.
   */
  private Folder getBaseFolder(AlfrescoContext context, String siteId, String folderId, String path, String childFolderName, Session cmisSession) {
      
      String sitesFolderPath = context.getSitesFolderPath();
      Folder siteObject = (Folder) cmisSession.getObjectByPath(sitesFolderPath + siteId);
      if (siteObject == null) {
          throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Site '" + siteId + "' does not exist in network/tenant: "
                  + context.getTenantId());
      }

      Folder baseFolder = null;
      if (path != null) { 
          // The " > " separators are turned into "/", as in the listing by path.
          CmisObject baseFolderObjectByPath = cmisSession.getObjectByPath(sitesFolderPath + siteId + "/" + path.replace(" > ", "/"));
          if (baseFolderObjectByPath instanceof Folder) {
              baseFolder = (Folder) baseFolderObjectByPath;
          }
      }

      if (baseFolder == null && folderId != null) {
          baseFolder = (Folder) cmisSession.getObject(cleanObjectId(folderId));
      }
      if (baseFolder == null) {

          // The fallback takes the site's first child as the library folder. A site without
          // children, or whose first child is not a folder, has none.
          Iterator<CmisObject> it = siteObject.getChildren().iterator();
          // The first child is used as the site's library folder; a site without children, or
          // whose first child is not a folder, has none.
          CmisObject base = it.hasNext() ? it.next() : null;
          if (!(base instanceof Folder)) {
              throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Can't find document library folder for site '"
                      + siteId + "' in network/tenant: " + context.getTenantId());
          }
          baseFolder = (Folder) base;
      }
      
      if (childFolderName != null) {
          try {

              // createFolder returns the new folder, which becomes the base for the uploads.
              baseFolder = baseFolder.createFolder(getPropertiesForFolder(childFolderName));

          } catch (CmisContentAlreadyExistsException ccaee) {

              // On a name clash the existing object is looked up; if it is not a folder, the
              // parent folder stays the base.
              String folderPath = baseFolder.getPath() + "/" + childFolderName;
              CmisObject objectByPath = cmisSession.getObjectByPath(folderPath);
              if (objectByPath instanceof Folder) {
                  baseFolder = (Folder) objectByPath;
              }
          }
      }
      
      return baseFolder;
  }
  
  public HttpResponse executeAction(HttpRequestBase httpRequest, AlfrescoContext context) {
    // Passes the request through to the parent with authentication and returns the raw response
    // without reading or wrapping it.
    return parent.executeHttpRequestWithAuth(httpRequest, context);
  }

  // local help methods

  protected void updateAspects(Document alfrescoDocument, Set<String> desiredAspects) {

      // The cast needs the session to produce Alfresco CMIS extension documents; any other
      // Document type fails here with ClassCastException. Each desired name gets "P:" put in
      // front, so "my:aspect" is checked and added as "P:my:aspect". A null set changes nothing.
      org.alfresco.cmis.client.AlfrescoDocument alfrescoDocumentInRepo = (org.alfresco.cmis.client.AlfrescoDocument) alfrescoDocument;
      if (desiredAspects != null) {

          for (String desiredAspect : desiredAspects) {

              String fullAspectName = "P:" + desiredAspect;
              // Adding only when absent keeps existing aspects untouched and skips redundant
              // repository calls.
              if (!alfrescoDocumentInRepo.hasAspect(fullAspectName)) {
                  // set the aspect if not already set
                  alfrescoDocumentInRepo.addAspect(fullAspectName);
              }
          }
      }
  }

  /**
   * Does nothing for a null document or a null or empty extra-property map. Update failures are
   * only logged, so a bad property never stops the surrounding upload.
   */
  protected void updateMetaPropertiesOnDocument(AlfrescoDocument alfrescoDocument, Document document) {
      if (document != null && alfrescoDocument.getExtraProperties() != null && !alfrescoDocument.getExtraProperties().isEmpty()) {
          try {
              document.updateProperties(alfrescoDocument.getExtraProperties());
          } catch (Exception ex) {
              logger.error("error while updating meta data: " + ex);
          }

      }
  }

  /**
   * Scans the document's properties for the object id and returns "id@site@network", with a null
   * network written as empty, for example "n1;1.0@hr@". Returns null when no object-id property is
   * present among those loaded.
   */
  protected String generateAlfrescoDocumentSourceId(Document createdDocument, String site, String network) {

      Iterator<Property<?>> iterator = createdDocument.getProperties().iterator();
      while (iterator.hasNext()) {
          Property<?> prop = iterator.next();
          if (prop.getId().equals(CMIS_PROPERTY_OBJECT_ID)) {
              String idDocument = prop.getValueAsString();
              StringBuilder idContent = new StringBuilder();
              idContent.append(idDocument);
              idContent.append("@").append(site);
              idContent.append("@");
              idContent.append(network == null ? "" : network);

              return idContent.toString();
          }

      }
      return null;

  }
    
  /**
   * A new context on each call, fetching only the simple property set and leaving out ACLs,
   * policies, relationships, allowable actions and path segments to keep listing responses small.
   */
  protected OperationContext getSimpleOperationContext() {
    OperationContextImpl result = new OperationContextImpl();
    
    result.setFilterString(AlfrescoConnectorConstants.SIMPLE_PROPERTIES_FILTER);
    
    result.setIncludeAcls(false);
    result.setIncludePolicies(false);
    result.setIncludeRelationships(IncludeRelationships.NONE);
    result.setIncludeAllowableActions(false);
    result.setIncludePathSegments(false);
    result.setRenditionFilterString("");
    
    return result;
  }
  
	/**
	 * Minimal properties for a plain folder: the base folder type and the given name.
	 */
	protected Map<String, ?> getPropertiesForFolder(String childFolderName) {
	  
		Map<String, Object> properties = new HashMap<String, Object>();
		
		properties.put("cmis:objectTypeId", "cmis:folder");		
		properties.put("cmis:name", childFolderName);
		
		return properties;
	}
	
  /**
   * Builds the creation properties. The type id lists the document type followed by its aspects,
   * comma separated. A null or empty type becomes "cmis:document", and a type without a "cmis:" or
   * "D:" prefix gets "D:". Aspects get "P:" only when missing, and null or empty names are
   * skipped. For example, type "my:report" with aspects "my:a" and "P:my:b" gives
   * "D:my:report,P:my:a,P:my:b", with aspects in the set's iteration order.
   */
  protected Map<String, Object> getProperties(AlfrescoDocument document) {

      Map<String, Object> properties = new HashMap<String, Object>();

      StringBuilder objectTypeIdDefinition = new StringBuilder();

      String documentType;
      if (document.getType() != null && !document.getType().isEmpty()) {

          documentType = document.getType();

          if (!documentType.startsWith("cmis:") && !documentType.startsWith("D:")) {
              documentType = "D:" + documentType;
          }
      } else {
          documentType = "cmis:document";
      }
      objectTypeIdDefinition.append(documentType);

      if (document.getAspects() != null) {
          for (String aspectName : document.getAspects()) {
              if (aspectName != null && !aspectName.isEmpty()) {

                  if (!aspectName.startsWith("P:")) {
                      objectTypeIdDefinition.append(",P:").append(aspectName);
                  } else {
                      objectTypeIdDefinition.append(",").append(aspectName);
                  }
              }
          }
      }

      properties.put("cmis:objectTypeId", objectTypeIdDefinition.toString());

      // Set the file name
      properties.put("cmis:name", document.getTitle());

      return properties;
  }
  
  /**
   * Forms the public API root from the repository base URL, adding a "/" only when the base lacks
   * one, then puts the tenant into the {0} slot and appends the relative path. A null or empty
   * tenant falls back to the default tenant id. A null base URL throws, because no other source
   * for the root exists here.
   */
  protected URIBuilder getPublicApiUrl(AlfrescoContext context, String path) {
      String tenantId = context.getTenantId();
      if (tenantId == null || tenantId.isEmpty()) {
          tenantId = AlfrescoConnectorConstants.DEFAULT_TENANT_ID;
      }

      String rootPath = null;

      if (context.getRepositoryBaseUrl() == null) {

          throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "No repository base URL given for on premise context");

      } else {

          // on premise is requested
          String repositoryBaseUrl = context.getRepositoryBaseUrl();
          rootPath = repositoryBaseUrl.endsWith("/") ? repositoryBaseUrl + "api/{0}/public/alfresco/versions/1/" : repositoryBaseUrl
                  + "/api/{0}/public/alfresco/versions/1/";
      }

      try {
          
          // MessageFormat fills {0} with the tenant, so for tenant "acme" the root reads
          // ".../api/acme/public/alfresco/versions/1/" before the path is added.
          return new URIBuilder(MessageFormat.format(rootPath, tenantId) + path);
          
      } catch (URISyntaxException e) {
          throw new AlfrescoConnectorException(ExceptionType.UNEXPECTED, "Illegal root API URL: " + rootPath, e);
      }
  }
  
  /**
   * Builds a document-details link under the given base URL, with the site segments only when a
   * site is given and the node reference passed as a query parameter. Returns null when the base
   * URL is null.
   */
  public String getExternalLink(String shareBaseUrl, String site, String id) {
    
    UrlBuilder builder = null;
    if (shareBaseUrl != null) {
      builder = new UrlBuilder(shareBaseUrl.endsWith("/") ? shareBaseUrl : shareBaseUrl + "/");

    }
 
    if (builder != null) {
      builder.addPathSegment(AlfrescoConnectorConstants.EXTERNAL_LINK_PAGE);
      if (site != null) {
        builder.addPathSegment(AlfrescoConnectorConstants.EXTERNAL_LINK_SITE);
        builder.addPathSegment(site);
      }
      builder.addPathSegment(AlfrescoConnectorConstants.EXTERNAL_LINK_DOCUMENT_DETAILS);

      // The version suffix is dropped, so "abc;1.0" becomes "abc"; because the test is index > 0,
      // an id starting with ";" is kept whole.
      int index = id.indexOf(';');
      if(index > 0){
        id = id.substring(0, index);
      }

      builder.addParameter(AlfrescoConnectorConstants.EXTERNAL_LINK_PARAM_NODEREF, AlfrescoConnectorConstants.EXTERNAL_LINK_PARAM_NODEREF_PREFIX + id);
      
      return builder.toString();

    }
    return null;
  }
  
  /**
   * URL-decodes ids received from callers; null yields null. Decoding also turns "+" into a space,
   * and a malformed percent escape makes URLDecoder throw IllegalArgumentException.
   */
  protected String cleanObjectId(String objectId) {
    if (objectId != null) {
      try {
        return URLDecoder.decode(objectId, UTF8_ENCODING);
      } catch (UnsupportedEncodingException e) {
      }
    }
    return null;
  }
	
  /**
   * Copies id, name and a folder flag from a CMIS child. Anything that is not a Folder is treated
   * as a Document to read its MIME type, so folders carry no MIME type.
   */
  protected AlfrescoContent convertToAlfrescoContent(CmisObject object, AlfrescoContext context) {
    AlfrescoContent alfrescoContent = new AlfrescoContent();

    String id = object.getId();
    if (useLatestContentVersion) { // drop the version suffix from the id
      id = id.split(";")[0];
    }
    alfrescoContent.setId(id);
    alfrescoContent.setTitle(object.getName());
    alfrescoContent.setFolder(object instanceof Folder);

    if (!alfrescoContent.isFolder()) {
      alfrescoContent.setMimeType(((Document) object).getContentStreamMimeType());
    }
    return alfrescoContent;
  }
}
