/*
 * Holds the data for one device activation: Jackson maps name, deviceModel, unit and syncName,
 * while an integer-keyed map of source fields stays out of JSON. Callers fill that map through the
 * constructor or setSourceField. getDevicePayload then builds the org.json body from the name, the
 * model and the description stored in the map.
 */
package com.oracle.iot.opc.demo.client.models.iot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oracle.iot.opc.demo.client.manager.AuthenticationHelper;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ActivationRequest {
    
    @JsonProperty("name")
    private String name;
    
    @JsonProperty("deviceModel")
    private String deviceModel;
    
    @JsonProperty("unit")
    private String unit;
    
    @JsonProperty("syncName")
    private String syncName;
    
    // additional OPC-UA/Pi System Source Fields 
    @JsonIgnore
    private Map<Integer, String> srcFields = new HashMap<Integer, String>();

    /**
     * Key constants for srcFields: the Pi pair and the OPC-UA pair use 0 and 1, and DESCRIPTION
     * also uses 0, so a request holds only one value under key 0, whichever constant wrote it.
     */
    public static final int PI_POINT_WEB_ID_KEY = 0;
    public static final int RECORDED_DATA_URL_KEY = 1;
    
    public static final int NODE_ID_KEY = 0;
    public static final int OPC_UA_URL_KEY = 1;
    
    public static final int DESCRIPTION = 0;
    
    public ActivationRequest() { 
    }
    
    /**
     * Copies each entry of srcFields into this object's own map, so later changes to the caller's
     * map do not show here; a null map throws NullPointerException.
     */
    public ActivationRequest(String name, String deviceModel, Map<Integer, String> srcFields, String unit, String syncName) {
        this.name = name;
        this.deviceModel = deviceModel;
        for (Map.Entry<Integer, String> entry : srcFields.entrySet()) {
            this.srcFields.put(entry.getKey(), entry.getValue());
        }
        this.unit = unit;
        this.syncName = syncName;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    
    public String getUnit() {
        return unit;
    }
    
    public void setUnit(String unit) {
        this.unit = unit;
    }
    
    public String getSyncName() {
        return syncName;
    }

    public void setSyncName(String syncName) {
        this.syncName = syncName;
    }

    /**
     * Replaces any earlier value under the same key; for example, DESCRIPTION and NODE_ID_KEY
     * overwrite each other because both are 0.
     */
    @JsonIgnore
    public void setSourceField(Integer key, String value) {
        srcFields.put(key, value);
    }
    
    public String getSourceField(Integer key) {
        return srcFields.get(key);
    }
    
    /**
     * JsonIgnore keeps this out of Jackson output. Each call gives a new hardwareId of name plus
     * current millis, e.g. "pump1" and 1700000000000 give "pump11700000000000", and a new shared
     * secret.
     */
    @JsonIgnore
    public String getDevicePayload() {
        JSONObject deviceJson = new JSONObject();
        deviceJson.put("hardwareId", (this.name + System.currentTimeMillis()));
        deviceJson.put("sharedSecret", Base64.getEncoder().encodeToString(AuthenticationHelper.createSharedSecret().getBytes())); // shared secret sent base64-encoded 
        deviceJson.put("endpointName", this.name);   // add connection endpoint, which is name of device. 
        // When nothing is stored under key 0, getSourceField returns null, and org.json's put with
        // a null value leaves the description key out of the payload.
        deviceJson.put("description", getSourceField(DESCRIPTION));  // add description source field.
        deviceJson.put("deviceModels", new JSONArray().put(this.deviceModel));  // add deviceModel the device must conform to. 
        
        return deviceJson.toString();
    }
}
