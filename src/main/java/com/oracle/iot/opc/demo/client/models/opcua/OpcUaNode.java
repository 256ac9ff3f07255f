/*
 * Mutable holder for one OPC-UA node: identity strings, values keyed by browse name, and string
 * attributes. setValues replaces the value map, while setAttributes and setAttribute add to the
 * existing attribute map. getCompatibleName derives an identifier from the browse name.
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpcUaNode {
    
    private String browseName;
    private String description;
    private String displayName;
    private String nodeId;
    private Map<String, OpcUaValue> values = new HashMap<String, OpcUaValue>();

    private Map<String, String> attributes = new HashMap<String, String>();

    public OpcUaNode() { }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setBrowseName(String browseName) {
        this.browseName = browseName;
    }

    public String getBrowseName() {
        return browseName;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Keys each value by its browse name, so a later value with the same name replaces an earlier
     * one.
     */
    public void setValues(List<OpcUaValue> values) {
        this.values = new HashMap<String, OpcUaValue>();
        for (OpcUaValue v : values) {
            this.values.put(v.getBrowseName(), v);
        }
    }
    
    /**
     * Returns a new list in HashMap order, which need not match the order given to setValues.
     */
    public List<OpcUaValue> getValues() {
        return new ArrayList<OpcUaValue>(values.values());
    }
    
    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }
    
    /**
     * Returns the live map, so changes made by the caller show in this node.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<OpcUaAttribute> attributes) {
        for (OpcUaAttribute attribute : attributes) {
            // Entries under other names stay in place; String.valueOf turns a null value into the
            // text "null".
            this.attributes.put(attribute.getName(), String.valueOf(attribute.getValue()));
        }
    }

    @Override
    public String toString() {
        return "{nodeId: " + nodeId + ", browseName: " + browseName + ", description: " + description + ", displayName: " + displayName + ", attributes: " + attributes + ", values: " + values + "}";
    }

    public String getCompatibleName() {
        // Strips characters outside the allowed class and prefixes "opc_", e.g. "Motor Speed
        // (rpm)" gives "opc_MotorSpeedrpm"; a null browseName throws NullPointerException.
        return "opc_" + browseName.replaceAll("[^a-zA-Z0-9-_~]", "");
    }
}
