/*
 * A point with browse name, name and unit, filled by Jackson from BrowseName, Name and Unit. The
 * one-argument constructor instead derives the name from the browse name and sets the unit to the
 * literal "unit".
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class OpcUaPoint {

    @JsonProperty("BrowseName")
    private String browseName;
    
    @JsonProperty("Name")
    private String name;
    
    @JsonProperty("Unit")
    private String unit;
    
    public OpcUaPoint() {
        
    }
    
    public OpcUaPoint(String browseName) {
        this.browseName = browseName;
        this.name = toName(browseName);
        this.unit = "unit";
    }
    
    public String getBrowseName() {
        return browseName;
    }
    
    public void setBrowseName(String browseName) {
        this.browseName = browseName;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getUnit() {
        return unit;
    }
    
    public void setUnit(String unit) {
        this.unit = unit;
    }
    
    private static String toName(String name) {
        // Removes characters outside the allowed class, e.g. "Tank Level (m)" gives "TankLevelm";
        // a null name throws NullPointerException.
        return name.replaceAll("[^a-zA-Z0-9-_~]","");
    }
}
