/*
 * Stand-in for the content repository server's public REST API, for the tests and the example only;
 * not part of the library. Answers the calls the library makes, from the stand-in's repository:
 * people/-me-/sites, nodes/{id}/renditions and nodes/{id}/renditions/doclib/content. The doclib
 * thumbnail is the one the OpenCMIS InMemory server renders for the document.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.server.CmisService;

import com.fasterxml.jackson.databind.ObjectMapper;

public class StandInRestServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final transient StandInServer server;

    public StandInRestServlet(StandInServer server) {
        this.server = server;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = request.getPathInfo().split("/");
        CmisService service = server.repository.serviceFor(server.user);
        List<Map<String, Object>> entries = new ArrayList<>();
        try {
            // Returns each configured site whose folder still exists, without any membership
            // check, and puts the site fields straight into the entry rather than under site with
            // a role, as the real API does.
            if (request.getPathInfo().equals("/people/-me-/sites")) {
                for (String[] site : server.sites) {
                    try {
                        service.getObjectByPath(StandInRepository.REPOSITORY_ID, "/Sites/" + site[0], null, false,
                                IncludeRelationships.NONE, null, false, false, null);
                        entries.add(Map.of("entry", Map.of("id", site[0], "title", site[1], "description", site[2], "visibility", site[3])));
                    } catch (CmisObjectNotFoundException e) {
                        // the site's folder is gone: not one of my sites
                    }
                }
            } else if (path.length > 3 && path[1].equals("nodes") && path[3].equals("renditions")) {
                List<RenditionData> thumbnails = service.getRenditions(StandInRepository.REPOSITORY_ID, path[2], "*", null, null, null);
                boolean rendered = thumbnails != null && !thumbnails.isEmpty();
                if (path.length == 4) {
                    if (rendered) {
                        entries.add(Map.of("entry", Map.of("id", "doclib", "status", "CREATED")));
                    }
                } else if (rendered && path.length == 6 && path[4].equals("doclib") && path[5].equals("content")) {
                    ContentStream thumbnail = service.getContentStream(StandInRepository.REPOSITORY_ID, path[2],
                            thumbnails.get(0).getStreamId(), null, null, null);
                    response.setContentType(thumbnail.getMimeType());
                    thumbnail.getStream().transferTo(response.getOutputStream());
                    return;
                } else {
                    throw new CmisObjectNotFoundException("No such rendition");
                }
            } else {
                throw new CmisObjectNotFoundException("No such call");
            }
            response.setContentType("application/json");
            // Unlike the real API, the list has no pagination object, and skipCount or maxItems
            // are never read.
            new ObjectMapper().writeValue(response.getOutputStream(), Map.of("list", Map.of("entries", entries)));
        } catch (CmisObjectNotFoundException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        }
    }
}
