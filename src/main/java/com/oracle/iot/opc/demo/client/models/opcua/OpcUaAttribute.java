package com.oracle.iot.opc.demo.client.models.opcua;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Named attribute of a node, read from the JSON keys "Name" and "Value".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class OpcUaAttribute {

    @JsonProperty("Name")
    private String name;

    @JsonProperty("Value")
    private Object value;

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
