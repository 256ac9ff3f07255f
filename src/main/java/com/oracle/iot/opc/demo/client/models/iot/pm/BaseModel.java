/*
 * Base for the pm models, giving each a reflective setter by field name and a toString built from
 * Utils.toSoMap. setField looks the field up on the runtime class, unboxes primitives by cast,
 * parses Date fields from text and assigns anything else unchanged.
 */
package com.oracle.iot.opc.demo.client.models.iot.pm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oracle.iot.opc.demo.client.util.Utils;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BaseModel {
    
    public BaseModel() {}
    
    public void setField(String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException, ParseException {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones, and a missing name throws NoSuchFieldException.
        Field field = this.getClass().getDeclaredField(fieldName);
        if (field.getType() == char.class) {
            field.setChar(this, (char) value);
        } else if (field.getType() == short.class) {
            field.setShort(this, (short) value);
        } else if (field.getType() == int.class) {
            // The cast needs the exact wrapper type, so an Integer fits an int field but a Long
            // passed for an int field throws ClassCastException.
            field.setInt(this, (int) value);
        } else if (field.getType() == long.class) {
            field.setLong(this, (long) value);
        } else if (field.getType() == float.class) {
            field.setFloat(this, (float) value);
        } else if (field.getType() == double.class) {
            field.setDouble(this, (double) value);
        } else if (field.getType() == byte.class) {
            field.setByte(this, (byte) value);
        } else if (field.getType() == boolean.class) {
            field.setBoolean(this, (boolean) value);
        } else if (field.getType() == Date.class) {
            field.set(this, Utils.getDateFromISO8601DateString(value.toString()));
        } else {
            field.set(this, value);
        }
    }
    
    @Override
    public String toString() {
        return Utils.toSoMap(this).toString();
    }
}
