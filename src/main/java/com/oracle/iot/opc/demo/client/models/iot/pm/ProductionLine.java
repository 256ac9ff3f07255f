package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Production line of a factory; imported as one CSV row.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ProductionLine extends BaseModel {

    public ProductionLine() {}

    @JsonProperty("id")
    protected String id;

    @JsonProperty("name")
    protected String name;

    @JsonProperty("factoryId")
    protected String factoryId;

    @JsonProperty("machines")
    protected List<String> machines;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFactoryId() {
        return factoryId;
    }

    public List<String> getMachines() {
        return machines;
    }
}
