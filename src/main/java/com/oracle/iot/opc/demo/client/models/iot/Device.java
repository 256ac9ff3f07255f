package com.oracle.iot.opc.demo.client.models.iot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Device as the IoT service returns it; unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Device {

    @JsonProperty("id")
    private String id;

    @JsonProperty("hardwareId")
    private String hardwareId;

    @JsonProperty("name")
    private String name;
}
