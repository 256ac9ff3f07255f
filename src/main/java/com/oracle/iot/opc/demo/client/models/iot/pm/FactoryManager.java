/*
 * Plain pm model for a factory manager's name, phone and email, filled by Jackson or by
 * BaseModel.setField.
 */
package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FactoryManager extends BaseModel{
    
    public FactoryManager() {};

    @JsonProperty("phone")
    protected String phone;

    @JsonProperty("email")
    protected String email;

    @JsonProperty("name")
    protected String name;

}
