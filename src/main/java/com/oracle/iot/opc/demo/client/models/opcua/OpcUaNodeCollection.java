/*
 * Jackson target for a response whose "Items" array holds OpcUaNode entries; getOpcUaAssets
 * returns that list and setOpcUaNodes replaces it.
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class OpcUaNodeCollection {
    
    @JsonProperty("Items")
    private List<OpcUaNode> nodes;
    
    public List<OpcUaNode> getOpcUaAssets() {
        return nodes;
    }
    
    public void setOpcUaNodes(List<OpcUaNode> decodedObjects) {
        this.nodes = decodedObjects;
    }
}
