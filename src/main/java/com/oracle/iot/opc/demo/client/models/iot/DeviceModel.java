package com.oracle.iot.opc.demo.client.models.iot;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Device model created in the IoT service; its URN names the format of the devices' messages.
 */
public class DeviceModel {

    @JsonProperty("urn")
    private String urn;

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("attributes")
    private List<IOTAttribute> attributes;

    public void setUrn(String urn) {
        this.urn = urn;
    }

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
