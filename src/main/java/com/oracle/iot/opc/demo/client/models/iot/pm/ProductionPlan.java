package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Production plan; imported as one CSV row.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ProductionPlan extends BaseModel {

    public ProductionPlan() {}

    @JsonProperty("startTime")
    protected Date startTime;

    @JsonProperty("endTime")
    protected Date endTime;

    @JsonProperty("productId")
    protected String productId;

    @JsonProperty("factoryId")
    protected String factoryId;

    @JsonProperty("productionLineId")
    protected String productionLineId;

    @JsonProperty("routingTaskId")
    protected String routingTaskId;

    @JsonProperty("machineId")
    protected String machineId;

    @JsonProperty("expectedQuantity")
    protected int expectedQuantity;

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getProductId() {
        return productId;
    }

    public String getFactoryId() {
        return factoryId;
    }

    public String getProductionLineId() {
        return productionLineId;
    }

    public String getRoutingTaskId() {
        return routingTaskId;
    }

    public String getMachineId() {
        return machineId;
    }

    public int getExpectedQuantity() {
        return expectedQuantity;
    }
}
