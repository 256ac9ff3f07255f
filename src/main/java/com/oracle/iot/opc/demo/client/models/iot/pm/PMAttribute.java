/*
 * Describes a named attribute with a value type, an optional device model and value, and a list of
 * sensor attribute mappings, all bound to JSON by Jackson. asSensorAttribute makes sure a mapping
 * exists, deriving one from the device model when the list is empty.
 */
package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oracle.iot.opc.demo.client.models.iot.SensorAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON properties are skipped when reading, so extra fields do not fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PMAttribute {

    /**
     * Jackson writes and reads these by constant name, such as "NUMBER".
     */
    public static enum ValueType {
        STRING, NUMBER, BOOLEAN, INTEGER, DATE, DEVICE, LIST
    }

    @JsonProperty("name")
    protected String name;

    @JsonProperty("type")
    protected ValueType type;

    @JsonProperty("deviceModel")
    protected String deviceModel;

    @JsonProperty("value")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected Object value;

    @JsonProperty("sensorAttributes")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected List<SensorAttribute> sensorAttributes;  // translate device attribute to sensor device

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public PMAttribute asSensorAttribute() {
        PMAttribute that = new PMAttribute();
        // A non-empty list is kept as is: the same instance is returned, not a copy.
        if (this.sensorAttributes != null && this.sensorAttributes.size() > 0){
            return this;
        }
        // Without a device model no format can be built, so an attribute with no mappings and no
        // device model throws.
        if (deviceModel == null){
            throw new UnsupportedOperationException();
        }
        that.name = this.name;
        that.type = this.type;
        that.deviceModel = this.deviceModel;
        that.value = this.value;
        // add sensor attribute mapping the device attribute name to the same sensor attribute name
        that.sensorAttributes = new ArrayList<SensorAttribute>();
        // For name "temp" and device model "m1", this adds one mapping with name and field "temp"
        // and format "m1:attributes"; the copy shares the value object with this one.
        that.sensorAttributes.add(new SensorAttribute(that.name, that.name, that.deviceModel + ":attributes"));

        return that;
    }

    public String toString(){
        // Uses quoted keys but unquoted values and leaves out the sensor attributes, so the text
        // suits logging and is not valid JSON.
        StringBuffer sb = new StringBuffer();
        sb.append('{')
        .append("'name': ").append(name).append(',')
                .append("'type': ").append(type).append(',')
                .append("'deviceModel': ").append(deviceModel).append(',')
                .append("'value': ").append(value).append('}');

        return sb.toString();
    }
}
