/*
 * Jackson target for a response whose "Items" array holds OpcUaAttribute entries; the accessors
 * read and replace that list, and unknown properties are skipped.
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class OpcUaAttributeCollection {
    
    @JsonProperty("Items")
    List<OpcUaAttribute> attributeList;
    
    public List<OpcUaAttribute> getOpcUaAttributeList() {
        return attributeList;
    }
    
    public void setOpcUaAttributeList(List<OpcUaAttribute> attributeList) {
        this.attributeList = attributeList;
    }
}
