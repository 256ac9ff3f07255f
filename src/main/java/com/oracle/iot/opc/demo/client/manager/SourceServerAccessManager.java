package com.oracle.iot.opc.demo.client.manager;

import java.util.List;

/**
 *
 * @param <T> The type returned from access methods.
 *
 */
public interface SourceServerAccessManager<T>  {

    /**
     * Retrieve the specified entity, along with any sub-entities associated with it.
     * @param identifier A unique identifier for the entity to be retrieved.
     * @return The specified entity (DataValue, OpcUaNode, OpcUaTypeDefinition, etc.) or
     * null if not found.
     */
    T getObjectByIdentifier(String identifier);
    T getValueByIdentifier(String identifier);

    List<T> getObjectsByIdentifier(String identifier);

    List<T> getAttributesByIdentifier(String identifier);
    T getStructureByIdentifier(String identifier);

}
