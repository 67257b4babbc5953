/*
 * Stand-in for the content repository server, for the tests and the example only; not part of the
 * library. The repository itself is the OpenCMIS InMemory server; this class gives it a small
 * content model and answers where InMemory differs from the server the library was written for.
 */
package standin;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.MutableProperties;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableDocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.inmemory.ConfigConstants;
import org.apache.chemistry.opencmis.inmemory.DummyCallContext;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;
import org.apache.chemistry.opencmis.server.support.TypeManager;
import org.apache.chemistry.opencmis.server.support.wrapper.AbstractCmisServiceWrapper;

public class StandInRepository extends InMemoryServiceFactoryImpl {

    public static final String REPOSITORY_ID = "-default-";

    /**
     * Creates the repository with its content model: cmis:document versionable, the versionable
     * document type D:invoice, the non-versionable D:memo, both with the string property
     * my:reference, and the aspect P:titled.
     */
    public StandInRepository() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(ConfigConstants.REPOSITORY_ID, REPOSITORY_ID);
        init(parameters);
        TypeManager types = getStoreManger().getTypeManager(REPOSITORY_ID);
        TypeDefinitionFactory factory = TypeDefinitionFactory.newInstance();
        TypeDefinition document = types.getTypeById("cmis:document").getTypeDefinition();
        ((MutableDocumentTypeDefinition) document).setIsVersionable(true);
        for (String id : new String[] {"D:invoice", "D:memo"}) {
            MutableDocumentTypeDefinition type = (MutableDocumentTypeDefinition) factory.createChildTypeDefinition(document, id);
            type.setIsVersionable(id.equals("D:invoice"));
            type.addPropertyDefinition(factory.createPropertyDefinition("my:reference", "Reference", null, PropertyType.STRING,
                    Cardinality.SINGLE, Updatability.READWRITE, false, false, true, true));
            types.addTypeDefinition(type, true);
        }
        types.addTypeDefinition(factory.createChildTypeDefinition(types.getTypeById("cmis:policy").getTypeDefinition(), "P:titled"), true);
    }

    /**
     * The repository's own service, acting as the given user, for the sites and the REST calls.
     */
    public CmisService serviceFor(String user) {
        return super.getService(new DummyCallContext(user));
    }

    /**
     * The service of the CMIS binding: a type id with aspects, such as "D:invoice,P:titled", stands
     * for D:invoice once each named type is known, and creates a D:invoice; a non-versionable
     * type ignores the versioning state; a name that is taken gives
     * CmisContentAlreadyExistsException; content is sent with its length.
     */
    @Override
    public CmisService getService(CallContext context) {
        return new AbstractCmisServiceWrapper(super.getService(context)) {
            @Override
            public TypeDefinition getTypeDefinition(String repositoryId, String typeId, ExtensionsData extension) {
                String[] typeIds = typeId.split(",");
                for (String known : typeIds) {
                    super.getTypeDefinition(repositoryId, known, extension);
                }
                return super.getTypeDefinition(repositoryId, typeIds[0], extension);
            }

            @Override
            public String create(String repositoryId, Properties properties, String folderId, ContentStream contentStream,
                    VersioningState versioningState, List<String> policies, ExtensionsData extension) {
                TypeDefinition type = getTypeDefinition(repositoryId,
                        properties.getProperties().get(PropertyIds.OBJECT_TYPE_ID).getFirstValue().toString(), extension);
                ((MutableProperties) properties).replaceProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, type.getId()));
                if (type instanceof DocumentTypeDefinition && !((DocumentTypeDefinition) type).isVersionable()) {
                    versioningState = VersioningState.NONE;
                }
                try {
                    return super.create(repositoryId, properties, folderId, contentStream, versioningState, policies, extension);
                } catch (CmisNameConstraintViolationException e) {
                    throw new CmisContentAlreadyExistsException(e.getMessage(), e);
                }
            }

            @Override
            public ContentStream getContentStream(String repositoryId, String objectId, String streamId, BigInteger offset,
                    BigInteger length, ExtensionsData extension) {
                ContentStream content = super.getContentStream(repositoryId, objectId, streamId, offset, length, extension);
                ((HttpServletResponse) context.get(CallContext.HTTP_SERVLET_RESPONSE)).setContentLengthLong(content.getLength());
                return content;
            }
        };
    }
}
