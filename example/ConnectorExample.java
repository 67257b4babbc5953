/*
 * A caller of the library: lists the sites of a repository server, uploads a small text document
 * into a site, lists that site's library and reads the document back.
 * Arguments: the server's base URL, user, password and site id, for example
 * http://127.0.0.1:8080/alfresco/ admin admin marketing
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.alfrescoconnector.domain.AlfrescoContent;
import com.welvaren.alfrescoconnector.domain.AlfrescoContentStream;
import com.welvaren.alfrescoconnector.domain.AlfrescoDocument;
import com.welvaren.alfrescoconnector.domain.SiteEntry;
import com.welvaren.alfrescoconnector.service.AlfrescoContentService;
import com.welvaren.alfrescoconnector.service.AlfrescoContext;
import com.welvaren.alfrescoconnector.service.AlfrescoServicesImpl;

/**
 * Runs the whole job from main and reads args[0] to args[3] directly, so with fewer than four
 * arguments it stops with ArrayIndexOutOfBoundsException before contacting the server.
 */
public class ConnectorExample {

    public static void main(String[] args) throws Exception {
        UserCredentials credentials = new UserCredentials();
        credentials.setUsername(args[1]);
        credentials.setPassword(args[2]);
        // Credentials must be set before build(); AlfrescoJobsTest shows that a context built
        // without them makes createCMISSession throw with type NO_AUTH_FOR_USER.
        AlfrescoContext context = new AlfrescoContext("-default-").withRepositoryBaseUrl(args[0])
                .withCredentials(credentials).withSitesFolderPath("/Sites/").build();
        // AlfrescoJobsTest also uses one getSiteService() instance for every job: listing, upload,
        // browsing and download.
        AlfrescoContentService contentService = new AlfrescoServicesImpl().getSiteService();

        // Sites come back wrapped twice: getList().getEntries() gives SiteEntry items, and each
        // holds its Site under getEntry().
        for (SiteEntry site : contentService.getAllSites(context).getList().getEntries()) {
            System.out.println("Site " + site.getEntry().getId() + ": " + site.getEntry().getTitle());
        }

        // The upload needs the stream and its length in bytes, so the text is encoded first;
        // "Hello from the example" is 22 UTF-8 bytes, the value passed as the size below.
        byte[] text = "Hello from the example".getBytes(StandardCharsets.UTF_8);
        AlfrescoDocument document = new AlfrescoDocument();
        document.setTitle("hello.txt");
        document.setMimeType("text/plain");
        document.setContentStream(new ByteArrayInputStream(text));
        document.setContentStreamSize(text.length);
        // The last three arguments are null here, while AlfrescoJobsTest passes "documentLibrary"
        // and a folder name in the last two; the call sets the content id on the document object
        // it was given.
        contentService.updateOrCreateDocuments(List.of(document), context, args[3], null, null, null);
        // The content id has the form objectId@site@repositoryId, as AlfrescoJobsTest checks.
        System.out.println("Uploaded " + document.getTitle() + " as " + document.getContentId());

        // The folder path is relative to the site; deeper folders are joined with " > ", as in
        // "documentLibrary > browse" in AlfrescoJobsTest.
        for (AlfrescoContent content : contentService.getContentInFolderByPath(context, args[3], "documentLibrary")) {
            System.out.println("In the library: " + content.getTitle() + " " + (content.isFolder() ? "(folder)" : content.getMimeType()));
        }

        // getCmisContent takes the bare object id, so everything from the first "@" is cut off;
        // given a folder's id it throws AlfrescoConnectorException instead.
        AlfrescoContentStream stream = contentService.getCmisContent(context, document.getContentId().split("@")[0]);
        // try-with-resources closes the server stream once read; readAllBytes holds the whole
        // content in memory, which suits only small documents like this one.
        try (InputStream in = stream.getInputStream()) {
            System.out.println("Read back " + stream.getFileName() + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
