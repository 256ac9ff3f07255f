/*
 * Wraps any result object so callers can ask for it as a value, node, attribute or type
 * definition. Each typed getter checks the wrapped type and throws RuntimeException on a mismatch,
 * including when the wrapped object is null. The static helpers wrap a raw list, or unwrap a
 * wrapped list into values or attributes.
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import java.util.ArrayList;
import java.util.List;

public class OpcUaObject {
    
    private final Object object;        
    
    public OpcUaObject(Object object) {
        this.object = object;
    }
    
    public OpcUaValue getValue() {
        if (object instanceof OpcUaValue) {
            return (OpcUaValue) object;
        } else {
            throw new RuntimeException("Inappropriate type for getValue()");
        }
    }

    public OpcUaNode getNode() {
        if (object instanceof OpcUaNode) {
            return (OpcUaNode) object;
        } else {
            throw new RuntimeException("Inappropriate type for getNode()");
        }
    }

    public OpcUaAttribute getAttribute() {
        if (object instanceof OpcUaAttribute) {
            return (OpcUaAttribute) object;
        } else {
            throw new RuntimeException("Inappropriate type for getAttribute()");
        }
    }

    public OpcUaTypeDefinition getTypeDefinition() {
        if (object instanceof OpcUaTypeDefinition) {
            return (OpcUaTypeDefinition) object;
        } else {
            throw new RuntimeException("Inappropriate type for getTypeDefinition()");
        }
    }
    
    /**
     * Calls toString on the wrapped object, so a null one throws NullPointerException.
     */
    public String getString() {
        return object.toString();
    }
    
    /**
     * Wraps each item in order, null items included, without checking their types.
     */
    public static List<OpcUaObject> convertList(List<?> items) {
        List<OpcUaObject> list = new ArrayList<OpcUaObject>();
        for (Object item : items) {
            list.add(new OpcUaObject(item));
        }
        return list;
    }

    /**
     * Throws on the first element that is not an OpcUaValue, so no partial list is ever returned.
     */
    public static List<OpcUaValue> convertListToValues(List<OpcUaObject> objs) {
        List<OpcUaValue> values = new ArrayList<OpcUaValue>();
        for (OpcUaObject obj : objs) {
            values.add(obj.getValue());
        }
        return values;
    }

    public static List<OpcUaAttribute> convertListToAttributes(List<OpcUaObject> objs) {
        List<OpcUaAttribute> attributes = new ArrayList<OpcUaAttribute>();
        for (OpcUaObject obj : objs) {
            attributes.add(obj.getAttribute());
        }
        return attributes;
    }

}
