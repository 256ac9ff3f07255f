package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Maintenance schedule; imported as one CSV row of time windows.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MaintenanceSchedule extends BaseModel {

    public MaintenanceSchedule() {}

    @JsonProperty("timeWindows")
    protected List<String> timeWindows;

    public List<String> getTimeWindows() {
        return timeWindows;
    }
}
