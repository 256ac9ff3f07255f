/*
 * Plain pm model for a floor plan with a name and an image, filled by Jackson or by
 * BaseModel.setField.
 */
package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FactoryFloorPlan extends BaseModel{

    public FactoryFloorPlan() {};

    @JsonProperty("name")
    protected String name;
    
    @JsonProperty("image")
    protected String image;
    
}
