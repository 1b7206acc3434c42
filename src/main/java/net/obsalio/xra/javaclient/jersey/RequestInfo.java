/*
 * Carries one remote call through its stages, holding every intermediate value in package-visible
 * fields. The caller fills host, port, path, method, result class and the argument arrays.
 * extractInputs sorts the positional arguments into optional inputs, and createParameters lays
 * them out as query and entity JSON. prepareCache looks up a cached GET result, and makeRequest
 * sends the HTTP request. checkAndThrowStatusExceptions turns the status into a result or an
 * exception, extractResults unpacks the JSON response envelope, and updateCache stores ETag-tagged
 * results. Each stage reads fields the earlier ones set, so they must run in this order.
 */
package net.obsalio.xra.javaclient.jersey;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.uri.UriComponent;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import net.obsalio.ws.AuthenticationRequired;
import net.obsalio.ws.BadParameters;
import net.obsalio.ws.ClientImplementationError;
import net.obsalio.ws.ImplementationError;
import net.obsalio.ws.NoResource;
import net.obsalio.ws.NotAuthorized;
import net.obsalio.ws.PolymorphBase;
import net.obsalio.ws.RequestException;
import net.obsalio.ws.StreamingInput;
import net.obsalio.ws.StreamingOutput;
import net.obsalio.ws.StructureTypeBase;
import net.obsalio.ws.SubsystemUnavailable;
import net.obsalio.ws.UnsupportedOperation;
import net.obsalio.ws.WSMediaType;
import net.obsalio.ws.converters.json.JsonSupport;
import net.obsalio.xra.javaclient.XraContext;
import net.obsalio.xra.javaclient.XraLogger;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

final class RequestInfo<R, C, S extends PolymorphBase> {

    /**
     * Media types with the UTF-8 charset, sent as Content-Type in makeRequest when the entity
     * parameters are the only body part.
     */
    private static final WSMediaType APPLICATION_JSON = new WSMediaType(MediaType.APPLICATION_JSON_TYPE.getType(), MediaType.APPLICATION_JSON_TYPE.getSubtype(), XraConstants.UTF8);
    private static final WSMediaType APPLICATION_FORM_URLENCODED = new WSMediaType(MediaType.APPLICATION_FORM_URLENCODED_TYPE.getType(), MediaType.APPLICATION_FORM_URLENCODED_TYPE.getSubtype(), XraConstants.UTF8);

    /**
     * Session used when a 403 response names an OAuth realm, which is stored back on it.
     */
    final JerseySession session;
    final XraContext context;

    // Basic Request Info
    String host;
    int port;
    boolean useSsl;
    String path;
    HttpMethod method;
    /**
     * Class the response's "body" node is converted into by extractResults.
     */
    Class<R> methodResultClass;

    // Required Method Arguments
    Class<?>[] argClasses;
    /**
     * Generic argument types, parallel to argClasses and args; the List arguments must be
     * ParameterizedType so their element class can be read.
     */
    Type[] argTypes;
    Object[] args;

    // Optional Method Arguments
    StructureTypeBase primaryParams;
    StructureTypeBase secondaryParams;
    Integer maxResult;
    Integer startIndex;
    /**
     * Caller-supplied list that extractResults appends to; its element class comes from the
     * generic argument type, and its JSON field name comes from the last path segment.
     */
    List<C> collectedObjects;
    Class<C> collectedObjectsClass;
    String collectedObjectsFieldName;
    /**
     * Caller-supplied list that receives the response's "status" entries, each built
     * polymorphically as statusClass.
     */
    List<S> statusList;
    Class<S> statusClass;
    StreamingInput streamingInput;
    StreamingOutput streamingOutput;
    /**
     * Content filter taken from the context for this request only; it is sent as the
     * "contentFilter" parameter.
     */
    List<String> contentFilter;

    // Request Parameters
    ObjectNode queryParams;
    ObjectNode entityParams;
    /**
     * Union of query and entity parameters in query-string form; it is the cache key for GET
     * requests.
     */
    MultivaluedMap<String, String> allParams;
    /**
     * Media types of each request body part, built in makeRequest; two entries mean a multipart
     * body.
     */
    List<WSMediaType> entityTypes;

    String cachePath;
    ResourceCache.ResourceCacheKey cacheKey;
    /**
     * Cached entry for this GET, or null if caching is off or there was no hit; its tag goes in
     * If-None-Match, and its object is reused on 304.
     */
    ResourceCache.ResourceCacheEntry<R> cacheValue;

    // Response
    final List<String> conversionErrors = new ArrayList<String>();
    EntityTag eTag;
    List<String> responseContentFilter;
    boolean responseSignatureValid;
    R methodResult;

    RequestInfo(JerseySession jerseySession) {
        this.session = jerseySession;
        context = XraContext.getContext();
    }

    /**
     * Appends parameters to map in one of two shapes. INDIVIDUAL_FORM stores each top-level field
     * separately through MVMFieldStorer. The JSON formats store the whole object as a single JSON
     * string under the key "_". For example, {"a":1,"b":"x"} becomes one "_" entry holding that
     * JSON text.
     */
    static void formQueryStringMap(final MultivaluedMap<String, String> map, final ObjectNode objectNodeParameters, XraContext.ParameterFormat parameterFormat) {
        final boolean useUnderscoreAndJson;

        // Convert parameters to URI parameter form
        switch (parameterFormat) {
            case INDIVIDUAL_FORM:
                useUnderscoreAndJson = false;
                break;
            case DIRECT_JSON:
            case FORM_WITH_JSON:
                useUnderscoreAndJson = true;
                break;
            default:
                XraContext.getContext().getLogger().log(XraLogger.Level.WARNING, "Unknown Parameter Format for query string " + parameterFormat + " using " + XraContext.ParameterFormat.INDIVIDUAL_FORM);
                useUnderscoreAndJson = false;
        }

        if (!useUnderscoreAndJson) {
            Iterator<String> iterator = objectNodeParameters.getFieldNames();
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                JsonNode fieldValue = objectNodeParameters.get(fieldName);
                MVMFieldStorer.STORER.storeField(map, fieldName, fieldValue);
            }
        }
        else {
            // An empty object adds nothing, so no bare "_" key is sent.
            if (objectNodeParameters.size() != 0) {
                String jsonString = JsonSupport.storeTree(objectNodeParameters);
                map.add("_", jsonString);
            }
        }
    }

    /**
     * Convenience form that writes into a fresh map, used when only one parameter node is wanted.
     */
    static MultivaluedMap<String, String> formQueryStringMap(final ObjectNode objectNodeParameters, XraContext.ParameterFormat parameterFormat) {
        final MultivaluedMap<String, String> result = new MultivaluedMapImpl();
        formQueryStringMap(result, objectNodeParameters, parameterFormat);
        return result;
    }

    /**
     * Matches the invoked method's arguments by position against a fixed order: primary structure,
     * secondary structure, an int pair plus collected List, a status List, StreamingInput, and
     * StreamingOutput. Each slot is optional, but those present must keep this order.
     */
    @SuppressWarnings("unchecked")
    void extractInputs() {
        final XraContext upContext = XraContext.getContext();
        contentFilter = upContext.getContentFilter();
        // The filter is consumed here, so a filter set on the context applies only to the next
        // request made.
        upContext.clearContentFilter();

        int argIndex = 0;

        if (argIndex < argTypes.length && StructureTypeBase.class.isAssignableFrom(argClasses[argIndex])) {
            primaryParams = (StructureTypeBase)args[argIndex ++];
        }
        if (argIndex < argTypes.length && StructureTypeBase.class.isAssignableFrom(argClasses[argIndex])) {
            secondaryParams = (StructureTypeBase)args[argIndex ++];
        }
        // Once an int is found at this position, three arguments are read without further checks:
        // maxResult, startIndex and a parameterized List, in that order.
        if (argIndex < argTypes.length && int.class.isAssignableFrom(argClasses[argIndex])) {
            maxResult = (Integer)args[argIndex ++];
            startIndex = (Integer)args[argIndex ++];

            ParameterizedType pt = (ParameterizedType)argTypes[argIndex];
            Type at = pt.getActualTypeArguments()[0];
            collectedObjectsClass = (Class<C>)at;
            // For path "/api/projects/users", the split gives "users", the response field that
            // holds the collected objects.
            final String[] pathParts = path.split("/");
            collectedObjectsFieldName = pathParts[pathParts.length - 1];

            collectedObjects = (List<C>)args[argIndex ++];
            // default is *
            if (collectedObjects != null && contentFilter == null) {
                contentFilter = new ArrayList<String>();
                contentFilter.add("*");
            }
        }
        // Checked after the collected-list slot, so a List here is taken as the status list only
        // if the int-prefixed list was already consumed or absent.
        if (argIndex < argTypes.length && List.class.isAssignableFrom(argClasses[argIndex])) {
            ParameterizedType pt = (ParameterizedType)argTypes[argIndex];
            Type at = pt.getActualTypeArguments()[0];
            statusClass = (Class<S>)at;

            statusList = (List<S>)args[argIndex ++];
        }
        if (argIndex < argTypes.length && StreamingInput.class.isAssignableFrom(argClasses[argIndex])) {
            streamingInput = (StreamingInput)args[argIndex ++];
        }
        if (argIndex < argTypes.length && StreamingOutput.class.isAssignableFrom(argClasses[argIndex])) {
            streamingOutput = (StreamingOutput)args[argIndex ++];
        }
        // Leftover arguments are only logged; the request still goes ahead without them.
        if (argIndex < argTypes.length) {
            XraContext.getContext().getLogger().log(XraLogger.Level.WARNING, "Unknown and unprocessed method parameters!");
        }
    }

    /**
     * Decides whether the primary parameters, and the control and secondary parameters, go into
     * the query string or the entity body, then fills queryParams, entityParams and allParams.
     * With DEFAULT location, a forced POST or a PUT/POST gives SPLIT. GET and DELETE give
     * QUERY_STRING.
     */
    void createParameters() {
        XraContext.ParameterLocation parameterLocation = XraContext.getContext().getParameterLocation();
        if (parameterLocation == XraContext.ParameterLocation.DEFAULT) {
            final HttpMethod actualMethod;
            if (XraContext.getContext().usePostMethod()) {
                actualMethod = HttpMethod.POST;
            }
            else {
                actualMethod = method;
            }

            switch (actualMethod) {
                case GET:
                case DELETE:
                    parameterLocation = XraContext.ParameterLocation.QUERY_STRING;
                    break;
                case PUT:
                case POST:
                    parameterLocation = XraContext.ParameterLocation.SPLIT;
                    break;
                default:
                    XraContext.getContext().getLogger().log(XraLogger.Level.SEVERE, "Internal error: Unhandled HTTP method, assuming " + HttpMethod.GET);
                    parameterLocation = XraContext.ParameterLocation.SPLIT;
            }
        }

        // Both nodes are created fresh on each call, so the method rebuilds the parameters from
        // scratch every time.
        queryParams = JsonSupport.createObjectNode();
        entityParams = JsonSupport.createObjectNode();
        final ObjectNode primaryParamNode;
        final ObjectNode controlAndSecondaryParamNode;
        // SPLIT puts primary fields in the body and everything else in the query; the other two
        // locations put everything in one place.
        switch (parameterLocation) {
            case SPLIT:
                primaryParamNode = entityParams;
                controlAndSecondaryParamNode = queryParams;
                break;
            case QUERY_STRING:
                primaryParamNode = queryParams;
                controlAndSecondaryParamNode = queryParams;
                break;
            case ENTITY_BODY:
                primaryParamNode = entityParams;
                controlAndSecondaryParamNode = entityParams;
                break;
            default:
                XraContext.getContext().getLogger().log(XraLogger.Level.SEVERE, "Internal error: Unhandled parameter location, assuming " + XraContext.ParameterLocation.SPLIT);
                primaryParamNode = entityParams;
                controlAndSecondaryParamNode = queryParams;
        }

        if (contentFilter != null) {
            final ArrayNode an = JsonSupport.createArrayNode();
            for (String nextFilter : contentFilter) {
                an.add(nextFilter);
            }
            // The control fields "contentFilter", "maxResults" and "startIndex" share a node with
            // the secondary parameters. A secondary field of the same name therefore overwrites an
            // earlier one, and a later control field overwrites it in turn.
            controlAndSecondaryParamNode.put("contentFilter", an);
        }
        if (primaryParams != null) {
            // The primary structure is expected to serialize as a JSON object; its top-level
            // fields are copied one by one into the target node.
            final ObjectNode jn = (ObjectNode)JsonSupport.convertToJsonNode(primaryParams);
            Iterator<String> iterator = jn.getFieldNames();
            while (iterator.hasNext()) {
                String field = iterator.next();
                primaryParamNode.put(field, jn.get(field));
            }
        }
        // Runs after the primary copy, so with QUERY_STRING or ENTITY_BODY a same-named secondary
        // field replaces the primary value.
        if (secondaryParams != null) {
            final ObjectNode jn = (ObjectNode)JsonSupport.convertToJsonNode(secondaryParams);
            Iterator<String> iterator = jn.getFieldNames();
            while (iterator.hasNext()) {
                String field = iterator.next();
                controlAndSecondaryParamNode.put(field, jn.get(field));
            }
        }
        if (maxResult != null) {
            controlAndSecondaryParamNode.put("maxResults", maxResult);
        }
        if (startIndex != null) {
            controlAndSecondaryParamNode.put("startIndex", startIndex);
        }

        // Entity parameters join the combined map only when no streaming input is sent, so the
        // cache key reflects them only then.
        allParams = new MultivaluedMapImpl();
        formQueryStringMap(allParams, queryParams, XraContext.getContext().getQueryParameterFormat());
        if (streamingInput == null) {
            formQueryStringMap(allParams, entityParams, XraContext.getContext().getEntityParameterFormat());
        }
    }

    /**
     * Only GET requests with caching enabled get a cache key; the cache is partitioned by path and
     * keyed on the combined parameter map. cacheKey stays null otherwise, which also turns off
     * updateCache.
     */
    void prepareCache() {
        if ( XraContext.getContext().useCaching() ) {
            switch ( method ) {
                case GET:
                    cachePath = path;
                    final ResourceCache resourceMap = ResourceCache.getCache(cachePath);
                    cacheKey = new ResourceCache.ResourceCacheKey(allParams);
                    cacheValue = resourceMap.get(cacheKey);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the result only when a cache key was prepared and the response carried an ETag. A GET
     * without an ETag leaves any older entry in place.
     */
    void updateCache() {
        if (cacheKey != null && eTag != null) {
            final ResourceCache resourceMap = ResourceCache.getCache(cachePath);
            final ResourceCache.ResourceCacheEntry<R> rce = new ResourceCache.ResourceCacheEntry<R>(eTag, methodResult);
            resourceMap.put(cacheKey, rce);
        }
    }

    /**
     * Builds and sends the request. The URI comes from the scheme, host, port and path; query
     * parameters are rebuilt from queryParams alone; Accept and conditional headers come from the
     * streaming and cache state; and Content-Type follows the body parts. URI and client handler
     * failures are rethrown as ClientImplementationError.
     */
    ClientResponse makeRequest(Client jerseyClient) throws RequestException {
        try {
            final String scheme = ( useSsl ? "https" : "http" );
            final URI url = new URI(scheme, null, host, port, path, null, null);

            WebResource webResource = jerseyClient.resource(url);
            // Each value goes encoded already, as Jersey's UriBuilder would take a JSON value's braces for a template
            for (Map.Entry<String, List<String>> param : formQueryStringMap(queryParams, XraContext.getContext().getQueryParameterFormat()).entrySet()) {
                for (String value : param.getValue()) {
                    webResource = webResource.queryParam(param.getKey(), UriComponent.encode(value, UriComponent.Type.UNRESERVED));
                }
            }
            // multipart/mixed is accepted when the caller wants streamed output, since the
            // response then carries a JSON part and a data part.
            final WebResource.Builder wrb = webResource.getRequestBuilder();
            if (streamingOutput != null) {
                wrb.accept(XraConstants.MULTIPART_MIXED_TYPE);
            }
            else {
                wrb.accept(MediaType.APPLICATION_JSON_TYPE);
            }
            // If-None-Match is sent only for GET with a cached entry, which is what later lets a
            // 304 reuse cacheValue.
            if (cacheValue != null) {
                switch (method) {
                    case GET:
                        wrb.header("If-None-Match", cacheValue.tag);
                        break;
                    default:
                        break;
                }
            }

            entityTypes = new ArrayList<WSMediaType>();
            // Entity parameters are sent as JSON for DIRECT_JSON. For the two form formats they
            // are form-urlencoded, and FORM_WITH_JSON still packs them as one "_" field.
            if (entityParams.size() > 0) {
                final XraContext.ParameterFormat entityParameterFormat = XraContext.getContext().getEntityParameterFormat();
                final boolean useJsonMediaType;
                switch (entityParameterFormat) {
                    case INDIVIDUAL_FORM:
                    case FORM_WITH_JSON:
                        useJsonMediaType = false;
                        break;
                    case DIRECT_JSON:
                        useJsonMediaType = true;
                        break;
                    default:
                        XraContext.getContext().getLogger().log(XraLogger.Level.WARNING, "Unknown Parameter Format for entity body: " + entityParameterFormat + " using " + XraContext.ParameterFormat.DIRECT_JSON);
                        useJsonMediaType = true;
                }

                entityTypes.add(useJsonMediaType ? APPLICATION_JSON : APPLICATION_FORM_URLENCODED);
            }
            if (streamingInput != null) {
                entityTypes.add(streamingInput.getMediaType());
            }
            // Entity parameters plus streaming input give two parts and a multipart/mixed
            // Content-Type. A single part uses its own media type, and no part sends no
            // Content-Type.
            if (entityTypes.size() > 0) {
                if (entityTypes.size() > 1) {
                    wrb.header("Content-Type", "multipart/mixed");
                }
                else {
                    wrb.header("Content-Type", entityTypes.get(0));
                }
            }
            wrb.header("Accept-Charset", "utf-8");

            XraContext.getContext().getLogger().log(XraLogger.Level.INFO, "Preparing remote request to URL: " + url.toString() + " using effective method " + method);
            // The HTTP method is sent by name, and this RequestInfo is passed as the request
            // entity.
            return wrb.method(method.name(), ClientResponse.class, this);
        }
        catch (URISyntaxException e) {
            throw new ClientImplementationError("Client exception: " + e.getMessage(), e);
        }
        catch (ClientHandlerException che) {
            throw new ClientImplementationError("Client exception: " + che.getMessage(), che);
        }
    }

    /**
     * Returns true for any 2xx response, so the caller should read the body. It returns false for
     * 304, with methodResult already taken from the cache. Every other status throws a
     * RequestException subtype whose message is the reason phrase followed by the response body
     * text.
     */
    boolean checkAndThrowStatusExceptions(final ClientResponse response) throws RequestException {

        final int status = response.getStatus();
        final ResponseStatus responseStatus = ResponseStatus.fromStatusCode(status);

        switch (ResponseStatus.familyOf(status)) {
            case INFORMATIONAL:
                throw new ImplementationError(
                            response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class),
                            status);
            case SUCCESSFUL:
                return true;
            case REDIRECTION:
                // A 304 can only follow the If-None-Match sent when cacheValue was set, so
                // cacheValue is non-null here.
                if (responseStatus == ResponseStatus.NOT_MODIFIED) {
                    methodResult = cacheValue.object;
                    return false;
                }
                else if (responseStatus == ResponseStatus.FOUND) {
                    // Only 302 becomes a redirect for the caller to follow, carrying the Location
                    // header; other 3xx codes are treated as implementation errors.
                    throw new RedirectException(response.getLocation());
                }
                else {
                    throw new ImplementationError(
                                response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class),
                                status);
                }
            case CLIENT_ERROR:
                switch (responseStatus) {
                    case UNAUTHORIZED:
                        throw new AuthenticationRequired(
                                    response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class)
                                );
                    // A 403 may name the OAuth realm to use; it is stored on the session before
                    // NotAuthorized is thrown, whatever the header parsing gives.
                    case FORBIDDEN:
                        {
                            // try and work out realm from header
                            List<String> wwwAuthenticate = response.getHeaders().get("WWW-Authenticate");
                            if (wwwAuthenticate != null && wwwAuthenticate.size() > 0) {
                                boolean ok = false;
                                // For the header Bearer realm="files", splitting on spaces gives
                                // realm="files". Splitting that on "=" gives "files" with quotes,
                                // which are stripped to leave files. Any header that does not
                                // reach a quoted value only logs a warning.
                                final String[] headerParts = wwwAuthenticate.get(0).trim().split(" ");
                                if (headerParts .length > 1) {
                                    final String[] realmPart = headerParts[1].trim().split("=");
                                    if (realmPart.length > 1) {
                                        final String realm = realmPart[1].trim();
                                        if (realm.startsWith("\"") && realm.endsWith("\"")) {
                                            session.setOauthRealm(realm.substring(1, realm.length() - 1));
                                            ok = true;
                                        }
                                    }
                                }
                                if (!ok) {
                                    XraContext.getContext().getLogger().log(XraLogger.Level.WARNING, "WWW-Authenticate header found, but could not extract realm from " + wwwAuthenticate.get(0));
                                }
                            }
                        }
                        throw new NotAuthorized(
                                    response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class)
                                );
                    // 404 and 410 both become NoResource, which keeps the exact code so the two
                    // can be told apart.
                    case NOT_FOUND:
                    case GONE:
                        throw new NoResource(
                                    response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class),
                                    responseStatus.getStatusCode()
                                );
                    default:
                        // Any other 4xx status is reported as bad parameters, with the status code
                        // attached.
                        throw new BadParameters(
                                    response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class),
                                    status
                                );
                }
            case SERVER_ERROR:
                // 501 and 503 have their own exceptions; every other 5xx status, and any status
                // outside the known families, becomes ImplementationError.
                switch (responseStatus) {
                    case NOT_IMPLEMENTED:
                        throw new UnsupportedOperation(
                                    response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class)
                                );
                    case SERVICE_UNAVAILABLE:
                        throw new SubsystemUnavailable(
                                    response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class)
                                );
                    default:
                        throw new ImplementationError(
                                    response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class),
                                    status
                                );
                }
            default:
                throw new ImplementationError(
                            response.getClientResponseStatus().getReasonPhrase() + response.getEntity(String.class),
                            status);
        }
    }

    /**
     * Unpacks the response. The ETag is kept for updateCache. The entity goes through
     * EntityBodyWrapper, which gives the JSON envelope and, when present, a separate streamed
     * part. The envelope's "contentFilter", "body", "status" and collected-list fields then fill
     * the matching result fields.
     */
    void extractResults(final ClientResponse response) {

        eTag = response.getEntityTag();
        ObjectNode responseJson = null;
        if (response.hasEntity()) {
            final MediaType responseType = response.getType();
            final InputStream responseStream = response.getEntityInputStream();
            EntityBodyWrapper ebw = new EntityBodyWrapper(responseType, responseStream);
            responseJson = ebw.getJson();
            // The streamed part goes to the caller's StreamingOutput only when both exist;
            // otherwise it is not handed on.
            if (ebw.getMediaType() != null && streamingOutput != null) {
                streamingOutput.setProvider(new OutputProvider(ebw));
            }
        }
        if (responseJson != null) {
            // Known fields are removed rather than read, so whatever is left over can be reported
            // as extraneous below.
            JsonNode contentFilterOut = responseJson.remove("contentFilter");
            JsonNode bodyNode = responseJson.remove("body");
            JsonNode statusNode = responseJson.remove("status");
            JsonNode collectedNode = responseJson.remove(collectedObjectsFieldName);

            if (contentFilterOut != null) {
                ArrayNode cfArrayNode = (ArrayNode)contentFilterOut;
                responseContentFilter = new ArrayList<String>();
                for (JsonNode jsonNode : cfArrayNode) {
                    responseContentFilter.add(jsonNode.getTextValue());
                }
            }
            // Status and collected entries are added only when the caller passed a list to receive
            // them; otherwise they are dropped without a warning.
            if (statusNode != null && statusList != null) {
                ArrayNode statusArrayNode = (ArrayNode)statusNode;
                for (JsonNode jsonNode : statusArrayNode) {
                    statusList.add(JsonSupport.createPolymorphFromJsonNode(statusClass, jsonNode, conversionErrors, null));
                }
            }
            if (collectedNode != null && collectedObjects != null) {
                ArrayNode collectedArrayNode = (ArrayNode)collectedNode;
                for (JsonNode jsonNode : collectedArrayNode) {
                    collectedObjects.add(JsonSupport.createFromJsonNode(collectedObjectsClass, jsonNode, conversionErrors, null));
                }
            }

            // With no "body" node, methodResult stays as it was: null for a fresh request.
            if (bodyNode != null) {
                methodResult = JsonSupport.createFromJsonNode(methodResultClass, bodyNode, conversionErrors, null);
            }
            if (responseJson.size() > 0) {
                XraContext.getContext().getLogger().log(XraLogger.Level.WARNING, "Response contains extraneous fields: " + responseJson);
            }
            // Entries that fail to convert are recorded in conversionErrors and only logged, so a
            // partly converted result is still returned.
            if (conversionErrors.size() > 0) {
                XraContext.getContext().getLogger().log(XraLogger.Level.WARNING, conversionErrors.toString());
            }
        }
    }

    /**
     * Adapts the response's streamed part to the StreamingInput interface so the caller's
     * StreamingOutput can read it, passing the media type and stream straight through from the
     * wrapper.
     */
    private static final class OutputProvider implements StreamingInput {

        private final EntityBodyWrapper ebw;

        private OutputProvider(EntityBodyWrapper ebw) {
            this.ebw = ebw;
        }

        @Override
        public WSMediaType getMediaType() {
            return ebw.getMediaType();
        }

        @Override
        public InputStream read() {
            return ebw.read();
        }
    }
}
