/*
 * Wraps an Eclipse Milo OPC UA client for one configured server. It reads node metadata, variable
 * values and type labels, and returns them as the program's own model objects. The constructor
 * fixes the server URL and identity. getClient builds and connects a single OpcUaClient on first
 * use and caches it in the client field for later calls. Reads first browse the forward references
 * below a node, then read each variable's value, and getType maps the value's data type NodeId to
 * a short label. Most private helpers log failures and return a placeholder, an empty list or
 * null, while getClient and connect throw IllegalStateException.
 */
package com.oracle.iot.opc.demo.client.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.iot.opc.demo.client.exception.AddressSpaceNotFoundException;
import com.oracle.iot.opc.demo.client.exception.NodeNotFoundException;
import com.oracle.iot.opc.demo.client.models.opcua.NodePath;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaField;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaNode;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaTypeDefinition;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaValue;
import com.oracle.iot.opc.demo.client.models.persistence.IntegratorConfig;
import com.oracle.iot.opc.demo.client.util.KeyStoreLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.AddressSpace;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.nodes.VariableNode;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.stack.client.UaTcpStackClient;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.util.ConversionUtil;

public class OpcClient {

    protected static final int NOT_FOUND = 404;
    protected String serverURL;
    protected String user;
    protected String password;
    protected Response response;
    protected ObjectMapper mapper;

    public static MediaType REQUEST_TYPE = MediaType.APPLICATION_JSON_TYPE;
    protected static String AUTHORIZATION = "Authorization";
    protected String authToken;
    /**
     * Null until the first successful getClient call, which assigns it only after connect
     * succeeds, so a failed connection leaves it null and the next getClient call tries again.
     */
    protected OpcUaClient client;
    /**
     * Fixed once in the constructor from the configured user and password and handed to every
     * client that getClient builds.
     */
    private IdentityProvider iprovider;

    final static Logger logger = Logger.getLogger(OpcClient.class);

    /**
     * guarantees that the URL we store does not have a slash at
     * the end but is valid
     */
    public OpcClient(IntegratorConfig config) {
        String serverURL = config.getSourceServerUrl();
        if (serverURL != null) {
            serverURL = serverURL.trim();
            // The isEmpty check keeps charAt from being called with index -1 when the URL was only
            // whitespace.
            if (!serverURL.isEmpty() && serverURL.charAt(serverURL.length() - 1) == '/') {
                  serverURL = serverURL.substring(0, serverURL.length() - 1);
            }           
        }
        this.serverURL = serverURL;
        this.iprovider = createIdentityProvider(config.getSourceServerUser(), config.getSourceServerPwd());
    }

    private IdentityProvider createIdentityProvider(String username, String password) {
        // Username authentication is used only when both values are non-null; a user with a null
        // password falls back to anonymous, while empty strings still count as given.
        if(username != null && password != null) {
            return new UsernameProvider(username, password);
        } else {
           return new AnonymousProvider();
        }
    }

    protected String getOpcUaURL() {
        return serverURL;
    }

    public OpcUaClient getClient() {
        try {
            if (this.client == null) {

                // getSecurityPolicy returns SecurityPolicy.None, so the endpoint chosen below is
                // the one whose policy URI matches None.
                SecurityPolicy securityPolicy = getSecurityPolicy();
                KeyStoreLoader loader = new KeyStoreLoader();

                // Blocks until the server answers the endpoint discovery request for the stored
                // URL.
                EndpointDescription[] endpoints = UaTcpStackClient.getEndpoints(serverURL).get();

                // Takes the first endpoint with the matching policy; when none matches, the
                // Exception from orElseThrow is caught below and rethrown wrapped.
                EndpointDescription endpoint = Arrays.stream(endpoints)
                        .filter(e -> e.getSecurityPolicyUri().equals(securityPolicy.getSecurityPolicyUri()))
                        .findFirst().orElseThrow(() -> new Exception("no desired endpoints returned"));

                logger.info("Using endpoint: " + endpoint.getEndpointUrl() + " [" + securityPolicy + "]");

                // Loads the certificate and key pair that the config builder reads next, so it has
                // to run before the builder calls.
                loader.load();

                // Session timeout 3600000 ms is one hour and request timeout 120000 ms is two
                // minutes.
                OpcUaClientConfig config = OpcUaClientConfig.builder()
                        .setApplicationName(LocalizedText.english("Oracle opc-ua IoT client"))
                        .setApplicationUri("urn:eclipse:milo:examples:client")
                        .setCertificate(loader.getClientCertificate())
                        .setKeyPair(loader.getClientKeyPair())
                        .setEndpoint(endpoint)
                        .setIdentityProvider(getIdentityProvider())
                        .setSessionTimeout(Unsigned.uint(3600000))
                        .setRequestTimeout(Unsigned.uint(120000))
                        .build();

                OpcUaClient client = new OpcUaClient(config);
                connect(client);
                // Cached only after connect returns, so a client that failed to connect is never
                // reused.
                this.client = client;

            }
            return this.client;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception while looking up client: ", e);
            throw new IllegalStateException("No OPC UA client for " + serverURL, e);
        }
    }

    protected OpcUaClient connect(OpcUaClient client) {
        try {
            // Blocks until the session is established; interruption and execution failures become
            // IllegalStateException.
            client.connect().get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("Cannot connect to the OPC UA server " + serverURL, e);
        }
        return client;
    }

    private String getNodeBrowseName(OpcUaClient client, UaNode node) {
        try {
            // Blocks on the attribute read; on any failure the literal text "Exception" is
            // returned as the browse name rather than an error.
            return node.getBrowseName().get().toParseableString();
        } catch (Exception e) {
            logger.error("Exception in getNodeBrowseName(): ", e);
            return "Exception";
        }
    }

    private String getNodeDescription(OpcUaClient client, UaNode node) {
        try {
            // On failure the description becomes the literal text "Exception", logged only at
            // debug level.
            return node.getDescription().get().toString();
        } catch (Exception e) {
            logger.debug("Exception in getNodeDescription(): " + e);
            return "Exception";
        }
    }

    private String getNodeDisplayName(OpcUaClient client, UaNode node) {
        try {
            // On failure the display name becomes the literal text "Exception", and the cause is
            // not logged.
            return node.getDisplayName().get().getText();
        } catch (Exception e) {
            logger.info("Exception in getDisplayName()");
            return "Exception";
        }
    }

    /**
     * Never returns null: when the address space or node lookup fails, the error is logged and an
     * OpcUaNode with only the fields set so far, possibly none, is returned.
     */
    private OpcUaNode readNode(OpcUaClient client, NodeId nid) {
        OpcUaNode result = new OpcUaNode();
        try {
            AddressSpace space = client.getAddressSpace();
            // Null results are turned into exceptions so that the single catch below handles them
            // like any other lookup failure.
            if (space == null) {
                throw new AddressSpaceNotFoundException("getAddressSpace() returned null");
            }
            CompletableFuture<UaNode> nodeFuture = space.getNodeInstance(nid);
            if (nodeFuture == null) {
                throw new NodeNotFoundException("getNodeInstance() returned null for NodeId: " + nid);
            }

            UaNode node = nodeFuture.get();

            result.setNodeId(nid.toParseableString());
            result.setBrowseName(getNodeBrowseName(client, node));
            result.setDescription(getNodeDescription(client, node));
            result.setDisplayName(getNodeDisplayName(client, node));
        } catch (Exception e) {
            logger.error("OpcClient.readNode(): ", e);
        }
        return result;
    }

    public OpcUaNode getOpcUaNode(OpcUaClient client, int namespaceIndex, String identifier) {
        // Builds a string identifier in the given namespace, e.g. (2, "Boiler1") gives the NodeId
        // written as ns=2;s=Boiler1; values are the variable children found by getValues.
        NodeId nid = new NodeId(namespaceIndex, identifier);
        OpcUaNode node = readNode(client, nid);
        node.setValues(getValues(client, nid));
        return node;
    }

    public OpcUaNode getOpcUaNode(OpcUaClient client, NodeId nid) {
        OpcUaNode node = readNode(client, nid);
        node.setValues(getValues(client, nid));
        return node;
    }

    /**
     * <p>Attempt to instantiate a new OpcUaNode for the identified node.
     * @param nodeId The node id from which to retrieve an OpcUaNode instance.
     * @return An OpcUaNode instance or a RuntimeException.
     */
    public OpcUaNode getOpcUaNode(String nodeId) {
        // A malformed id makes NodeId.parse throw here, outside the try, so that error is not
        // wrapped.
        NodeId id = NodeId.parse(nodeId);
        OpcUaNode node = null;
        try {
            node = getOpcUaNode(getClient(), id);
        } catch (Exception e) {
            // Wraps any failure from getClient or the read, checked or not, in a RuntimeException.
            throw new RuntimeException(e);
        }
        return node;
    }


    /**
     * Get OPC-UA data nodes
     *
     * @param nodeId - The node id of the folder in OPC-UA.
     * @return the contents of the folder
     */
    private List<OpcUaField> getOpcUaFields(String nodeId){
        NodeId nid = NodeId.parse(nodeId);
        // Reads the client field directly instead of calling getClient, so a client must already
        // have been created; getOpcUaTypeDefinition ensures this by reading the node first.
        return getOpcUaFields(client, nid);
    }

    /**
     * <p>Attempt to instantiate a new {@link OpcUaTypeDefinition} of the type defined by the identified source and type.
     *
     * @param nodeId (not null)
     * @return An OpcUaTypeDefinition instance or a RuntimeException.
     */
    public OpcUaTypeDefinition getOpcUaTypeDefinition(String nodeId) {
        // Must run before getOpcUaFields: its getClient call fills the client field that the
        // private getOpcUaFields(String) reads.
        OpcUaNode node = getOpcUaNode(nodeId);
        OpcUaTypeDefinition def = new OpcUaTypeDefinition(node);
        def.setFields(getOpcUaFields(nodeId));
        return def;
    }
    
    /**
     * Get all OPC-UA data node fields along the specified (multi-level) node paths.
     *
     * @param nodeId (not null, not empty)
     * @param nodePaths (not null, not empty, each item not null)
     */
    public Map<NodePath, OpcUaField> getOpcUaFields(String nodeId, Collection<NodePath> nodePaths) {
        NodeId nid = NodeId.parse(nodeId);
        // Uses the client field as it stands, so getClient must have been called on this instance
        // beforehand.
        return getOpcUaFields(client, nid, nodePaths);
    }

    /**
     * Get OPC-UA data nodes
     * <p>
     * Only returns nodes with a node class matching NodeClass.Variable.
     *
     * @param browseRoot The node id for a the top of the subtree of nodes to be
     *                   returned. This represents the browse root from which to
     *                   initiate the browse.
     * @return the references found below the browse root
     */
    private List<ReferenceDescription> browseNode(OpcUaClient client, NodeId browseRoot) {
        // Browses forward along References and their subtypes (the true flag), with the node class
        // mask limited to Variable and all result fields requested.
        BrowseDescription browse = new BrowseDescription(
                browseRoot,
                BrowseDirection.Forward,
                Identifiers.References,
                true,
                Unsigned.uint(NodeClass.Variable.getValue()),
                Unsigned.uint(BrowseResultMask.All.getValue()));

        try {
            BrowseResult browseResult = client.browse(browse).get();
            // The references of the single returned BrowseResult are converted to a list.
            return ConversionUtil.toList(browseResult.getReferences());
        } catch (InterruptedException | ExecutionException e) {
            logger.error("OpcClient.browseNode(): ", e);
            // Only interruption and execution failures are caught; both yield an empty list, so
            // callers treat a failed browse like a node with no children.
            return new LinkedList<ReferenceDescription>();
        }
    }

    /**
     * Get OPC-UA data nodes
     * <p>
     * Returns nodes with a node class matching either NodeClass.Variable or NodeClass.Object.
     *
     * @param browseRoot The node id for a the top of the subtree of nodes to be
     *                   returned. This represents the browse root from which to
     *                   initiate the browse.
     * @return the references found below the browse root
     */
    private List<ReferenceDescription> browseNode(NodeId browseRoot) {

        // The class mask ORs the Object bit (1) and the Variable bit (2) into 3, so folders and
        // objects are returned as well as variables.
        BrowseDescription browse = new BrowseDescription(
                browseRoot,
                BrowseDirection.Forward,
                Identifiers.References,
                true,
                Unsigned.uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()),
                Unsigned.uint(BrowseResultMask.All.getValue()));

        try {
            // Goes through getClient, so this call can open the connection; its
            // IllegalStateException is caught below and produces an empty list.
            BrowseResult browseResult = getClient().browse(browse).get();
            return ConversionUtil.toList(browseResult.getReferences());
        } catch (Exception e) {
            logger.error("OpcClient.browseNode(NodeId): ", e);
            return new LinkedList<ReferenceDescription>();
        }
    }

    private Object getNodeValue(OpcUaClient client, ReferenceDescription rd) {
        ExpandedNodeId xid = rd.getNodeId();
        // A node id pointing at another server cannot be read through this client, so a warning
        // string is returned as the value.
        if (!xid.isLocal()) {
            return "WARNING: Node is not local";
        }

        NodeId id = xid.local().get();
        // Creates a variable node proxy for the id and reads its Value attribute.
        VariableNode node = client.getAddressSpace().createVariableNode(id);
        String value = null;
        //Get the value
        try {
            DataValue dv = node.readValue().get();
            Variant v = dv.getValue();
            Object o = v.getValue();

            // The value is returned as its toString text; a null value makes toString throw, so
            // that case ends in the catch.
            value = o.toString();
            return value;
        } catch (Exception e) {
            logger.error("OpcClient.getNodeValue(OpcUaClient, ReferenceDescription): ", e);
            // value is assigned only just before the successful return, so every failure here
            // yields the empty string.
            return (value != null) ? value : "";
        }
    }

    /**
     * Public entry points parse the string id and go through getClient, so they connect on first
     * use.
     */
    public List<OpcUaValue> getValues(String nid) {
        return getValues(getClient(), NodeId.parse(nid));
    }

    public OpcUaValue getValue(String nid) {
        return getValue(getClient(), NodeId.parse(nid), nid);
    }

    public ObjectTypePair getValueAndType(String nodeId) {
        logger.info("OpcClient.getValueAndType(): nodeId = " + nodeId);
        NodeId id = NodeId.parse(nodeId);
        return getValueAndType(getClient(), id);
    }

    /**
     * Returns null when the read or type lookup fails; the callers in this class then use the type
     * "String".
     */
    private ObjectTypePair getValueAndType(OpcUaClient client, NodeId nid) {
        try {
            VariableNode node = client.getAddressSpace().createVariableNode(nid);
            DataValue value = node.readValue().get();
            return ObjectTypePair.convertDataValueToPair(value);
        } catch (Exception e) {
            logger.error("getDataValue(): Exception while retrieving OPC UA Data Value: " + nid, e);
        }
        return null;
    }

    /**
     * Returns the raw value object, not its text, together with the browse and display names; the
     * caller's id string is passed through unchanged rather than reformatted.
     */
    private OpcUaValue getValue(OpcUaClient client, NodeId browseRoot, String nid) {
        try {
            VariableNode node = client.getAddressSpace().createVariableNode(browseRoot);
            DataValue value = node.readValue().get();

            String browseName = node.getBrowseName().get().toParseableString();
            String name = node.getDisplayName().get().getText();
            return new OpcUaValue(nid, browseName, name, value.getValue().getValue());
        } catch (Exception e) {
            logger.error("OpcClient.getValue(client, browseRoot, nid): ", e);
            return null;
        }
    }

    /**
     * Get the values of the variable nodes directly below the browse root.
     *
     */
    private List<OpcUaValue> getValues(OpcUaClient client, NodeId browseRoot) {

        // Reads only the direct children of browseRoot: entries are taken from the end of the list
        // and nothing is pushed back.
        List<OpcUaValue> refs = new ArrayList<OpcUaValue>();

        LinkedList<ReferenceDescription> refStack = new LinkedList<ReferenceDescription>();
        refStack.addAll(browseNode(client, browseRoot));
        logger.debug("OpcClient.getValues(): refStack = " + refStack);
        logger.debug("OpcClient.getValues(): refStack.size() = " + refStack.size());

        while (refStack.size() > 0) {
            // Taking entries from the end returns the values in reverse of browse order.
            ReferenceDescription rd = refStack.pollLast();
            logger.debug("OpcClient.getValues(): rd = " + rd);

            logger.debug("rd.getNodeClass().equals(NodeClass.Variable) = "
                    + rd.getNodeClass().equals(NodeClass.Variable));
            if (rd.getNodeClass().equals(NodeClass.Variable)) {

                // Id, names and value all come from the browse reference, and getNodeValue reads
                // each value separately.
                String nid = getNodeIdAsParseableString(rd.getNodeId());
                String browseName = rd.getBrowseName().toParseableString();
                String name = rd.getDisplayName().getText();
                Object value = getNodeValue(client, rd);
                OpcUaValue ov = new OpcUaValue(nid, browseName, name, value);
                refs.add(ov);
                logger.debug("getReferences(): adding " + rd.getBrowseName().toParseableString());
            }
        }

        return refs;
    }

    private static String getType(NodeId nid) {
        // Exact matches only: Int16, Int32, Int64 and Integer give "Integer", Double and Float
        // give "Number", Boolean and DateTime get their own labels, and anything else, e.g. UInt32
        // or Byte, stays "String".
        String result = "String";
        if (nid.equals(Identifiers.Int16)
                || nid.equals(Identifiers.Int32)
                || nid.equals(Identifiers.Int64)
                || nid.equals(Identifiers.Integer)) {
            result = "Integer";
        } else if (nid.equals(Identifiers.Double) || nid.equals(Identifiers.Float)) {
            result = "Number";
        } else if (nid.equals(Identifiers.Boolean)) {
            result = "Boolean";
        } else if (nid.equals(Identifiers.DateTime)) {
            result = "DATETIME";
        }
        logger.debug("getType(): nid = " + nid + " type = " + result);
        return result;
    }

    /**
     * Get all OPC-UA data node fields along the specified (multi-level) node paths.
     *
     * @param client (not {@code null})
     * @param browseRoot (not {@code null}
     * @param nodePaths (not {@code null}, not empty, each item not {@code null}
     */
    private Map<NodePath, OpcUaField> getOpcUaFields(OpcUaClient client, NodeId browseRoot, Collection<NodePath> nodePaths) {
        // Each path is walked one browse name per level from browseRoot, e.g. ["2:Boiler",
        // "2:Temp"] finds 2:Boiler among the root's children, browses it, then looks for 2:Temp
        // among those children.
        Map<NodePath, OpcUaField> fields = new HashMap<>();
        // look up specific node paths
        for (NodePath nodePath : nodePaths) {
            List<String> browseNames = nodePath.getBrowseNames();
            NodeId newRoot = browseRoot;
            //browse path.
            LinkedList<ReferenceDescription> refStack = new LinkedList<ReferenceDescription>();
            // Every path starts again from the children of browseRoot; the Variable-only browse
            // mask means each level of a path must be a variable node.
            refStack.addAll(browseNode(client, browseRoot));
            ReferenceDescription current = null;

            List<String> path = new ArrayList<>();
            // look up nodes using node path over the browse names
            try { 
                for (String browseName : browseNames) {
                    path.add(browseName);
                    // Reset per level, so current ends non-null only when the last name matched.
                    current = null;

                    QualifiedName qname = QualifiedName.parse(browseName);
                    // find child node

                    while (refStack.size() > 0) {
                        // The search consumes the list. After a miss it is empty, so every later
                        // level also misses, and the whole path ends unresolved.
                        ReferenceDescription rd = refStack.pollLast();
                        if (qname.equals(rd.getBrowseName())) {
                            current = rd;
                            break;
                        }
                    } 
                    if (current != null) {
                        // On a match the list is refilled with the children of the matched node
                        // for the next browse name.
                        newRoot = expandedToNodeId(current.getNodeId());
                        refStack.clear();
                        refStack.addAll(browseNode(client, newRoot));
                    } else {
                        logger.error("could not find node for path " + path);
                    }
                }
                if (current != null) {
                    logger.debug("OpcClient.getOpcUaFields(): current = " + current);
                    logger.debug("rd.getNodeClass().equals(NodeClass.Variable) = "
                            + current.getNodeClass().equals(NodeClass.Variable));
                    // Only a resolved variable yields a field; a resolved node of another class
                    // adds nothing to the map.
                    if (current.getNodeClass().equals(NodeClass.Variable)) {

                        NodeId nidObject = expandedToNodeId(current.getNodeId());
                        String nid = nidObject.toParseableString();
                        String name = current.getDisplayName().getText();
                        String type = "String";
                        // The value is read only to learn its data type; "String" is used when
                        // that read fails.
                        ObjectTypePair pair = getValueAndType(client, nidObject);
                        String description = current.getDisplayName().getText();

                        OpcUaField of = new OpcUaField(nid, name, nodePath, description, pair == null ? type : pair.type, null, current.getNodeClass().equals(NodeClass.Variable));
                        // The map key is a one-element NodePath built from the field's browse
                        // name, not the requested nodePath itself.
                        fields.put(new NodePath(Arrays.asList(of.getBrowseName())), of);
                        logger.debug("getOpcUaFields(): adding " + nodePath
                                + ", " + of);
                    }
                } else {
                    // add an ad-hoc field for downstream processing to resolve

                    OpcUaField of = new OpcUaField(null, nodePath.getName(), nodePath, "adhoc field", "Double", null, true);
                    // An unresolved path still gets an entry, with a null id, the path's name,
                    // description "adhoc field" and type "Double".
                    fields.put(new NodePath(Arrays.asList(of.getBrowseName())), of);
                }

            } catch (Exception e) {
                // A failure on one path is logged and the loop goes on, so that path simply has no
                // entry.
                logger.error("Exception while looking up node path " + nodePath, e);
            }
        }

        logger.debug("returning fields = " + fields);

        return fields;
    }

    /**
     * Get OPC-UA data node fields
     * Returns the variable nodes directly below 'browseRoot'.
     *
     * @param browseRoot - The node id of the folder in OPC-UA.
     * @return the contents of the folder
     */
    private List<OpcUaField> getOpcUaFields(OpcUaClient client, NodeId browseRoot) {

        List<OpcUaField> refs = new ArrayList<OpcUaField>();

        LinkedList<ReferenceDescription> refStack = new LinkedList<ReferenceDescription>();
        // Only the direct children of browseRoot are read; entries come off the end, so fields
        // appear in reverse of browse order.
        refStack.addAll(browseNode(client, browseRoot)); 

        while (refStack.size() > 0) {
            ReferenceDescription rd = refStack.pollLast();
            if (rd.getNodeClass().equals(NodeClass.Variable)) {
                String name = rd.getDisplayName().getText();
                String browseName = rd.getBrowseName().toParseableString();
                // Each variable's value is read only to derive its type label, which falls back to
                // "String" when the read fails.
                ObjectTypePair pair = getValueAndType(client, expandedToNodeId(rd.getNodeId()));
                String type = pair == null ? "String" : pair.type;
                String description = rd.getDisplayName().getText();
                OpcUaField of = new OpcUaField(name, browseName, description, type, null);
                refs.add(of);
            } 
        }
        return refs;
    }

    protected List<String> getAllNodesWithType(String identifier, NodeId nid) {
        Set<String> nodes = new HashSet<String>();
        logger.info("getAllNodesWithType(): nid = " + nid + " identifier = " + identifier);

        browseNode(nid);

        LinkedList<ReferenceDescription> refStack = new LinkedList<ReferenceDescription>();
        // Entries are removed from the front by pop and new children appended at the end, so the
        // search visits nodes level by level from nid.
        refStack.addAll(browseNode(nid));
        // a node reached again, by a second reference or round a cycle, is not browsed again
        Set<ExpandedNodeId> visited = new HashSet<>();

        while (refStack.size() > 0) {
            ReferenceDescription ref = refStack.pop();
            // The visited check stops a node reached by a second reference or round a cycle from
            // being browsed again.
            if (!visited.add(ref.getNodeId())) {
                continue;
            }
            // collect nodes of the requested type, descend into all others
            String type = expandedToNodeId(ref.getTypeDefinition()).toParseableString();
            // The identifier must use the same parseable form as toParseableString, e.g.
            // ns=2;i=1002; matching nodes are collected and their children are not searched.
            if (type.equals(identifier)) {
                nodes.add(expandedToNodeId(ref.getNodeId()).toParseableString());
            } else {
                refStack.addAll(browseNode(expandedToNodeId(ref.getNodeId())));
            }
        }

        // Move set to List and return
        List<String> list = new ArrayList<String>();
        // The set drops duplicate ids; the list order follows HashSet iteration and is not
        // predictable.
        list.addAll(nodes);
        return list;
    }

    protected List<String> getAllNodesWithType(String identifier) {
        // Searches the whole address space from the standard Objects root folder's parent,
        // RootFolder.
        return getAllNodesWithType(identifier, Identifiers.RootFolder);
    }

    protected List<String> getAllNodesWithType(String identifier, String rootIdentifier) {
        // A null root falls back to RootFolder; otherwise the root string is parsed as a NodeId.
        if (rootIdentifier == null) {
            return getAllNodesWithType(identifier);
        }
        return getAllNodesWithType(identifier, NodeId.parse(rootIdentifier));
    }

    private NodeId expandedToNodeId(ExpandedNodeId enid) {
        // local() is an Optional that is empty for ids of other servers, and calling get on it
        // then throws NoSuchElementException.
        return enid.local().get();
    }

    private SecurityPolicy getSecurityPolicy() {
        //TODO Secured endpoints support. Currently we use the unsecured endpoint
        return SecurityPolicy.None;
    }
    private IdentityProvider getIdentityProvider(){
        return iprovider;
    }


    private static NodeId getNodeId(ExpandedNodeId expanded) {
        // Like expandedToNodeId, this throws for an id that is not local to this server.
        return expanded.local().get();
    }

    private static String getNodeIdAsParseableString(ExpandedNodeId expanded) {
        return getNodeIdAsParseableString(getNodeId(expanded));
    }

    private static String getNodeIdAsParseableString(NodeId nid) {
        return nid.toParseableString();
    }

    /**
     * Holds a raw variable value together with the type label that getType derived from its data
     * type.
     */
    public static class ObjectTypePair {
        public final Object object;
        public final String type;
        public ObjectTypePair(Object o, String t) {
            this.object = o;
            this.type = t;
        }
        public static ObjectTypePair convertDataValueToPair(DataValue dv) {
            Variant var = dv.getValue();
            // getDataType returns an Optional; an empty one throws here, which getValueAndType
            // catches and turns into null.
            NodeId nid = var.getDataType().get();

            return new ObjectTypePair(var.getValue(), OpcClient.getType(nid));
        }
    }
}
