/*
 * Describes one attribute of a device model for JSON exchange. Every field starts null, and
 * NON_NULL inclusion drops any field still null from Jackson output, so only set properties are
 * sent. The four-argument constructor fills name, type, deviceModel and defaultValue; description,
 * writable, required, value and unique come through setters or deserialization.
 */
package com.oracle.iot.opc.demo.client.models.iot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IOTAttribute {
    
    @JsonProperty("name")
    private String name = null;
    
    @JsonProperty("description")
    private String description = null;
    
    @JsonProperty("type")
    private ValueType type = null;
    
    @JsonProperty("writable")
    private Boolean writable = null;
    
    @JsonProperty("defaultValue")
    private Object defaultValue = null;
    
    @JsonProperty("required")
    private Boolean required = null;
    
    @JsonProperty("deviceModel")
    private String deviceModel = null;
    
    @JsonProperty("value")
    private Object value = null;
    
    @JsonProperty("unique")
    private Boolean unique = null;
    
    public Boolean getUnique() {
      return unique;
    }

    public void setUnique(Boolean unique) {
      this.unique = unique;
    }

    public IOTAttribute() {};   // empty constructor required for json deserialization. 

    public IOTAttribute(String name, ValueType type, String deviceModel, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.deviceModel = deviceModel;
        this.defaultValue = defaultValue;
    }

    /**
     * Builds JSON-like text with single-quoted keys and unquoted values, covering only name, type,
     * deviceModel and defaultValue, e.g. "{'name': speed, 'type': NUMBER, 'deviceModel': m1,
     * 'defaultValue': 0}"; the single quotes mean a strict JSON parser rejects it.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append('{');
        sb.append("'name': ").append(name).append(", ");
        sb.append("'type': ").append(type).append(", ");
        sb.append("'deviceModel': ").append(deviceModel).append(", ");
        sb.append("'defaultValue': ").append(defaultValue).append('}');
        return sb.toString();
    }

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public ValueType getType() {
        return type;
    }

    public Boolean getRequired() {
        return required;
    }


    public String getDeviceModel() {
        return deviceModel;
    }


    public Object getValue() {
        return value;
    }


    public void setType(ValueType type) {
        this.type = type;
    }


    /**
     * Returns the boxed value, so null means writable was never set; a caller that unboxes it
     * directly gets a NullPointerException.
     */
    public Boolean isWritable() {
        return writable;
    }


    /**
     * Takes a primitive, so once writable is set through here it cannot go back to null and be
     * left out of the output.
     */
    public void setWritable(boolean writable) {
        this.writable = writable;
    }


    public Object getDefaultValue() {
        return defaultValue;
    }


    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }


    public void setRequired(Boolean required) {
        this.required = required;
    }


    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }


    public void setValue(Object value) {
        this.value = value;
    }
    
    /**
     * Allowed attribute types; Jackson writes and reads them by constant name, so an unknown name
     * in the input fails deserialization.
     */
    public static enum ValueType {
        STRING, NUMBER, BOOLEAN, INTEGER, DATE, DEVICE, LIST
    }
}
