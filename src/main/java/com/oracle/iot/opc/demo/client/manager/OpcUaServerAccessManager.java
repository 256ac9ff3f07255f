/*
 * Serves OPC-UA nodes, values, attribute fields and type definitions by wrapping the lookups
 * inherited from OpcClient, which is built from the integrator config. Single results come back
 * wrapped in OpcUaObject, while the typed list and map methods return the inherited results
 * directly. Type searches first collect the matching node ids and then fetch each node one at a
 * time, dropping ids that yield no node.
 */
package com.oracle.iot.opc.demo.client.manager;

import com.oracle.iot.opc.demo.client.models.opcua.NodePath;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaField;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaNode;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaObject;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaValue;
import com.oracle.iot.opc.demo.client.models.persistence.IntegratorConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Access to the nodes, values and type definitions of an OPC-UA server.
 */
public class OpcUaServerAccessManager extends OpcClient implements SourceServerAccessManager<OpcUaObject> {

    public OpcUaServerAccessManager(IntegratorConfig config) {
        super(config);
    }

    @Override
    public OpcUaObject getObjectByIdentifier(String identifier) {
        return new OpcUaObject(getOpcUaNode(identifier));
    }

    @Override
    public OpcUaObject getValueByIdentifier(String identifier) {
        return new OpcUaObject(getValue(identifier));
    }

    /**
     * Get a list holding the object for the node defined by identifier.
     */
    @Override
    public List<OpcUaObject> getObjectsByIdentifier(String identifier) {
        // The list always has exactly one element, because the lookup result is wrapped and added
        // without any check.
        List<OpcUaObject> nodes = new ArrayList<>();
        nodes.add(new OpcUaObject(getOpcUaNode(identifier)));
        return nodes;
    }

    public List<OpcUaValue> getValuesByIdentifier(String identifier) {
        return getValues(identifier);
    }

    public List<OpcUaNode> getNodesByTypeIdentifier(String identifier) {
        // Passes a null root to the id search and -1 as the limit; the list size never equals -1,
        // so every matching node is fetched.
        return getNodesByTypeIdentifier(identifier, null, -1);
    }

    public List<OpcUaNode> getNodesByTypeIdentifier(String identifier, String rootIdentifier, int limit) {
        List<OpcUaNode> nodes = new ArrayList<>();
        List<String> ids =  getAllNodesWithType(identifier, rootIdentifier);
        for (String id : ids){
            OpcUaNode node = getOpcUaNode(id);
            // Ids whose lookup yields null are skipped and do not count toward the limit.
            if (node != null) {
                nodes.add(node);
            }
            // Checked after each id, so with a limit of 3 the loop stops as soon as the third node
            // is added and the remaining ids are never fetched.
            if (nodes.size() == limit) {
                break;
            }
        }
        // Debug logs the number of matching ids and info logs the number of nodes kept, so a gap
        // between the two shows lookups that returned null.
        logger.debug("getNodesByTypeIdentifier('" + identifier + "'): (" + ids.size() + ")");
        logger.info("getNodesByTypeIdentifier('" + identifier + "'): (" + nodes.size() + ")");
        return nodes;
    }

    @Override
    public List<OpcUaObject> getAttributesByIdentifier(String identifier) {
        OpcUaNode node = getOpcUaNode(identifier);
        logger.debug("getOpcUaTemplateAttributes(): " + node);
        // Needs a node for the identifier, because its values are read without a null check; each
        // value is converted to an OpcUaObject.
        List<OpcUaObject> values = OpcUaObject.convertList(node.getValues());
        for (OpcUaObject value : values) {
            logger.debug("getAttributesByIdentifier():     " + value.getValue());
        }
        return values;
    }

    public Map<NodePath, OpcUaField> getAttributesByIdentifier(String nodeId, Collection<NodePath> nodePaths) {
        return getOpcUaFields(nodeId, nodePaths);
    }

    @Override
    public OpcUaObject getStructureByIdentifier(String identifier) {
        return new OpcUaObject(getOpcUaTypeDefinition(identifier));
    }
}
