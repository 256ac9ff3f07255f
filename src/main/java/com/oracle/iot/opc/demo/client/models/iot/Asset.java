package com.oracle.iot.opc.demo.client.models.iot;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Asset of asset monitoring; type is the name of its asset type.
 */
public class Asset {

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private String type;

    @JsonProperty("attributes")
    private List<IOTAttribute> attributes;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAttributes(List<IOTAttribute> attributes) {
        this.attributes = attributes;
    }
}
