package com.oracle.iot.opc.demo.client.models.opcua;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OPC-UA type definition node with its variable fields.
 */
public class OpcUaTypeDefinition {

    private OpcUaNode node;
    private List<OpcUaField> fields;

    public OpcUaTypeDefinition(OpcUaNode node) {
        this.node = node;
    }

    public String getNodeId() {
        return node.getNodeId();
    }

    public String getDisplayName() {
        return node.getDisplayName();
    }

    public String getDescription() {
        return node.getDescription();
    }

    public List<OpcUaField> getFields() {
        return fields;
    }

    public void setFields(List<OpcUaField> fields) {
        this.fields = fields;
    }

    /**
     * Source fields of the sync record: 0 template id and 2 template path are both the node id,
     * which is what nodes of this type carry as their type definition; 1 is the browse name.
     */
    public Map<Integer, String> toSrcFields() {
        Map<Integer, String> srcFields = new HashMap<>();
        srcFields.put(0, node.getNodeId());
        srcFields.put(1, node.getBrowseName());
        srcFields.put(2, node.getNodeId());
        return srcFields;
    }

    @Override
    public String toString() {
        return "{node: " + node + ", fields: " + fields + "}";
    }
}
