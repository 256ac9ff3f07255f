package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Machine type record; its attributes carry only definitions, each machine supplies the values.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MachineType extends BaseModel {

    public MachineType() {}

    @JsonProperty("name")
    protected String name;

    @JsonProperty("description")
    protected String description;

    @JsonProperty("attributes")
    protected List<PMAttribute> attributes;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAttributes(List<PMAttribute> attributes) {
        this.attributes = attributes;
    }
}
