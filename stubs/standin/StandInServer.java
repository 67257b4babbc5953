/*
 * Stand-in for the content repository server, for the tests and the example only; not part of the
 * library. It listens on 127.0.0.1 under /alfresco, serves CMIS 1.0 AtomPub from StandInRepository
 * and the public REST calls from StandInRestServlet, and lets through only requests with the
 * configured user and password (HTTP Basic) or token (Bearer).
 *
 * Settings (system properties): standin.port (8080), standin.user (admin), standin.password (admin),
 * standin.token (stand-in-token), standin.sites, sites as id|title|description|visibility
 * separated by commas, each created as the folder /Sites/<id>/documentLibrary, and
 * standin.keystore with standin.keystorePassword, a key store that makes it serve HTTPS instead.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.apache.chemistry.opencmis.server.shared.AttributeCallContextHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class StandInServer {

    public final String user = System.getProperty("standin.user", "admin");
    public final String password = System.getProperty("standin.password", "admin");
    public final String token = System.getProperty("standin.token", "stand-in-token");
    final List<String[]> sites = new ArrayList<>();
    final StandInRepository repository = new StandInRepository();
    private final Server server;
    private final String scheme;

    public StandInServer(int port) {
        server = new Server();
        String keystore = System.getProperty("standin.keystore");
        scheme = keystore == null ? "http" : "https";
        ServerConnector connector = new ServerConnector(server);
        if (keystore != null) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keystore);
            ssl.setKeyStorePassword(System.getProperty("standin.keystorePassword"));
            connector = new ServerConnector(server, ssl);
        }
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/alfresco");
        context.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, repository);
        ServletHolder cmis = new ServletHolder(new CmisAtomPubServlet());
        cmis.setInitParameter("cmisVersion", "1.0");
        cmis.setInitParameter("callContextHandler", AttributeCallContextHandler.class.getName());
        // Only the CMIS 1.0 AtomPub binding is served here, while the real server also offers CMIS
        // 1.1 AtomPub and Browser bindings at sibling paths.
        context.addServlet(cmis, "/api/-default-/public/cmis/versions/1.0/atom/*");
        context.addServlet(new ServletHolder(new StandInRestServlet(this)), "/api/-default-/public/alfresco/versions/1/*");

        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HandlerWrapper credentials = new HandlerWrapper() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                String authorization = request.getHeader("Authorization");
                // Only the single configured user and password, or the one fixed token, get
                // through, and every request then runs as that user; the real server checks each
                // user's own credentials.
                if (basic.equals(authorization) || ("Bearer " + token).equals(authorization)) {
                    request.setAttribute(AttributeCallContextHandler.USERNAME_ATTRIBUTE, user);
                    super.handle(target, baseRequest, request, response);
                } else {
                    baseRequest.setHandled(true);
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    response.setContentType("application/json");
                    response.getWriter().write("{\"error\": \"unauthorized\", \"error_description\": \"Authentication failed\"}");
                }
            }
        };
        credentials.setHandler(context);
        server.setHandler(credentials);

        CmisService service = repository.serviceFor(user);
        String sitesFolderId = createFolder(service, service.getRepositoryInfo(StandInRepository.REPOSITORY_ID, null).getRootFolderId(), "Sites");
        for (String site : System.getProperty("standin.sites",
                "marketing|Marketing|Campaign material|PUBLIC,hr|Human Resources|Staff records|PRIVATE").split(",")) {
            String[] fields = site.split("\\|");
            sites.add(fields);
            createFolder(service, createFolder(service, sitesFolderId, fields[0]), "documentLibrary");
        }
    }

    private static String createFolder(CmisService service, String parentId, String name) {
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, "cmis:folder"));
        properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, name));
        return service.createFolder(StandInRepository.REPOSITORY_ID, properties, parentId, null, null, null, null);
    }

    /**
     * Starts the server and returns its base URL, for example "http://127.0.0.1:8080/alfresco/".
     */
    public String start() throws Exception {
        server.start();
        return scheme + "://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/alfresco/";
    }

    /**
     * The number of client connections open to the server now.
     */
    public int openConnections() {
        return server.getConnectors()[0].getConnectedEndPoints().size();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer(Integer.getInteger("standin.port", 8080));
        System.out.println("Stand-in repository server at " + standIn.start());
        standIn.server.join();
    }
}
