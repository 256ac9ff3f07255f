/*
 * Holds one sensor attribute mapping as a Jackson bean whose field, format and name are written
 * under the same JSON keys.
 */
package com.oracle.iot.opc.demo.client.models.iot;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SensorAttribute {

    @JsonProperty("field")
    private String field;

    @JsonProperty("format")
    private String format;

    @JsonProperty("name")
    private String name;

    /**
     * Arguments come in the order name, field, format, which differs from the order the fields are
     * declared in.
     */
    public SensorAttribute(String name, String field, String format){
        this.name = name;
        this.field = field;
        this.format = format;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public String getField() {
        return field;
    }
}
