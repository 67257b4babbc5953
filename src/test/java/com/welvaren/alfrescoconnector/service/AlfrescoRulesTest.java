/*
 * Checks, without any server, the rules the jobs depend on: building Share links, composing the
 * CMIS type id, dropping version suffixes from ids, exception messages, converting legacy site
 * records, and choosing a credential service by authentication type. Repository objects and
 * credential services are replaced by JDK dynamic proxies that answer from fixed values.
 */
package com.welvaren.alfrescoconnector.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.junit.jupiter.api.Test;

import com.welvaren.alfrescoconnector.domain.AlfrescoDocument;
import com.welvaren.alfrescoconnector.domain.Site;
import com.welvaren.alfrescoconnector.domain.legacy.Site40;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException.ExceptionType;

/**
 * The rules the jobs rest on that need no server.
 */
class AlfrescoRulesTest {

    /**
     * No server is started; every call made through this service works from its arguments alone.
     */
    private final AlfrescoContentService contentService = new AlfrescoServicesImpl().getSiteService();

    /** A credential service that handles the given authentication type alone. */
    private static UserCredentialService handling(String authenticationType) {
        // Every method of the proxy returns whether its first argument equals authenticationType,
        // which is how the services ask each credential service if it handles a type.
        return (UserCredentialService) Proxy.newProxyInstance(UserCredentialService.class.getClassLoader(),
                new Class<?>[] {UserCredentialService.class}, (proxy, method, args) -> authenticationType.equals(args[0]));
    }

    @Test
    void buildsShareLink() {
        assertEquals("http://share/page/site/hr/document-details?nodeRef=workspace%3A%2F%2FSpacesStore%2Fabc",
                contentService.getExternalLink("http://share", "hr", "abc;1.0"));
        // A trailing slash on the base is not doubled, and a null site leaves "site/hr/" out of
        // the path.
        assertEquals("http://share/page/document-details?nodeRef=workspace%3A%2F%2FSpacesStore%2Fabc",
                contentService.getExternalLink("http://share/", null, "abc"));
        // With no Share base URL there is no link, and the result is null.
        assertNull(contentService.getExternalLink(null, "hr", "abc"));
    }

    @Test
    void buildsTypeIdFromTypeAndAspects() {
        AlfrescoDocument document = new AlfrescoDocument();
        document.setTitle("a.txt");
        // With no type and no aspects, the map holds exactly two entries: cmis:document and the
        // name taken from the title.
        assertEquals(Map.of("cmis:objectTypeId", "cmis:document", "cmis:name", "a.txt"), contentService.getProperties(document));
        document.setType("D:invoice");
        assertEquals("D:invoice", contentService.getProperties(document).get("cmis:objectTypeId"));
        document.setType("invoice");
        // LinkedHashSet fixes the order of the join: "titled" becomes P:titled, "P:reviewed"
        // stays, and "" is skipped, giving D:invoice,P:titled,P:reviewed.
        document.setAspects(new LinkedHashSet<>(List.of("titled", "P:reviewed", "")));
        assertEquals("D:invoice,P:titled,P:reviewed", contentService.getProperties(document).get("cmis:objectTypeId"));
    }

    @Test
    void dropsVersionSuffixFromIdsOnlyWhenAskedTo() {
        Map<String, String> answers = Map.of("getId", "abc;1.0", "getName", "a.txt", "getContentStreamMimeType", "text/plain");
        // The proxy answers getId, getName and getContentStreamMimeType from the map and returns
        // null for any other method.
        Document document = (Document) Proxy.newProxyInstance(Document.class.getClassLoader(), new Class<?>[] {Document.class},
                (proxy, method, args) -> answers.get(method.getName()));
        // Only services built with true strip ";1.0"; the default keeps the id as the repository
        // gave it.
        assertEquals("abc", new AlfrescoServicesImpl(true).getSiteService().convertToAlfrescoContent(document, null).getId());
        assertEquals("abc;1.0", contentService.convertToAlfrescoContent(document, null).getId());
    }

    @Test
    void prefixesExceptionMessageWithType() {
        assertEquals("BAD_REQUEST Not found", new AlfrescoConnectorException(ExceptionType.BAD_REQUEST, "Not found").getMessage());
        // Without a message, the text still ends in a space after the type name.
        assertEquals("NO_AUTH_FOR_USER ", new AlfrescoConnectorException(ExceptionType.NO_AUTH_FOR_USER).getMessage());
    }

    @Test
    void convertsLegacySites() {
        Site40 legacy = new Site40();
        legacy.setShortName("hr");
        legacy.setTitle("Human Resources");
        legacy.setDescription("Staff records");
        legacy.setVisibility("PRIVATE");
        // shortName becomes the Site id, and the other fields keep their values.
        Site site = contentService.convertLegacySiteResultList(new Site40[] {legacy}).getList().getEntries().get(0).getEntry();
        assertEquals(List.of("hr", "Human Resources", "Staff records", "PRIVATE"),
                List.of(site.getId(), site.getTitle(), site.getDescription(), site.getVisibility()));
    }

    @Test
    void choosesCredentialServiceByAuthenticationType() {
        UserCredentialService basicService = handling("basic");
        UserCredentialService ssoService = handling("sso");
        AlfrescoServicesImpl services = new AlfrescoServicesImpl();
        // getUserCredentialService asks each registered service in turn whether it handles the
        // requested type.
        services.setUserCredentialServices(List.of(basicService, ssoService));

        // assertSame shows that the registered instance itself is returned, not a copy.
        assertSame(ssoService, services.getUserCredentialService("sso"));
        // An unmatched type throws a RuntimeException that names the type, instead of returning
        // null.
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> services.getUserCredentialService("kerberos"));
        assertEquals("Unknown authentication type: kerberos", unknown.getMessage());
    }
}
