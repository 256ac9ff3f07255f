/*
 * Mirrors OPC UA item types and their nodes into the IoT asset monitoring application, using the
 * persistence, server access and IoT access managers it inherits. For each configured template
 * path, setup() turns the OPC UA type definition into a device model and an asset type, then
 * stores a sync record and the attribute definitions. sync() relies on those stored records, so
 * setup() must have run for the same sync name first. For each matching node not yet registered,
 * sync() registers devices through the gateway and creates one asset. clean() deletes devices,
 * then assets, then asset types.
 */
package com.oracle.iot.opc.demo.client.synchronizer;

import com.oracle.iot.opc.demo.client.Gateway;
import com.oracle.iot.opc.demo.client.exception.AttributeNotFoundException;
import com.oracle.iot.opc.demo.client.exception.TemplateNotExistException;
import com.oracle.iot.opc.demo.client.manager.IOTCSAccessManager;
import com.oracle.iot.opc.demo.client.models.iot.ActivationRequest;
import com.oracle.iot.opc.demo.client.models.iot.Asset;
import com.oracle.iot.opc.demo.client.models.iot.AssetType;
import com.oracle.iot.opc.demo.client.models.iot.IOTAttribute;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaField;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaNode;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaTypeDefinition;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaValue;
import com.oracle.iot.opc.demo.client.models.persistence.SyncConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncRecord;
import com.oracle.iot.opc.demo.client.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssetMonitoringSynchronizer extends AppSynchronizer {

    /**
     * Label recorded for both sync records and registered nodes; clean() compares stored labels
     * against IOT_AM_ASSET_TYPE to split deletion into two passes.
     */
    private static final String IOT_AM_ASSET = "Asset";
    private static final String IOT_AM_ASSET_TYPE = "AssetType";

    /**
     * CSV-driven setup is not offered by this synchronizer, so both CSV entry points throw
     * UnsupportedOperationException.
     */
    @Override
    public void csvParse(String filepath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void csvSetup(SyncConfig syncConfig, String filepath, Gateway gateway, String factory) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setup(SyncConfig syncConfig) throws TemplateNotExistException, AttributeNotFoundException {

        String syncName = syncConfig.getSyncName();

        /*
          paths are the pathnames which select fields of OPC UA item types.
         */
        Set<String> paths = syncConfig.getTemplatePaths();
        logger.info("setup: paths = " + paths);

        for (String path : paths) {

            // A path that already has a sync record is skipped, so running setup again creates no
            // second device model or asset type for it.
            if (persistenceManager.getSyncRecordFromPath(syncName,
                     path) != null) {
                    logger.info("Sync Config for " + path + " is already set up");
                } else {

                    // The path is resolved to an OPC UA structure, and the fields of its type
                    // definition drive both the device model and the asset type below.
                    OpcUaTypeDefinition itemTypeDefinition =
                            serverAccessManager.getStructureByIdentifier(path).getTypeDefinition();
                    logger.info("definition = " + itemTypeDefinition);
                    logger.info("OPC UA display name: " + itemTypeDefinition.getDisplayName());
                    logger.info("OPC UA description: " + itemTypeDefinition.getDescription());
                    logger.info("OPC UA node id: " + itemTypeDefinition.getNodeId());

                    // The same URN is passed to the device model, the asset type and the sync
                    // record, which keeps the three linked.
                    String deviceModelUrn = getDeviceModelURN(path, syncConfig.getIotAppName());
                    List<OpcUaField> opcUaFields = itemTypeDefinition.getFields();
                    createDeviceModel(syncConfig.getIotAppName(), deviceModelUrn, opcUaFields);
                    Map<String, IOTAttribute> attributeDefinitionsMap = createAssetType(syncConfig.getSyncName(),
                            itemTypeDefinition.getNodeId(), deviceModelUrn,
                            opcUaFields);
                    // The first source field written here is what sync() later reads back as the
                    // template id.
                    persistenceManager.putSyncRecord(syncConfig.getSyncName(),
                            itemTypeDefinition.toSrcFields(),
                            deviceModelUrn, IOT_AM_ASSET);
                    // The attribute definitions are stored beside the URN so that sync() can build
                    // each asset's attributes without asking the server again.
                    persistenceManager.putAttributeDefinition(syncName, itemTypeDefinition.getNodeId(),
                            attributeDefinitionsMap, deviceModelUrn);


                }
        } // for path
    } // setup

    @Override
    public void sync(SyncConfig config, Gateway gateway, String gatewayId, String nodeRoot, int limit) {
        String syncName = config.getSyncName();

        /*
          paths are the pathnames which select fields of OPC UA item types.
         */
        Set<String> paths = config.getTemplatePaths();
        logger.info("sync: paths = " + paths);
        for (String path : paths) {
            logger.info("sync(): syncName = " + syncName + " templatPath = " + path);
            SyncRecord syncRecord = persistenceManager.getSyncRecordFromPath(
                    syncName, path);

            logger.info("sync(): syncRecord = " + syncRecord);

            // The template id is used both to search for matching nodes and as the key of the
            // per-template counter raised below.
            String templateId = syncRecord.getSrcField(0);
            logger.info("sync():  template id: " + templateId);
            List<OpcUaNode> resourceNodes = searchOpcUaNodes(syncRecord.getSrcField(0),
                    nodeRoot, limit);

            logger.info("searchOpcUaNodes() returned " + resourceNodes);

            for (OpcUaNode node : resourceNodes) {
                // The browse name is the node's key in the "am" registry, so a node registered by
                // an earlier run is skipped instead of getting a duplicate asset.
                String uniqueName = node.getBrowseName();
                // has this node been synchronized?
                if (persistenceManager.getModelRegistered(uniqueName, "am") != null) {
                    logger.info("OPC UA Node " + uniqueName + " already synced.");
                } else {
                    // if not, synchronize this node
                    String assetName = createAsset(syncName,
                            node, syncRecord.getAttributeDefinitions(), convertUrnToAssetName(syncRecord.getDeviceModelUrn()), gateway);
                    // The counter and the registry entry are written only after createAsset has
                    // returned a name.
                    persistenceManager.increaseSyncRecord(templateId);
                    persistenceManager.putModelRegistered(syncName, "am",
                            uniqueName, assetName, IOT_AM_ASSET);
                }
            }
        } // for paths


    }

    @Override
    public void clean(SyncConfig syncConfig) {
        cleanDevices(syncConfig);
        // remove assets first, then asset types
        Map<String, String> assets = persistenceManager.getIotModelsRegistered(syncConfig.getSyncName(), "am");
        // The first pass deletes every entry whose label is not AssetType, compared
        // case-insensitively. urlMap turns the stored label into the type argument that
        // deleteAppModel expects.
        for (String iotModelName: assets.keySet()) {
            String type = assets.get(iotModelName);
            if (!type.equalsIgnoreCase(IOT_AM_ASSET_TYPE)) {
                type = IOTCSAccessManager.urlMap.get(type);
                logger.info("Delete " + type +  " " + iotModelName + "status: " +
                        iotcsAccessManager.deleteAppModel(iotModelName, type, "am"));
            }
        }

        // The second pass deletes only the AssetType entries, once the assets that use them are
        // gone.
        for (String iotModelName: assets.keySet()) {
            String type = assets.get(iotModelName);
            if (type.equalsIgnoreCase(IOT_AM_ASSET_TYPE)) {
                type = IOTCSAccessManager.urlMap.get(type);
                logger.info("Delete " + type +  " " + iotModelName + "status: " +
                        iotcsAccessManager.deleteAppModel(iotModelName, type, "am"));
            }
        }

    } // clean

    // --------------- private helper methods ---------------------
    private Map<String, IOTAttribute> createAssetType(String syncName, String templateId, String urn, List<OpcUaField> opcUaFields) {
        // Returns the attribute map rather than the created type, so that setup() can persist the
        // same definitions that were sent to the IoT service.
        logger.info("Creating AssetType: urn = " + urn);

        Map<String, IOTAttribute> assetTypeAttributes = convertOpcUaToIOTAttribute(urn,
                opcUaFields);
        AssetType assetType = new AssetType();
        assetType.setName(convertUrnToAssetName(urn));
        assetType.setDescription("Asset Type for OPC UA Value: " + urn);
        List<IOTAttribute> attributeList = new ArrayList<>();
        attributeList.addAll(assetTypeAttributes.values());
        assetType.setAttributes(attributeList);
        iotcsAccessManager.createAssetType(assetType);
        return assetTypeAttributes;
    }

    /**
     * Replaces every colon, e.g. "urn:x:y" becomes "urn_x_y".
     */
    public static String convertUrnToName(String urn) {
        return urn.replaceAll(":","_");
    }

    /**
     * Adds the "opc-" prefix to the colon-free form, e.g. "urn:x:y" becomes "opc-urn_x_y".
     */
    public static String convertUrnToAssetName(String urn) {
        return "opc-" + convertUrnToName(urn);
    }

    private String createAsset( String syncName,
                                OpcUaNode rootNode,
                                Map<String, IOTAttribute> attributeDefinitionsMap,
                                String assetTypeName, Gateway gateway) {

        List<IOTAttribute> attributeDefinitions = new ArrayList<>();
        attributeDefinitions.addAll(attributeDefinitionsMap.values());
        Asset asset = new Asset();
        // The display name is stripped to letters, digits, hyphen, underscore and tilde before it
        // becomes the asset name.
        asset.setName(Utils.toCompatibleAttributeName(rootNode.getDisplayName()));
        asset.setType(assetTypeName);
        List<IOTAttribute> assetAttributes = new ArrayList<>();
        for (IOTAttribute attributeDefinition : attributeDefinitions) {
            IOTAttribute assetAttribute = new IOTAttribute();
            String attrName = attributeDefinition.getName();
            assetAttribute.setName(attrName);
            // Only DEVICE-type definitions produce asset attributes. Any other type is dropped,
            // and so is a DEVICE definition for which the node has no matching value.
            if (attributeDefinition.getType() == IOTAttribute.ValueType.DEVICE) {
                logger.info("ASSET Attribute Name: " + attrName);
                OpcUaValue point = getAttributeValue(rootNode.getValues(), attrName);
                if (point != null) {
                    logger.info("ASSET Attribute OpcUaPoint Name: " + point.getName());
                    String dmURN = attributeDefinition.getDeviceModel();
                    Map<Integer, String> formats = new HashMap<>();
                    // Slot 0 carries the OPC UA node id of the matched value. Slot 1 and the unit
                    // carry fixed strings.
                    formats.put(0, point.getNodeId());
                    formats.put(1, "dummyURl");
                    String unitID = "dummyUnit";

                    ActivationRequest request = new ActivationRequest(attrName, dmURN, formats, unitID, syncName);
                    // The device id returned by the gateway becomes the attribute's value, which
                    // ties the asset attribute to that indirectly connected device.
                    String deviceId = gateway.registerIndirectlyConnectedDevice(request);
                    assetAttribute.setValue(deviceId);
                    assetAttribute.setType(IOTAttribute.ValueType.DEVICE);
                    assetAttributes.add(assetAttribute);
                }
            }
        }
        asset.setAttributes(assetAttributes);
        // The returned name is what sync() records as the registered model name for the node.
        return iotcsAccessManager.createAsset(asset);
    }

    /**
     * Each value name is filtered through the same compatible-name rule before comparison, so a
     * value named "Temp Sensor" matches the attribute "TempSensor". The first match wins, and null
     * is returned when nothing matches.
     */
    private OpcUaValue getAttributeValue(List<OpcUaValue> values, String name) {
        logger.debug("getAttributeValue(): values = " + values + " name = " + name);
        for (OpcUaValue p : values) {
            if (name.equals(Utils.toCompatibleAttributeName(p.getName()))) {
                logger.debug("getAttributeValue(): returning value = " + p);
                return p;
            }
        }
        logger.debug("getAttributeValue(): returning null");
        return null;
    }




}
