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
 * This class facilitates retrieving information from the source server.
 * <br>
 */
public class OpcUaServerAccessManager
    extends OpcClient
    implements SourceServerAccessManager<OpcUaObject>
{

    /**
     *
     * constructor; takes the source server settings from the configuration.
     * @param config
     */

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

    @Override
    public List<OpcUaObject> getObjectsByIdentifier(String identifier) {
        List<OpcUaObject> nodes = new ArrayList<>();
        nodes.add(new OpcUaObject(getOpcUaNode(identifier)));
        return nodes;
    }

    public List<OpcUaValue> getValuesByIdentifier(String identifier) {
        return getValues(identifier);
    }

    public List<OpcUaNode> getNodesByTypeIdentifier(String identifier) {
        List<OpcUaNode> nodes = new ArrayList<>();
        List<String> ids = getAllNodesWithType(identifier);
        for (String id : ids) {
            nodes.add(getOpcUaNode(id));
        }
        logger.debug("getNodesByTypeIdentifier('" + identifier + "'): (" + ids.size() + ") ids = " + ids);
        return nodes;
    }

    @Override
    public List<OpcUaObject> getAttributesByIdentifier(String identifier) {
        OpcUaNode node = getOpcUaNode(identifier);
        logger.debug("getOpcUaTemplateAttributes(): " + node);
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
