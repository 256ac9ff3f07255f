/*
 * Describes one field of an OPC-UA type: its names, description, type, default value and NodePath.
 * The first constructor builds a one-name path from the browse name, always marks the field as a
 * variable and leaves nid null. The second takes an existing path and reads the browse name from
 * its last element.
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import java.util.ArrayList;
import java.util.List;

public class OpcUaField {
    
    private String nid;
    private String name;
    private String browseName;
    private String description;
    private String type;
    private Object def;
    private NodePath nodePath;
    private boolean variable = false;
    
    /**
     * Here the NodePath holds only browseName, so two fields with the same browse name have equal
     * paths.
     */
    public OpcUaField(String name, String browseName, String description, String type, Object def) {
        this.name = name;
        this.browseName = browseName;
        List<String> bns = new ArrayList<String>();
        bns.add(browseName);
        this.nodePath = new NodePath(bns);
        this.description = description;
        this.type = type;
        this.def = def;
        this.variable = true;
    }
    
    public OpcUaField(String nid, String name, NodePath nodePath, String description, String type, Object def, boolean variable) {
        this.nid = nid;
        this.name = name;
        this.nodePath = nodePath;
        // getBrowseNames returns a copy; an empty path makes get(-1) throw
        // IndexOutOfBoundsException, so the path needs at least one name.
        List<String> browseNames = nodePath.getBrowseNames();
        this.browseName = browseNames.get(browseNames.size()-1);
        this.description = description;
        this.type = type;
        this.def = def;
        this.variable = variable;
    }

    public String getNid() {
        return nid;
    }

    public String getDisplayName() {
        return name;
    }
    
    public String getBrowseName() {
        return browseName;
    }

    public String getType() {
        return type;
    }

    public Object getDefaultValue() {
        return def;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "{" + name + ", " + browseName + ", " + type + ", " + description + ", " + def + "}";
    }

    public NodePath getNodePath() {
        return nodePath;
    }

    public boolean isVariable() {
        return variable;
    }   
}
