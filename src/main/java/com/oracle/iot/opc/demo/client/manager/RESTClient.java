/*
 * Wraps a Jersey JAX-RS client that uses basic authentication to send JSON requests to one server.
 * The constructor normalizes the server URL, builds the basic auth header value and a Jackson
 * mapper that drops null fields, and then creates the client. Each send method closes the previous
 * response and stores the new one in a shared field, which the getResponse methods read. A body
 * must therefore be read before the next request on the same instance.
 */
package com.oracle.iot.opc.demo.client.manager;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Base class for a REST client.
 */
public class RESTClient {
    /**
     * HTTP status code for a missing resource, for comparison with the codes the send methods
     * return.
     */
    protected static final int NOT_FOUND        = 404;
    protected String serverURL;
    protected String user;
    protected String password;
    protected Client client;
    /**
     * Holds only the latest request's response and is shared by all send and getResponse methods.
     */
    protected Response response;

    protected ObjectMapper mapper;

    public static MediaType REQUEST_TYPE = MediaType.APPLICATION_JSON_TYPE;
    protected static String AUTHORIZATION = "Authorization";
    protected String authToken;

    final static Logger logger = Logger.getLogger(RESTClient.class);

    public RESTClient() {
    }

    public RESTClient(String serverURL, String user, String password) {
        if (serverURL != null) {
            serverURL = serverURL.trim();
            if (!serverURL.isEmpty() && (serverURL.charAt(serverURL.length() - 1) == '/')) {
                serverURL = serverURL.substring(0, serverURL.length() - 1);
            }
        }
        this.serverURL = serverURL;
        this.user = user;
        this.password = password;
        // Must run after user and password are assigned, because the header value is built from
        // them.
        this.authToken = getBasicAuthentication();
        this.mapper = new ObjectMapper();
        // Null fields of posted objects are left out of the JSON body.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        this.client = createHttpClient(null);
    }

    protected String getServerURL() {
        return serverURL;
    }

    protected Client createHttpClient(Class providerClass) {
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            ctx.init(null, null, new SecureRandom());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // This changes the default socket factory for every HttpsURLConnection in the JVM, not
        // only for this client.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

        ClientConfig clientConfig = new ClientConfig();

        if (providerClass != null) {
            // add the provider class if one passed
            clientConfig.register(providerClass);
        }

        // create builder
        ClientBuilder clientBuilder = ClientBuilder.newBuilder().withConfig(clientConfig);

        try {
            clientBuilder.sslContext(ctx);

            Client client = clientBuilder.build();

            // Jersey's basic feature sends these credentials preemptively on every request made
            // through this client.
            HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(user, password);
            client.register(feature);

            return client;
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when configuring or building the client throws; the constructor then stores
        // null as the client.
        return null;
    }

    /**
     * The response is kept in a field for the getResponse methods. Each request closes and
     * replaces the previous one.
     */
    public int sendGetRequest(String url) {
        logger.debug("GET URL: " + url);
        closeResponse();
        response = client.target(url).request().get();
        logger.debug("GET Response Code: " + response.getStatus());
        return response.getStatus();
    }

    public int sendPostRequest(String url, Object content) {
        String postBody = toJsonString(content);
        if (logger.isInfoEnabled()) {
            logger.info("sendPostRequest(S, O): " + postBody);
        }
        return sendPostRequest(url, postBody);
    }
    /**
     * Sends the string unchanged, with the content type taken from REQUEST_TYPE, which is public
     * and static, so changing it affects every instance.
     */
    public int sendPostRequest(String url, String postBody) {
        logger.debug("POST to URL: " + url);
        logger.debug("POST Body: " + postBody);
        closeResponse();
        response = client.target(url).request().post(Entity.entity(postBody, REQUEST_TYPE));
        logger.debug("Response code: " + response.getStatus());
        logger.debug("Response: " + response);
        return response.getStatus();
    }

    protected int sendDeleteRequest(String url) {
        logger.debug("Delete url " + url);
        closeResponse();
        response = client.target(url).request().delete();
        return response.getStatus();
    }

    /**
     * Releases the connection of the previous request's response, read or not.
     */
    protected void closeResponse() {
        if (response != null) {
            response.close();
        }
    }

    public Object getResponseObject(Class clazz) {
        if (response == null) return null;
        try {
            // The entity is read as a string and then mapped to clazz. A JAX-RS response entity
            // can be read only once, so this method and getResponseString cannot both read the
            // same response. Mapping or reading errors are printed and give null.
            return mapper.readValue(response.readEntity(String.class), clazz);
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getResponseString() {
        if (response == null) return null;
        return response.readEntity(String.class);
    }

    /**
     * Throws IllegalArgumentException when serialization fails, so that no empty body is sent.
     */
    protected String toJsonString(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write as JSON: " + object, e);
        }
    }

    private String getBasicAuthentication() {
        // For user "a" and password "b", the token "a:b" encodes to "YTpi", giving "BASIC YTpi".
        String token = this.user + ":" + this.password;
        try {
            return "BASIC " + DatatypeConverter.printBase64Binary(token.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException("Cannot encode with UTF-8", ex);
        }
    }
}
