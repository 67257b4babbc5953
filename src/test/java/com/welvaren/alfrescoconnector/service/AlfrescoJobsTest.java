/*
 * Runs each library job end to end against a local CMIS repository that StandInServer starts once
 * for the whole class on a free port; its base URL, user, password and token feed every context.
 * All tests share one services instance and one content service, and each test uploads into its
 * own folder of the marketing site, so tests do not see each other's documents. Helpers build a
 * basic-auth or bearer-token context and a small text document, and upload stores a document and
 * returns its bare object id.
 */
package com.welvaren.alfrescoconnector.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.welvaren.alfrescoconnector.AuthToken;
import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.alfrescoconnector.domain.AlfrescoContent;
import com.welvaren.alfrescoconnector.domain.AlfrescoContentStream;
import com.welvaren.alfrescoconnector.domain.AlfrescoDocument;
import com.welvaren.alfrescoconnector.domain.Rendition;
import com.welvaren.alfrescoconnector.domain.Site;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException.ExceptionType;

import standin.StandInServer;

/**
 * The library's jobs, end to end against the stand-in repository server.
 */
class AlfrescoJobsTest {

    /**
     * Started before any test and stopped after all of them; its user, password and token fields
     * are the credentials it accepts.
     */
    private static StandInServer standIn;
    private static String baseUrl;
    /**
     * Shared by every test; the SSL test turns on bypassing only on its own separate instance,
     * leaving this one with default settings.
     */
    private static AlfrescoServicesImpl services = new AlfrescoServicesImpl();
    private static AlfrescoContentService contentService = services.getSiteService();

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port; start() returns the base URL, ending in "/",
        // that all contexts use.
        standIn = new StandInServer(0);
        baseUrl = standIn.start();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    private static AlfrescoContext context(String password) {
        UserCredentials credentials = new UserCredentials();
        credentials.setUsername(standIn.user);
        credentials.setPassword(password);
        // Built with the full constructor instead of the builder; the REST path of this context
        // carries the tenant "-default-", as "api/-default-/public" in executesCallersOwnRequest
        // shows.
        return new AlfrescoContext("-default-", baseUrl, "-default-", "http://127.0.0.1/share", "1", null, standIn.user, "/Sites/")
                .withCredentials(credentials);
    }

    /**
     * Sets only a bearer token and enableSSO(), with no user name or password, so every request
     * here depends on the token being accepted.
     */
    private static AlfrescoContext ssoContext(String token) {
        AuthToken authToken = new AuthToken();
        authToken.setAccessToken(token);
        UserCredentials credentials = new UserCredentials();
        credentials.setAuthToken(authToken);
        return new AlfrescoContext("-default-").withRepositoryBaseUrl(baseUrl).withShareBaseUrl("http://127.0.0.1/share")
                .withCredentials(credentials).withSitesFolderPath("/Sites/").enableSSO().build();
    }

    /**
     * The bytes are UTF-8 so the size matches the stream exactly; type and extraProperties may be
     * null, which yields a plain cmis:document with no extra metadata.
     */
    private static AlfrescoDocument document(String title, String type, String text, Map<String, Object> extraProperties) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        AlfrescoDocument document = new AlfrescoDocument();
        document.setTitle(title);
        document.setType(type);
        document.setMimeType("text/plain");
        document.setContentStream(new ByteArrayInputStream(bytes));
        document.setContentStreamSize(bytes.length);
        document.setExtraProperties(extraProperties);
        return document;
    }

    /** Uploads into documentLibrary/folder of the marketing site and returns the new object id. */
    private static String upload(String folder, AlfrescoDocument document) {
        // Uploads as the basic-auth user into site marketing, container documentLibrary, subfolder
        // folder; an existing title there leads to a new version or a content replacement, as the
        // versions and memos tests show.
        contentService.updateOrCreateDocuments(List.of(document), context(standIn.password), "marketing", null, "documentLibrary", folder);
        // The content id reads objectId@marketing@-default-, and the part before the first "@" is
        // the id the other calls accept.
        return document.getContentId().split("@")[0];
    }

    private static String text(InputStream stream) throws Exception {
        // try (stream) closes the caller's stream after reading, so callers pass streams they have
        // no further use for.
        try (stream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void connectsWithBasicCredentialsOrBearerToken() {
        // Basic credentials and a bearer token both open a CMIS session; the third context has no
        // credentials and is refused with NO_AUTH_FOR_USER.
        assertEquals("-default-", services.createCMISSession(context(standIn.password)).getRepositoryInfo().getId());
        assertEquals("/", services.createCMISSession(ssoContext(standIn.token)).getRootFolder().getPath());
        AlfrescoConnectorException noCredentials = assertThrows(AlfrescoConnectorException.class,
                () -> services.createCMISSession(new AlfrescoContext("-default-").withRepositoryBaseUrl(baseUrl).build()));
        assertEquals(ExceptionType.NO_AUTH_FOR_USER, noCredentials.getType());
    }

    @Test
    void bypassesSslValidationForSelfSignedCertificate() throws Exception {
        Path keystore = Files.createTempDirectory("standin").resolve("standin.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.toString(),
                "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").start().waitFor();
        // StandInServer reads these properties when constructed; clearing the keystore path right
        // after keeps servers created later from picking it up.
        System.setProperty("standin.keystore", keystore.toString());
        System.setProperty("standin.keystorePassword", "secret");
        StandInServer https = new StandInServer(0);
        System.clearProperty("standin.keystore");
        AlfrescoContext context = context(standIn.password).withRepositoryBaseUrl(https.start());
        // The JVM-wide HTTPS defaults are saved so the asserts below can show that bypassing did
        // not replace them.
        SSLSocketFactory jvmSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier jvmHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            AlfrescoServicesImpl bypassing = new AlfrescoServicesImpl();
            bypassing.setBypassSSLValidation(true);
            assertEquals("-default-", bypassing.createCMISSession(context).getRepositoryInfo().getId());
            // The REST call for sites passes the self-signed certificate as the CMIS session did,
            // and returns both sites of the server.
            assertEquals(2, bypassing.getSiteService().getAllSites(context).getList().getEntries().size());
            assertSame(jvmSocketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(jvmHostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            // Stopped in finally so a failing assertion does not leave the HTTPS server running.
            https.stop();
        }
    }

    @Test
    void listsMySites() throws Exception {
        List<Site> sites = contentService.getAllSites(context(standIn.password)).getList().getEntries().stream()
                .map(entry -> entry.getEntry()).collect(Collectors.toList());
        // The order follows the server's answer, marketing before hr.
        assertEquals(List.of("marketing", "hr"), sites.stream().map(Site::getId).collect(Collectors.toList()));
        assertEquals("Human Resources", sites.get(1).getTitle());
        assertEquals("PRIVATE", sites.get(1).getVisibility());

        AlfrescoContext tenant = context(standIn.password);
        // setTenantId changes only this context; the tenant sits between "api/" and "/public" in
        // the REST URL, so "acme" gives the URL asserted below.
        tenant.setTenantId("acme");
        assertEquals(baseUrl + "api/acme/public/alfresco/versions/1/people/-me-/sites",
                contentService.getPublicApiUrl(tenant, "people/-me-/sites").toString());

        // A separate server counts only its own connections, so traffic from the other tests
        // cannot change the count.
        StandInServer other = new StandInServer(0);
        AlfrescoContext otherContext = context(standIn.password).withRepositoryBaseUrl(other.start());
        try {
            // Three calls opening one connection shows the library keeps the connection and reuses
            // it across calls.
            for (int i = 0; i < 3; i++) {
                contentService.getAllSites(otherContext);
            }
            assertEquals(1, other.openConnections());
        } finally {
            other.stop();
        }
    }

    @Test
    void browsesSiteFolderPathAndFolderId() {
        // Creates the browse folder with exactly one document, so index 0 of the listings below is
        // that document.
        upload("browse", document("plan.txt", null, "plan", null));
        AlfrescoContext context = context(standIn.password);

        // Listing the site gives its top-level containers, with documentLibrary first and marked
        // as a folder.
        List<AlfrescoContent> site = contentService.getContentInSite(context, "marketing");
        assertEquals("documentLibrary", site.get(0).getTitle());
        assertTrue(site.get(0).isFolder());

        List<AlfrescoContent> byPath = contentService.getContentInFolderByPath(context, "marketing", "documentLibrary > browse");
        assertEquals("plan.txt", byPath.get(0).getTitle());
        assertEquals("text/plain", byPath.get(0).getMimeType());

        String folderId = contentService.getContentInFolderByPath(context, "marketing", "documentLibrary").stream()
                .filter(content -> content.getTitle().equals("browse")).findFirst().get().getId();
        // The folder id is taken from its parent's listing and passed URL-encoded, the form
        // getContentInFolder is given here.
        List<AlfrescoContent> byId = contentService.getContentInFolder(context, URLEncoder.encode(folderId, StandardCharsets.UTF_8));
        // The same document has the same id whether listed by path or by folder id.
        assertEquals(byPath.get(0).getId(), byId.get(0).getId());
    }

    @Test
    void downloadsDocumentAndRefusesFolder() throws Exception {
        // "some notes" is 10 UTF-8 bytes; getLength reports it because the server sets the
        // response's content length for each content stream.
        String id = upload("download", document("notes.txt", null, "some notes", null));
        AlfrescoContext context = context(standIn.password);

        AlfrescoContentStream stream = contentService.getCmisContent(context, id);
        assertEquals("notes.txt", stream.getFileName());
        assertEquals("text/plain", stream.getMimeType());
        assertEquals(10, stream.getLength());
        assertEquals("some notes", text(stream.getInputStream()));

        // Index 0 of the site listing is documentLibrary, a folder, which getCmisContent must
        // refuse.
        String folderId = contentService.getContentInSite(context, "marketing").get(0).getId();
        AlfrescoConnectorException notDocument = assertThrows(AlfrescoConnectorException.class,
                () -> contentService.getCmisContent(context, folderId));
        // The message starts with the type name, and the id in it has "@-default-", the repository
        // id, appended.
        assertEquals("UNEXPECTED Content does not exist or is not a document: " + folderId + "@-default-", notDocument.getMessage());
    }

    @Test
    void uploadsNewDocumentWithTypeAspectAndProperties() {
        // Type "invoice" has no prefix and so becomes D:invoice; my:reference is set when the
        // document is created.
        AlfrescoDocument invoice = document("invoice-1.txt", "invoice", "total 10", Map.of("my:reference", "R-1"));
        invoice.setAspects(Set.of("P:titled"));
        String id = upload("upload", invoice);

        // The content id keeps the site and repository after the object id.
        assertEquals(id + "@marketing@-default-", invoice.getContentId());
        Map<String, Object> metadata = contentService.getContentMetadata("admin", context(standIn.password), id);
        // The server keeps the first type of "D:invoice,P:titled" as the object type, so the
        // aspect does not appear here.
        assertEquals("D:invoice", metadata.get("cmis:objectTypeId"));
        assertEquals("R-1", metadata.get("my:reference"));
    }

    @Test
    void uploadsExistingTitleAsNewMajorVersionAndReadsLatestMetadata() throws Exception {
        // The same title twice in one folder: the second upload becomes version 2.0 of the first
        // document and gets its own latest id.
        String first = upload("versions", document("contract.txt", "D:invoice", "first", Map.of("my:reference", "V-1")));
        AlfrescoDocument second = document("contract.txt", "D:invoice", "second", Map.of("my:reference", "V-2"));
        // "titled" has no prefix; getProperties adds "P:" before it is sent.
        second.setAspects(Set.of("titled"));
        String latest = upload("versions", second);
        AlfrescoContext context = context(standIn.password);

        // Reading by the first version's id answers with the latest version's id, label and
        // properties.
        Map<String, Object> metadata = contentService.getContentMetadata("admin", context, first);
        assertEquals(latest, metadata.get("cmis:objectId"));
        assertEquals("2.0", metadata.get("cmis:versionLabel"));
        assertEquals("V-2", metadata.get("my:reference"));
        assertEquals("second", text(contentService.getCmisContent(context, latest).getInputStream()));

        // Writing through the old id lands on the latest version as well.
        contentService.putContentMetadata(context, first, Map.of("my:reference", "V-3"));
        assertEquals("V-3", contentService.getContentMetadata("admin", context, latest).get("my:reference"));

        ((Document) services.createCMISSession(context).getObject(latest)).checkOut();
        // With the latest version checked out just above, uploading the same title still works,
        // and its content and metadata become the latest.
        String checkedIn = upload("versions", document("contract.txt", "D:invoice", "third", Map.of("my:reference", "V-4")));
        assertEquals("third", text(contentService.getCmisContent(context, checkedIn).getInputStream()));
        assertEquals("V-4", contentService.getContentMetadata("admin", context, first).get("my:reference"));
    }

    @Test
    void replacesContentOfNonVersionableType() throws Exception {
        // D:memo is not versionable, so the server ignores the versioning state for this type.
        String id = upload("memos", document("memo.txt", "memo", "draft", null));
        // The second memo.txt replaces content and properties in place instead of adding a
        // version.
        contentService.updateOrCreateDocuments(List.of(document("memo.txt", "memo", "final", Map.of("my:reference", "M-1"))),
                context(standIn.password), "marketing", null, "documentLibrary", "memos");
        AlfrescoContext context = context(standIn.password);

        // The folder still holds one item with the first id, so no new object was created.
        assertEquals(List.of(id), contentService.getContentInFolderByPath(context, "marketing", "documentLibrary > memos").stream()
                .map(AlfrescoContent::getId).collect(Collectors.toList()));
        assertEquals("final", text(contentService.getCmisContent(context, id).getInputStream()));
        assertEquals("M-1", contentService.getContentMetadata("admin", context, id).get("my:reference"));
    }

    @Test
    void listsAndReadsRenditions() throws Exception {
        String id = upload("renditions", document("report.txt", null, "report", null));
        AlfrescoContext context = context(standIn.password);

        // The first rendition listed for a new text document is doclib.
        Rendition rendition = contentService.getRenditionsList(context, id).getList().getEntries().get(0).getEntry();
        assertEquals("doclib", rendition.getId());
        byte[] png = contentService.getRenditionContent(context, id, rendition.getId()).readAllBytes();
        // PNG files begin with 0x89 then "PNG", so only the first four bytes are compared, not the
        // whole image.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    void executesCallersOwnRequest() throws Exception {
        // The URL is written out by hand with the default tenant; a 200 shows the request went out
        // with the context's credentials.
        HttpResponse response = contentService.executeAction(
                new HttpGet(baseUrl + "api/-default-/public/alfresco/versions/1/people/-me-/sites"), context(standIn.password));
        assertEquals(200, response.getStatusLine().getStatusCode());
    }

    @Test
    void usesBearerTokenUnderSso() {
        AlfrescoContext context = ssoContext(standIn.token);
        // Under SSO, both the REST site listing and the CMIS browsing accept the bearer token.
        assertEquals(2, contentService.getAllSites(context).getList().getEntries().size());
        assertEquals("documentLibrary", contentService.getContentInSite(context, "hr").get(0).getTitle());
    }

    @Test
    void refusedCredentialsGiveAuthFailedWithDescription() {
        // A wrong password and an unknown token both end in AUTH_FAILED with the same message.
        for (AlfrescoContext context : List.of(context("wrong"), ssoContext("unknown"))) {
            AlfrescoConnectorException refused = assertThrows(AlfrescoConnectorException.class,
                    () -> contentService.getAllSites(context));
            assertEquals(ExceptionType.AUTH_FAILED, refused.getType());
            // The message is the type name, a space, then the description.
            assertEquals("AUTH_FAILED Authentication failed", refused.getMessage());
        }
    }
}
