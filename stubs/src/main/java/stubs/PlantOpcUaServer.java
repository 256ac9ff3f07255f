/*
 * Stand-in for the OPC UA server of a plant: not a real device, a small Eclipse Milo server with a
 * sample address space, so that the gateway can be set up, synced and streamed without the plant.
 */
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.AccessContext;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.Namespace;
import org.eclipse.milo.opcua.sdk.server.api.ServerNodeMap;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.ServerNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.application.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.application.InsecureCertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.enumerated.UserTokenType;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;

/**
 * Endpoint opc.tcp://localhost:&lt;port&gt;/plant, security policy None, anonymous log-in or the one
 * user name and password given at start. Namespace 2 holds:
 * <ul>
 * <li>the object type ns=2;s=PumpType (2:PumpType, subtype of BaseObjectType) with the Double
 * components 2:Temperature and 2:Pressure;</li>
 * <li>the folder 2:Plant under Objects, with the PumpType objects ns=2;s=Pump1 and ns=2;s=Pump2,
 * each with the Double variables ns=2;s=PumpN.Temperature and ns=2;s=PumpN.Pressure, whose values
 * change every second.</li>
 * </ul>
 * Usage: PlantOpcUaServer &lt;port&gt; &lt;user&gt; &lt;password&gt;
 */
public class PlantOpcUaServer implements Namespace {

    public static final String NAMESPACE_URI = "urn:stubs:plant";
    private static final String[] VARIABLES = {"Temperature", "Pressure"};

    private final OpcUaServer server;
    private final UShort namespaceIndex;
    private final SubscriptionModel subscriptionModel;
    private final List<UaVariableNode> readings = new ArrayList<>();
    private final ScheduledExecutorService simulation = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("OPC UA stand-in listening on opc.tcp://localhost:" + args[0] + "/plant");
    }

    public static OpcUaServer start(int port, String user, String password) throws Exception {
        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri("urn:stubs:plant:server")
                .setApplicationName(LocalizedText.english("Plant OPC UA stand-in"))
                .setProductUri("urn:stubs:plant")
                .setServerName("plant")
                .setBindAddresses(Arrays.asList("localhost"))
                .setEndpointAddresses(Arrays.asList("localhost"))
                .setBindPort(port)
                .setSecurityPolicies(EnumSet.of(SecurityPolicy.None))
                .setCertificateManager(new DefaultCertificateManager())
                .setCertificateValidator(new InsecureCertificateValidator())
                .setIdentityValidator(new UsernameIdentityValidator(true,
                        challenge -> user.equals(challenge.getUsername()) && password.equals(challenge.getPassword())))
                .setUserTokenPolicies(Arrays.asList(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS,
                        new UserTokenPolicy("username", UserTokenType.UserName, null, null,
                                SecurityPolicy.None.getSecurityPolicyUri())))
                .build();
        OpcUaServer server = new OpcUaServer(config);
        server.getNamespaceManager().registerAndAdd(NAMESPACE_URI, index -> new PlantOpcUaServer(server, index));
        return server.startup().get();
    }

    private PlantOpcUaServer(OpcUaServer server, UShort namespaceIndex) {
        this.server = server;
        this.namespaceIndex = namespaceIndex;
        this.subscriptionModel = new SubscriptionModel(server, this);
        try {
            addNodes();
        } catch (UaException e) {
            throw new IllegalStateException(e);
        }
        Random random = new Random();
        simulation.scheduleAtFixedRate(() -> readings.forEach(node ->
                node.setValue(new DataValue(new Variant(reading(node, random))))), 1, 1, TimeUnit.SECONDS);
    }

    private void addNodes() throws UaException {
        ServerNodeMap nodeMap = server.getNodeMap();
        NodeId typeId = nodeId("PumpType");
        UaObjectTypeNode type = UaObjectTypeNode.builder(nodeMap)
                .setNodeId(typeId)
                .setBrowseName(browseName("PumpType"))
                .setDisplayName(LocalizedText.english("PumpType"))
                .setIsAbstract(false)
                .addReference(new Reference(typeId, Identifiers.HasSubtype,
                        Identifiers.BaseObjectType.expanded(), NodeClass.ObjectType, false))
                .build();
        nodeMap.addNode(type);
        server.getUaNamespace().addReference(Identifiers.BaseObjectType, Identifiers.HasSubtype, true,
                typeId.expanded(), NodeClass.ObjectType);
        for (String variable : VARIABLES) {
            type.addComponent(variable(nodeMap, "PumpType." + variable, variable, 0.0));
        }

        NodeId plantId = nodeId("Plant");
        UaFolderNode plant = new UaFolderNode(nodeMap, plantId, browseName("Plant"), LocalizedText.english("Plant"));
        nodeMap.addNode(plant);
        server.getUaNamespace().addReference(Identifiers.ObjectsFolder, Identifiers.Organizes, true,
                plantId.expanded(), NodeClass.Object);
        for (String pumpName : new String[] {"Pump1", "Pump2"}) {
            UaObjectNode pump = UaObjectNode.builder(nodeMap)
                    .setNodeId(nodeId(pumpName))
                    .setBrowseName(browseName(pumpName))
                    .setDisplayName(LocalizedText.english(pumpName))
                    .setTypeDefinition(typeId)
                    .build();
            nodeMap.addNode(pump);
            plant.addOrganizes(pump);
            for (String variable : VARIABLES) {
                UaVariableNode reading = variable(nodeMap, pumpName + "." + variable, variable, 0.0);
                reading.setValue(new DataValue(new Variant(reading(reading, new Random()))));
                readings.add(reading);
                pump.addComponent(reading);
            }
        }
    }

    private UaVariableNode variable(ServerNodeMap nodeMap, String id, String name, double value) {
        UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(nodeMap)
                .setNodeId(nodeId(id))
                .setBrowseName(browseName(name))
                .setDisplayName(LocalizedText.english(name))
                .setDataType(Identifiers.Double)
                .setTypeDefinition(Identifiers.BaseDataVariableType)
                .setValue(new DataValue(new Variant(value)))
                .build();
        nodeMap.addNode(node);
        return node;
    }

    /**
     * A simulated reading: a temperature around 60 (degrees) or a pressure around 4 (bar).
     */
    private static double reading(UaVariableNode node, Random random) {
        // Each value is random, not measured as on a plant: a Gaussian around 60 when the browse
        // name is Temperature and around 4 for any other name, with a standard deviation of
        // base/50 (1.2 or 0.08), rounded to two decimals; for example, a Gaussian draw of 0.5
        // gives 60 + 0.6 = 60.6, then 6060 / 100.0 = 60.6.
        boolean temperature = node.getBrowseName().getName().equals("Temperature");
        double base = temperature ? 60.0 : 4.0;
        return Math.round((base + random.nextGaussian() * base / 50) * 100) / 100.0;
    }

    private NodeId nodeId(String id) {
        return new NodeId(namespaceIndex, id);
    }

    private QualifiedName browseName(String name) {
        return new QualifiedName(namespaceIndex, name);
    }

    @Override
    public UShort getNamespaceIndex() {
        return namespaceIndex;
    }

    @Override
    public String getNamespaceUri() {
        return NAMESPACE_URI;
    }

    @Override
    public CompletableFuture<List<Reference>> browse(AccessContext context, NodeId nodeId) {
        ServerNode node = server.getNodeMap().get(nodeId);
        if (node == null) {
            CompletableFuture<List<Reference>> unknown = new CompletableFuture<>();
            unknown.completeExceptionally(new UaException(StatusCodes.Bad_NodeIdUnknown));
            return unknown;
        }
        return CompletableFuture.completedFuture(node.getReferences());
    }

    @Override
    public void read(ReadContext context, Double maxAge, TimestampsToReturn timestamps,
                     List<ReadValueId> readValueIds) {
        List<DataValue> results = new ArrayList<>();
        for (ReadValueId id : readValueIds) {
            ServerNode node = server.getNodeMap().get(id.getNodeId());
            results.add(node == null ? new DataValue(StatusCodes.Bad_NodeIdUnknown)
                    : node.readAttribute(new AttributeContext(context), id.getAttributeId(), timestamps,
                    id.getIndexRange(), id.getDataEncoding()));
        }
        context.complete(results);
    }

    @Override
    public void write(WriteContext context, List<WriteValue> writeValues) {
        List<StatusCode> results = new ArrayList<>();
        // Every write gets Bad_NotWritable, whatever its node or attribute, so no node value here
        // can be changed by a client.
        writeValues.forEach(value -> results.add(new StatusCode(StatusCodes.Bad_NotWritable)));
        context.complete(results);
    }

    @Override
    public void onDataItemsCreated(List<DataItem> items) {
        subscriptionModel.onDataItemsCreated(items);
    }

    @Override
    public void onDataItemsModified(List<DataItem> items) {
        subscriptionModel.onDataItemsModified(items);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> items) {
        subscriptionModel.onDataItemsDeleted(items);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> items) {
        subscriptionModel.onMonitoringModeChanged(items);
    }
}
