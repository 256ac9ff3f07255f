/*
 * Pm model of a product with id, name, code, description, category and a PMAttribute list; unknown
 * JSON properties are skipped, and values arrive through Jackson or BaseModel.setField.
 */
package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Product extends BaseModel {
    
    public Product() {};

    @JsonProperty("id")
    protected String id;
    
    @JsonProperty("name")
    protected String name;
    
    @JsonProperty("code")
    protected String code;
    
    @JsonProperty("description")
    protected String description;
    
    @JsonProperty("category")
    protected String category;
    
    @JsonProperty("attributes")
    protected List<PMAttribute> attributes;
}
