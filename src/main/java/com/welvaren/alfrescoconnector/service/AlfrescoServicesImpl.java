/*
 * Sends HTTP requests and opens CMIS AtomPub sessions against an Alfresco repository, using an
 * AlfrescoContext for URLs and credentials. Requests are authenticated either with a bearer token
 * when SSO is on, or with preemptive basic auth. They run on one pooled HttpClient per instance,
 * built lazily and rebuilt after setBypassSSLValidation. A 401 reply is turned into an AUTH_FAILED
 * exception, and readReponse maps JSON bodies to types with a mapper that ignores unknown
 * properties. setUserCredentialServices must be called before getUserCredentialService, because
 * that method iterates the list.
 */
package com.welvaren.alfrescoconnector.service;

import com.welvaren.alfrescoconnector.AlfrescoConnectorConstants;
import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.alfrescoconnector.domain.PublicApiError;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.alfresco.cmis.client.impl.AlfrescoObjectFactoryImpl;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.spi.AuthenticationProvider;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlfrescoServicesImpl implements AlfrescoServices {

    private ObjectMapper objectMapper;
    private SessionFactoryImpl sessionFactory;
    private AlfrescoContentService siteService;
    private List<UserCredentialService> userCredentialServices;

    /**
     * When true, both the HTTP pool and new CMIS sessions accept any server certificate chain and
     * any host name.
     */
    private boolean bypassSSLValidation = false;
    /**
     * Built on first use by getHttpClient and set back to null by setBypassSSLValidation, so the
     * next request builds a client with the new trust setting.
     */
    private CloseableHttpClient httpClient;
    private static final Logger logger = LoggerFactory.getLogger(AlfrescoServicesImpl.class);

    public AlfrescoServicesImpl() {
    	this(false);
    }
    
    /**
     * The flag is only passed on to AlfrescoContentService, which receives this instance so it can
     * call back into the request and session methods here.
     */
    public AlfrescoServicesImpl(boolean useLatestContentVersion) {
        this.objectMapper = new ObjectMapper();
        // Lets JSON replies carry fields that the target classes, such as PublicApiError, do not
        // declare.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.sessionFactory = SessionFactoryImpl.newInstance();
        this.siteService = new AlfrescoContentService(this, useLatestContentVersion);
    }

    public List<UserCredentialService> getUserCredentialServices() {
        return userCredentialServices;
    }

    public void setUserCredentialServices(List<UserCredentialService> userCredentialServices) {
        this.userCredentialServices = userCredentialServices;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public AlfrescoContentService getSiteService() {
        return siteService;
    }

    public void setBypassSSLValidation(boolean bypassSSLValidation) {
        this.bypassSSLValidation = bypassSSLValidation;
        this.httpClient = null;
    }

    /**
     * Either branch ends in handleHttpResponse, so callers get back any status other than 401
     * unchanged and must check it themselves. Both branches read getUserCredentials() without a
     * null check, so the context must carry credentials.
     */
    public HttpResponse executeHttpRequestWithAuth(HttpUriRequest httpRequest, AlfrescoContext context) {
        if (context.isSsoEnabled()) {
            httpRequest.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + context.getUserCredentials().getAuthToken().getAccessToken());
            return executeHttpRequest(httpRequest);
        } else {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                                               new UsernamePasswordCredentials(context.getUserCredentials().getUsername(),
                                                                               context.getUserCredentials().getPassword()));
            // The cached BasicScheme makes the client send the basic Authorization header on the
            // first request instead of waiting for a 401 challenge.
            HttpClientContext httpContext = createPreemptiveBasicAuthContext(httpRequest);
            httpContext.setCredentialsProvider(credentialsProvider);
            return executeHttpRequest(httpRequest, httpContext);
        }
    }

    /**
     * Used for the bearer path: the header is already on the request, so no per-request context is
     * needed. IOExceptions become UNEXPECTED connector exceptions.
     */
    private HttpResponse executeHttpRequest(HttpUriRequest httpRequest) {
        try {
            HttpResponse response = getHttpClient().execute(httpRequest);
            return handleHttpResponse(response);
        } catch (IOException ioe) {
            throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.UNEXPECTED, ioe);
        }
    }

    private HttpResponse executeHttpRequest(HttpUriRequest httpRequest, HttpClientContext httpContext) {
        try {
            HttpResponse response = getHttpClient().execute(httpRequest, httpContext);
            return handleHttpResponse(response);
        } catch (IOException ioe) {
            throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.UNEXPECTED, ioe);
        }
    }

    /**
     * Synchronized so concurrent first calls build only one client and connection pool.
     */
    private synchronized CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = getDefaultHttpClientBuilder().build();
        }
        return httpClient;
    }

    /**
     * Only 401 is treated as an error. Its JSON body is parsed as PublicApiError and its
     * description becomes the message, and a body that cannot be parsed still gives AUTH_FAILED,
     * with the parse failure as the cause.
     */
    private HttpResponse handleHttpResponse(HttpResponse response) {
        if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            PublicApiError error;
            try {
                error = objectMapper.readValue(response.getEntity().getContent(), PublicApiError.class);
            } catch (Exception e) {
                throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.AUTH_FAILED, e);
            }
            throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.AUTH_FAILED, error.getErrorDescription());
        }
        return response;
    }

    /**
     * The target host is taken from the request URI's host, port and scheme, so the cached scheme
     * matches only requests to that host.
     */
    private HttpClientContext createPreemptiveBasicAuthContext(HttpUriRequest httpRequest) {
        AuthCache authCache = new BasicAuthCache();

        BasicScheme basicAuth = new BasicScheme();
        HttpHost targetHost = new HttpHost(httpRequest.getURI().getHost(), httpRequest.getURI().getPort(), httpRequest.getURI().getScheme());
        authCache.put(targetHost,
                      basicAuth);

        // Add AuthCache to the execution context
        HttpClientContext httpContext = HttpClientContext.create();
        httpContext.setAuthCache(authCache);
        return httpContext;
    }

    /**
     * Both a parse failure and a missing entity are reported as UNEXPECTED. The finally block
     * drains the entity in either case, which lets the pooled connection be reused.
     */
    public <T> T readReponse(HttpResponse httpResponse, Class<T> resultType) {

        try {
            if (httpResponse.getEntity() != null) {
                try {
                    return objectMapper.readValue(httpResponse.getEntity().getContent(),
                                                  resultType);
                } catch (Exception e) {
                    logger.error("error while reading response",
                                 e);
                    throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.UNEXPECTED, e);
                }
            } else {
                logger.error("error while reading response: empty response");

                throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.UNEXPECTED);
            }
        } finally {
            if (httpResponse.getEntity() != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
    }

    /**
     * The repository id is the context's tenant id when it is non-empty; otherwise
     * AlfrescoConnectorConstants.DEFAULT_TENANT_ID is used, so a null tenant and "" behave the
     * same.
     */
    public Session createCMISSession(AlfrescoContext context) {

        String cmisUrl = getCMisUrl(context);
        // Called first so a context without credentials fails with NO_AUTH_FOR_USER before any URL
        // or session work.
        Map<String, String> sessionParameters = createSessionParameters(context);
        sessionParameters.put(SessionParameter.BINDING_TYPE,
                              BindingType.ATOMPUB.value());
        // Makes the session produce objects through the Alfresco CMIS object factory.
        sessionParameters.put(SessionParameter.OBJECT_FACTORY_CLASS,
                              AlfrescoObjectFactoryImpl.class.getName());

        sessionParameters.put(SessionParameter.ATOMPUB_URL,
                              cmisUrl);

        if (context.getTenantId() != null && !context.getTenantId().isEmpty()) {
            sessionParameters.put(SessionParameter.REPOSITORY_ID,
                                  context.getTenantId());
        } else {
            sessionParameters.put(SessionParameter.REPOSITORY_ID,
                                  AlfrescoConnectorConstants.DEFAULT_TENANT_ID);
        }

        try {

            // The bypass provider supplies the all-trusting socket factory and host name check for
            // this session alone; otherwise the factory uses its default provider.
            if (bypassSSLValidation) {
                return sessionFactory.createSession(sessionParameters, null, createSSLBypassAuthenticationProvider(), null);
            }

            return sessionFactory.createSession(sessionParameters);
        } catch (CmisBaseException cmisbe) {
            logger.error("error while opening CMS session",
                         cmisbe);
            throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.UNEXPECTED,
                                                 String.format("Error while opening CMIS session. Caused by: %s",
                                                               cmisbe.getErrorContent()),
                                                 cmisbe);
        }
    }

    private Map<String, String> createSessionParameters(AlfrescoContext context) {
        Map<String, String> parameters = new HashMap<>();
        UserCredentials userCredentials = context.getUserCredentials();

        if (userCredentials == null) {
            logger.error("error while opening CMS session: no credentials available ");
            throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.NO_AUTH_FOR_USER);
        }
        // In SSO mode basic auth is switched off and the bearer token goes in as the first extra
        // binding header, using the "header.0" key.
        if (context.isSsoEnabled()) {
            parameters.put(SessionParameter.AUTH_HTTP_BASIC,
                           "false");
            parameters.put("org.apache.chemistry.opencmis.binding.header.0",
                           "Authorization: Bearer " + userCredentials.getAuthToken().getAccessToken());
        } else {
            // Using basic auth
            parameters.put(SessionParameter.AUTH_HTTP_BASIC,
                           "true");
            parameters.put(SessionParameter.USER,
                           userCredentials.getUsername());
            parameters.put(SessionParameter.PASSWORD,
                           userCredentials.getPassword());
        }

        return parameters;
    }

    protected String getCMisUrl(AlfrescoContext context) {
        if (context.getRepositoryBaseUrl() == null) {
            logger.error("no CMIS URL available");
            throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.UNEXPECTED,
                                                 "No repository base URL given for on alfresco repository");
        } else {
            String repositoryBaseUrl = context.getRepositoryBaseUrl().endsWith("/") ? context.getRepositoryBaseUrl() : context.getRepositoryBaseUrl() + "/";
            return repositoryBaseUrl + AlfrescoConnectorConstants.ON_PREM_CMIS_LOCATION;
        }
    }

    /**
     * Builds a StandardAuthenticationProvider whose SSL socket factory accepts any certificate
     * chain and whose host name verifier accepts every name. If the SSL context cannot be created,
     * the error is logged and null is returned.
     */
    private AuthenticationProvider createSSLBypassAuthenticationProvider() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};

        HostnameVerifier acceptAllHostnames = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        // Hand the all-trusting trust manager to this session alone
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            return new StandardAuthenticationProvider() {
                public SSLSocketFactory getSSLSocketFactory() {
                    return sc.getSocketFactory();
                }

                public HostnameVerifier getHostnameVerifier() {
                    return acceptAllHostnames;
                }
            };
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the first registered service that claims the type, so list order decides among
     * services claiming the same type. When none matches, a RuntimeException naming the type is
     * thrown.
     */
    public UserCredentialService getUserCredentialService(String authenticationType) {
        for (UserCredentialService userCredentialService : userCredentialServices) {
            if (userCredentialService.handlesAuthenticationType(authenticationType)) {
                return userCredentialService;
            }
        }
        throw new RuntimeException("Unknown authentication type: " + authenticationType);
    }

    /**
     * Returns a registry only when bypassSSLValidation is set, with plain sockets for http and an
     * all-trusting SSL factory for https. It returns null otherwise, or when SSL setup fails, and
     * getConnectionManager then uses the default registry.
     */
    private Registry<ConnectionSocketFactory> getConnectionSocketFactoryRegistry() {
        //trust all certificates
        if (bypassSSLValidation) {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }}, new SecureRandom());


                SSLConnectionSocketFactory trustSelfSignedSocketFactory = new SSLConnectionSocketFactory(sslContext);
                return RegistryBuilder
                        .<ConnectionSocketFactory>create()
                        .register("http", new PlainConnectionSocketFactory())
                        .register("https", trustSelfSignedSocketFactory)
                        .build();
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                logger.error("error while configuring trustmanager", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Connection-request, connect and socket timeouts are each 10 * 1000 = 10000 ms, and content
     * compression is off. useSystemProperties makes the client also read standard JVM networking
     * properties such as proxy settings.
     */
    public HttpClientBuilder getDefaultHttpClientBuilder() {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.setConnectionManager(getConnectionManager());
        int CONNECTION_TIMEOUT_MS = 10 * 1000;
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
                .setConnectTimeout(CONNECTION_TIMEOUT_MS)
                .setSocketTimeout(CONNECTION_TIMEOUT_MS)
                .build();

        httpClientBuilder.disableContentCompression();
        httpClientBuilder.setDefaultRequestConfig(requestConfig);

        return httpClientBuilder.useSystemProperties();
    }

    /**
     * Allows up to 50 open connections per route and 100 in total, so more than two routes at full
     * load share the 100-connection cap.
     */
    public PoolingHttpClientConnectionManager getConnectionManager() {
        PoolingHttpClientConnectionManager cm = Optional.ofNullable(getConnectionSocketFactoryRegistry())
                .map(PoolingHttpClientConnectionManager::new)
                .orElse(new PoolingHttpClientConnectionManager());
        cm.setDefaultMaxPerRoute(50);
        cm.setMaxTotal(100);
        return cm;
    }
}
