/*
 * One timestamped reading from an "Items" array, with Jackson filling Timestamp, Good and Value.
 * getValue unwraps readings whose value is an object. getTimestamp turns the stored text into a
 * long through Utils.getTimestamp.
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oracle.iot.opc.demo.client.util.Utils;

import java.util.LinkedHashMap;

@JsonIgnoreProperties(ignoreUnknown=true)
public class OpcUaAttributeValue {

    @JsonProperty(value="Timestamp")
    private String timestamp;

    @JsonProperty(value="Good")
    private Boolean isGood;
    
    @JsonProperty(value="Value")
    private Object value;
    
    public Object getValue() {
        // Jackson turns a JSON object bound to Object into a LinkedHashMap, so {"Name":"Running"}
        // yields "Running", and a map without "Name" yields null.
        if (value instanceof LinkedHashMap) {
            return ((LinkedHashMap) value).get("Name"); // value given as an object; use its name
        }
        else {
            return value;
        }
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Boolean getIsGood() {
        return isGood;
    }

    public void setIsGood(Boolean isGood) {
        this.isGood = isGood;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
    
    public long getTimestamp() {
        return Utils.getTimestamp(timestamp);
    }    
}
