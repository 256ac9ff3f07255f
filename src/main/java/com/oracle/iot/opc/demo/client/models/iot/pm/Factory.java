package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Factory record; setField fills the fields by name.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Factory extends BaseModel {

    public Factory() {}

    @JsonProperty("id")
    protected String id;

    @JsonProperty("name")
    protected String name;
}
