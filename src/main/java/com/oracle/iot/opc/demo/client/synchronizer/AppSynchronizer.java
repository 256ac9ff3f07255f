/*
 * Abstract base for synchronizers that read nodes from an OPC UA server and create matching device
 * models and attributes in the IoT cloud service. All shared state is static: one PersistenceDAO
 * plus the two access managers, which prepareBeforeSetupAndSync rebuilds from the stored sync and
 * integrator configs. That method must run before any helper that touches serverAccessManager or
 * iotcsAccessManager, and every subclass instance sees whichever sync was prepared last. The
 * static init methods record a sync's config values, and subclasses implement setup, sync, the CSV
 * steps and clean. The helpers turn OpcUaField lists, or NodePath-keyed maps, into IOTAttribute
 * lists for device models or into name-keyed maps for asset types, with getTypeAndSetDefaultValue
 * mapping OPC type names to IoT value types.
 */
package com.oracle.iot.opc.demo.client.synchronizer;

import com.oracle.iot.opc.demo.client.Gateway;
import com.oracle.iot.opc.demo.client.exception.AttributeNotFoundException;
import com.oracle.iot.opc.demo.client.exception.TemplateNotExistException;
import com.oracle.iot.opc.demo.client.manager.IOTCSAccessManager;
import com.oracle.iot.opc.demo.client.manager.MappingManager;
import com.oracle.iot.opc.demo.client.manager.OpcUaServerAccessManager;
import com.oracle.iot.opc.demo.client.models.iot.DeviceModel;
import com.oracle.iot.opc.demo.client.models.iot.IOTAttribute;
import com.oracle.iot.opc.demo.client.models.opcua.NodePath;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaField;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaNode;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaObject;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaValue;
import com.oracle.iot.opc.demo.client.models.persistence.DeviceMessagingRecord;
import com.oracle.iot.opc.demo.client.models.persistence.IntegratorConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncConfig;
import com.oracle.iot.opc.demo.client.persistence.PersistenceDAO;
import com.oracle.iot.opc.demo.client.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AppSynchronizer {
    /**
     * Stays null when the integrator config's source server type is 0; reassigned by each
     * prepareBeforeSetupAndSync call.
     */
    protected static OpcUaServerAccessManager serverAccessManager;
    protected static IOTCSAccessManager iotcsAccessManager;
    protected static PersistenceDAO persistenceManager = new PersistenceDAO();
    protected static MappingManager mappingManager;
    final static Logger logger = Logger.getLogger(AppSynchronizer.class);

    /**
     * Stores the sync under configName plus the "iotapp" value; "mapping" and "aft" are written
     * only for non-null paths, so a null path leaves no stored value for that key.
     */
    public static void init(String syncName, String configName, String iotApp, String mapFilePath, String templatePath) {
        persistenceManager.putSyncConfig(syncName, configName);
        persistenceManager.putSyncConfigValue(syncName, "iotapp", iotApp);
        if (mapFilePath != null) {
            persistenceManager.putSyncConfigValue(syncName, "mapping", mapFilePath);
        }
        if (templatePath != null) {
            persistenceManager.putSyncConfigValue(syncName, "aft", templatePath);
        }
    }

    /**
     * Variant for OPC type syncs: stores "iotapp" and, only when non-null, "opctype" instead of
     * the mapping and template paths.
     */
    public static void init(String syncName, String configName, String iotApp, String opctype){
        persistenceManager.putSyncConfig(syncName, configName);
        persistenceManager.putSyncConfigValue(syncName, "iotapp", iotApp);
        if(opctype != null) {
            persistenceManager.putSyncConfigValue(syncName, "opctype", opctype);
        }
    }

    public abstract void setup(SyncConfig syncConfig) throws TemplateNotExistException, AttributeNotFoundException;
    public abstract void sync(SyncConfig syncConfig, Gateway gateway, String factoryOrGatewayId, String nodeRoot, int limit);
    public abstract void csvParse(String filepath);
    public abstract void csvSetup(SyncConfig syncConfig, String filepath, Gateway gateway, String factory);
    public abstract void clean(SyncConfig syncConfig);

    /**
     * Rebuilds the managers for this sync, deletes every recorded device, then deletes one device
     * model and returns its URN; returns null and deletes nothing when the sync has no records.
     * Each delete status is only logged.
     */
    public String cleanDevices(SyncConfig syncConfig) {
        prepareBeforeSetupAndSync(syncConfig.getSyncName());
        List<DeviceMessagingRecord> devicesToDelete = persistenceManager.getSyncedDeviceMessagingRecordList(syncConfig.getSyncName());

        if (devicesToDelete == null || devicesToDelete.size() == 0) {
            return null;
        }

        for (DeviceMessagingRecord record : devicesToDelete) {
            logger.info("Delete device status: " + iotcsAccessManager.deleteDevice(record.getDeviceId()));
        }

        // delete device model
        String urn = devicesToDelete.get(0).getDeviceModelUrn();
        logger.info("Delete device model status: " + iotcsAccessManager.deleteDeviceModel(urn));
        return urn;
    }

    private static OpcUaServerAccessManager createAccessManager(IntegratorConfig sysConfig) {
        // Source server type 0 means no OPC UA server, so the OPC UA helpers cannot be used for
        // such a config.
        if(sysConfig.getSourceServerType() == 0){
            return null;
        }
        return new OpcUaServerAccessManager(sysConfig);
    }

    /**
     * Order matters: the sync config gives the config name, which gives the integrator config,
     * from which both managers are built. Both static fields are overwritten on every call.
     */
    public static SyncConfig prepareBeforeSetupAndSync(final String syncName) {
        SyncConfig syncConfig = persistenceManager.getSyncConfig(syncName);
        String configName = syncConfig.getConfigName();

        IntegratorConfig sysConfig = persistenceManager.getIntegratorConfig(configName);
        serverAccessManager = createAccessManager(sysConfig);

        iotcsAccessManager = new IOTCSAccessManager(sysConfig.getIotcsURL(), sysConfig.getIotcsUser(), sysConfig.getIotcsPwd());

        return syncConfig;
    }

    protected void createDeviceModel(final String iotApp, final String urn,
                                     final List<OpcUaField> fields) {
        List<IOTAttribute> deviceModelAttributes =
                new ArrayList<>(toDeviceModelAttributes(fields));

        // An empty field list creates no model and makes no remote call; name and URN are both set
        // to urn.
        if (!deviceModelAttributes.isEmpty()) {
            DeviceModel deviceModel = new DeviceModel();
            deviceModel.setUrn(urn);
            deviceModel.setName(urn);
            deviceModel.setDescription("Device Model for OPC UA Value: " + urn);
            deviceModel.setAttributes(deviceModelAttributes);
            iotcsAccessManager.createDeviceModel(deviceModel, iotApp);
        }
    }

    protected void createDeviceModel(final String iotApp, final String urn,
                                     final Map<NodePath, OpcUaField> opcFields, final Map<NodePath, String> mapFields) {
        List<IOTAttribute> deviceModelAttributes =
                new ArrayList<>(toDeviceModelAttributes(opcFields, mapFields));

        // Same as the list overload, with attributes built from the NodePath maps.
        if (!deviceModelAttributes.isEmpty()) {
            DeviceModel deviceModel = new DeviceModel();
            deviceModel.setUrn(urn);
            deviceModel.setName(urn);
            deviceModel.setDescription("Device Model for OPC UA Value: " + urn);
            deviceModel.setAttributes(deviceModelAttributes);
            iotcsAccessManager.createDeviceModel(deviceModel, iotApp);
        }
    }

    /**
     * Each field becomes one read-only attribute named from its display name through
     * Utils.toCompatibleAttributeName, with type and default set by getTypeAndSetDefaultValue.
     */
    protected List<IOTAttribute> toDeviceModelAttributes(List<OpcUaField> fields) {
        List<IOTAttribute> deviceModelAttributes = new ArrayList<>();
        for (OpcUaField field : fields) {
            IOTAttribute deviceModelAttribute = new IOTAttribute();
            deviceModelAttribute.setName(Utils.toCompatibleAttributeName(field.getDisplayName()));
            deviceModelAttribute.setDescription(field.getDescription());
            getTypeAndSetDefaultValue(deviceModelAttribute, field);
            deviceModelAttribute.setWritable(false);
            deviceModelAttributes.add(deviceModelAttribute);
        }
        return deviceModelAttributes;
    }

    protected List<IOTAttribute> toDeviceModelAttributes(Map<NodePath,OpcUaField> opcMap, Map<NodePath, String> fileMap) {
        List<IOTAttribute> deviceModelAttributes = new ArrayList<>();
        OpcUaField opcField;
        String fileField;
        // Iterates opcMap's keys in its own order. The attribute name comes from fileMap's entry
        // for the same path, and the description and type come from the OPC field.
        for (NodePath nodePath : opcMap.keySet()) {
            opcField = opcMap.get(nodePath);
            fileField = fileMap.get(nodePath);

            IOTAttribute deviceModelAttribute = new IOTAttribute();
            deviceModelAttribute.setName(Utils.toCompatibleAttributeName(fileField));
            deviceModelAttribute.setDescription(opcField.getDescription());
            getTypeAndSetDefaultValue(deviceModelAttribute, opcField);
            deviceModelAttribute.setWritable(false);
            deviceModelAttributes.add(deviceModelAttribute);
        }
        return deviceModelAttributes;
    }

    protected Map<String, IOTAttribute> convertOpcUaToIOTAttribute(String urn, List<OpcUaField> fields){
        Map<String, IOTAttribute> assetTypeAttributes = new HashMap<>();
        logger.info("convertOpcUaToIOTAttribute(): fields = " + fields);
        // Keys are the raw display names, so of two fields with the same display name only the
        // last one is kept.
        for(OpcUaField field : fields) {
            IOTAttribute assetTypeAttribute = new IOTAttribute();
            assetTypeAttribute.setName(field.getDisplayName());
            assetTypeAttribute.setType(IOTAttribute.ValueType.DEVICE);
            assetTypeAttribute.setDeviceModel(urn);
            assetTypeAttribute.setRequired(false);
            assetTypeAttribute.setUnique(false);

            assetTypeAttributes.put(field.getDisplayName(), assetTypeAttribute);
        }
        logger.info("convertOpcUaToIOTAttribute(): assetTypeAttributes = " + assetTypeAttributes);
        return assetTypeAttributes;
    }

    /**
     * Fields whose NodePath has no mapped name are skipped. VARIABLE fields become DEVICE
     * attributes linked to urn, and other fields get a value type from getTypeAndSetDefaultValue.
     * Map keys are display names while attribute names are the mapped names.
     */
    protected Map<String, IOTAttribute> convertOpcUaToIOTAttribute(String urn, List<OpcUaField> fields, Map<NodePath,String>... fieldMaps){
        Map<String, IOTAttribute> assetTypeAttributes = new HashMap<>();
        for(OpcUaField field : fields) {
            IOTAttribute assetTypeAttribute = new IOTAttribute();
            // At least one map must be passed, since index 0 is read for every field; any further
            // maps are ignored.
            Map<NodePath, String> fieldMap = fieldMaps[0];
            String iotAttributeName = fieldMap.get(field.getNodePath());
            if(iotAttributeName == null){
                continue;
            }
            assetTypeAttribute.setName(iotAttributeName);

            if("VARIABLE".equals(field.getType())) {
                assetTypeAttribute.setType(IOTAttribute.ValueType.DEVICE);
                assetTypeAttribute.setDeviceModel(urn);
                assetTypeAttribute.setRequired(false);
                assetTypeAttribute.setUnique(false);
            } else {
                getTypeAndSetDefaultValue(assetTypeAttribute, field);
            }

            assetTypeAttributes.put(field.getDisplayName(), assetTypeAttribute);
        }

        return assetTypeAttributes;
    }

    /**
     * The OPC type must be non-null. Integer defaults are read as long, so an Int64 default keeps
     * its full range. For Boolean, any text other than "true" (ignoring case) becomes false.
     */
    protected void getTypeAndSetDefaultValue(IOTAttribute da, OpcUaField oa) {
        Object defaultValue = oa.getDefaultValue();

        // A switch on a String uses equals, so the case of the type name must match exactly:
        // "Int32" with default "42" yields INTEGER and 42L, but "int32" falls through to STRING.
        switch (oa.getType()) {
            case "Double":
            case "Number":
                da.setType(IOTAttribute.ValueType.NUMBER);
                if (defaultValue != null) {
                    // For example "3.5" yields 3.5; text that is not a number throws
                    // NumberFormatException.
                    da.setDefaultValue(Double.parseDouble(defaultValue.toString()));
                }
                break;
            case "Boolean":
                da.setType(IOTAttribute.ValueType.BOOLEAN);
                if (defaultValue != null) {
                    da.setDefaultValue(Boolean.parseBoolean(defaultValue.toString()));
                }
                break;
            case "Int64":
            case "Int32":
            case "Int16":
            case "Integer":
                da.setType(IOTAttribute.ValueType.INTEGER);
                if (defaultValue != null) {
                    // Only whole-number text parses: "42" works, while "42.0" throws
                    // NumberFormatException.
                    da.setDefaultValue(Long.parseLong(defaultValue.toString()));
                }
                break;
            case "DATETIME":
            case "DateTime":
                da.setType(IOTAttribute.ValueType.DATE);
                if (defaultValue != null) {
                    // Uses the String-parsing Date constructor, which throws
                    // IllegalArgumentException on text it cannot parse.
                    da.setDefaultValue(new Date(defaultValue.toString()));
                }
                break;
            default:
                // Any type name of one or more word characters ending in "Array", such as
                // "DoubleArray", becomes LIST; "Array" alone does not match and becomes STRING.
                // The default is stored as the raw object.
                if (oa.getType().matches("\\w+Array")) {
                    da.setType(IOTAttribute.ValueType.LIST);
                }
                else {
                    da.setType(IOTAttribute.ValueType.STRING);
                }
                if (defaultValue != null) {
                    da.setDefaultValue(defaultValue);
                }
                break;
        }
    }

    // Backslashes in the template name become ':' and other unsupported characters are dropped
    protected String getDeviceModelURN(String templateName, String appType) {
        return "urn:opcua:" + appType + templateName.replaceAll("\\\\+", ":").replaceAll("[^:a-zA-Z0-9-_~]", "");
    }

    protected List<OpcUaNode> searchOpcUaNodes(String nodeType) {
        logger.debug("searchOpcUaNodes('" + nodeType + "'): ");
        // Needs serverAccessManager set by prepareBeforeSetupAndSync for a config with a non-zero
        // source server type.
        List<OpcUaNode> tempOpcUaNodes = serverAccessManager.getNodesByTypeIdentifier(nodeType);
        // Logs the node list itself, not a count.
        logger.info("searchOpcUaNodes('" + nodeType + "'): found " + tempOpcUaNodes + " nodes.");
        setOpcUaNodesValues(tempOpcUaNodes);
        return tempOpcUaNodes;
    }

    /**
     * Like searchOpcUaNodes(String), searching below nodeRoot (null for the default root) for at
     * most limit nodes (-1 for no limit).
     */
    protected List<OpcUaNode> searchOpcUaNodes(String nodeType, String nodeRoot, int limit) {
        // nodeRoot and limit are handed to the manager unchanged; the resulting nodes get their
        // values filled in the same way as in the other overload.
        List<OpcUaNode> opcUaNodes = serverAccessManager.getNodesByTypeIdentifier(nodeType, nodeRoot, limit);
        logger.info("searchOpcUaNodes('" + nodeType + "'): found " + opcUaNodes + " nodes.");
        setOpcUaNodesValues(opcUaNodes);
        return opcUaNodes;
    }

    private void setOpcUaNodesValues(List<OpcUaNode> nodes) {
        List<OpcUaValue> att;
        // Makes one attribute read on the server per node, and replaces each node's values in
        // place on the list the caller gets back.
        for (OpcUaNode node : nodes) {
            logger.debug("OpcUaNode nodeid: " + node.getNodeId() + " | Description: " + node.getDescription());
            att = OpcUaObject.convertListToValues(serverAccessManager.getAttributesByIdentifier(node.getNodeId()));
            node.setValues(att);
        }
    }
}
