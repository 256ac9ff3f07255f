package com.oracle.iot.opc.demo.client.models.iot;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Asset type of asset monitoring.
 */
public class AssetType {

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("attributes")
    private List<IOTAttribute> attributes;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAttributes(List<IOTAttribute> attributes) {
        this.attributes = attributes;
    }
}
