/*
 * Jackson target for a response whose "Items" array holds OpcUaAttributeValue readings, read and
 * replaced through getValues and setValues; unknown properties are skipped.
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class OpcUaAttributeValueCollection {
    
    @JsonProperty("Items")
    private List<OpcUaAttributeValue> values;

    public List<OpcUaAttributeValue> getValues() {
        return values;
    }
    
    public void setValues(List<OpcUaAttributeValue> values) {
        this.values = values;
    }
}
