/*
 * Names one machine, links it to its type definition for field types, and keeps a map from each
 * field name to an id that callers assign.
 */
package com.oracle.iot.opc.demo.client.models;

import java.util.HashMap;
import java.util.Map;

public class MachineDefinition {

    private Map<String, String> ids = new HashMap<String, String>();
    private String name;
    private MachineTypeDefinition definition;

    public MachineDefinition(String name, MachineTypeDefinition definition) {
        this.name = name;
        this.definition = definition;
    }

    public String getName() {
        return name;
    }

    public String getFieldType(String fieldName){
        return definition.getFieldType(fieldName);
    }
    public String getFieldId(String fieldName){
        // Returns null for a field whose id has not been set; setting it again replaces the id.
        return ids.get(fieldName);
    }
    public void setFieldId(String fieldName, String id){
        ids.put(fieldName, id);
    }
    public MachineTypeDefinition getDefinition() {
        return definition;
    }
    public String toString() {
        return "MachineDefinition: " + name  + ": " + definition.getName() + ": " + ids;
    }
}
