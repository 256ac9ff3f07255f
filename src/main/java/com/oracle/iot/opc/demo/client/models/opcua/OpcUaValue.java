package com.oracle.iot.opc.demo.client.models.opcua;

/**
 * Value of an OPC-UA variable node with the node's id, browse name and display name.
 */
public class OpcUaValue {

    /**
     * Every value is read from a Variable node, so this is the type of each one.
     */
    private static final String VARIABLE = "VARIABLE";

    private String nodeId;
    private String browseName;
    private String name;
    private Object value;

    public OpcUaValue(String nodeId, String browseName, String name, Object value) {
        this.nodeId = nodeId;
        this.browseName = browseName;
        this.name = name;
        this.value = value;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getBrowseName() {
        return browseName;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getType() {
        return VARIABLE;
    }

    @Override
    public String toString() {
        return "{nodeId: " + nodeId + ", browseName: " + browseName + ", name: " + name + ", value: " + value + "}";
    }
}
