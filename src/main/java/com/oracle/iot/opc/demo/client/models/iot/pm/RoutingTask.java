package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Routing of a product over machines; imported as one CSV row.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class RoutingTask extends BaseModel {

    public RoutingTask() {}

    @JsonProperty("productId")
    protected String productId;

    @JsonProperty("id")
    protected String id;

    @JsonProperty("name")
    protected String name;

    @JsonProperty("machines")
    protected List<String> machines;

    public String getProductId() {
        return productId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getMachines() {
        return machines;
    }
}
