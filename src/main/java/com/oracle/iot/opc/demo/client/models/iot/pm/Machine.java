/*
 * Pm model of a machine with its placement, state, attributes and tags. Unknown JSON properties
 * are skipped, and with no setters the fields are set by Jackson or by BaseModel.setField.
 */
package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Machine extends BaseModel {
    
    public Machine() {}

    @JsonProperty("id")
    protected String id;
    
    @JsonProperty("name")
    protected String name;
    
    @JsonProperty("state")
    protected String state;
    
    @JsonProperty("description")
    protected String description;
    
    @JsonProperty("type")
    protected String type;
    
    @JsonProperty("factory")
    protected String factory;
    
    @JsonProperty("floorPlan")
    protected String floorPlan;

    @JsonProperty("floorCoordinates")
    protected String floorCoordinates;

    @JsonProperty("productionLine")
    protected String productionLine;

    @JsonProperty("attributes")
    protected List<PMAttribute> attributes;

    @JsonProperty("tags")
    protected List<String> tags;

    @JsonProperty("geoLocation")
    protected String geoLocation;
    
    /**
     * Machine state values. forValue lets Jackson build them from JSON text through valueOf, which
     * matches names exactly and case-sensitively, so "inuse" or any other name throws
     * IllegalArgumentException.
     */
    public enum State {
      DOWN, INUSE, IDLE, UNKNOWN;
      @JsonCreator
      public static State forValue(String value) {
          return State.valueOf(value);
      }
    }
}
