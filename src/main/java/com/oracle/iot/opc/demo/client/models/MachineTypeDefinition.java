/*
 * Holds a named machine type as a map from field name to type name, where a field added without a
 * type gets "String".
 */
package com.oracle.iot.opc.demo.client.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class to hold machine definitions of allowed fields in a machine and their types.
 */

public class MachineTypeDefinition {

    private Map<String, String> fields = new HashMap<String, String>();
    private String name;
    public static final String DEFAULT_TYPE = "String";

    public MachineTypeDefinition(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the map's live key view, so removing a name through it removes that field; iteration
     * order is not defined.
     */
    public Set<String> getFieldNames() { return fields.keySet(); }

    public void withField(String fieldName, String fieldType) {
        fields.put(fieldName, fieldType);
    }

    public void withField(String fieldName) {
        fields.put(fieldName, DEFAULT_TYPE);
    }

    public String getFieldType(String fieldName){
        return fields.get(fieldName);
    }

    /**
     * Same as the two-argument withField: an unknown name is added rather than rejected.
     */
    public void setFieldType(String fieldName, String type){
        fields.put(fieldName, type);
    }

    @Override
    public String toString() {
        return "MachineTypeDefinition: " + name + ": " + fields;
    }
}
