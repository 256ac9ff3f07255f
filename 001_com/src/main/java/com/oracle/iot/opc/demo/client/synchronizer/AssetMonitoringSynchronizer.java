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

/**
 * Mirrors OPC UA structure templates into asset monitoring. setup builds one device model and
 * asset type per template path, sync creates one asset per matching node, and clean deletes what
 * was registered.
 */
public class AssetMonitoringSynchronizer extends AppSynchronizer {

	private final static String IOT_AM_ASSET = "Asset";
	private final static String IOT_AM_ASSET_TYPE = "AssetType";

	@Override
	public void setup(SyncConfig syncConfig) throws TemplateNotExistException, AttributeNotFoundException {
		String syncName = syncConfig.getSyncName();
		Set<String> paths = syncConfig.getTemplatePaths();
		logger.info("setup: paths = " + paths);
		// A path that already has a sync record is skipped, so running setup again does not
		// recreate its models.
		for (String path : paths) {
			SyncRecord syncRecord =
					persistenceManager.getSyncRecordFromPath(syncConfig.getSyncName(),path);
			if (syncRecord!= null){
				logger.info("Sync Config for "+path+" is already set up");
				continue;
			}

			OpcUaTypeDefinition definition = serverAccessManager.getStructureByIdentifier(path).getTypeDefinition();
			logger.info("definition = " + definition);
			logger.info("OPC UA display name: " + definition.getDisplayName());
			logger.info("OPC UA description: " + definition.getDescription());
			logger.info("OPC UA node id: " + definition.getNodeId());

			// Create the Device Model
			String deviceModelURN = getDeviceModelURN(path, syncConfig.getIotAppName());
			List<OpcUaField> fields = definition.getFields();
			createDeviceModel(syncConfig.getIotAppName(),deviceModelURN, fields);

			// The sync record is written only after the device model and asset type are created,
			// so if creation throws, no record is written and the next setup retries the path.
			Map<String,IOTAttribute> attributeDefinitionsMap =
					createAssetType(syncConfig.getSyncName(),definition.getNodeId(),deviceModelURN, fields);
			// add sync record
			persistenceManager.putSyncRecord(syncConfig.getSyncName(),
					definition.toSrcFields(), deviceModelURN, IOT_AM_ASSET);
			persistenceManager.putAttributeDefinition(syncConfig.getSyncName(),
					definition.getNodeId(), attributeDefinitionsMap, deviceModelURN);
		}
	}

	@Override
	public void sync(SyncConfig syncConfig, Gateway gateway) {
		String syncName = syncConfig.getSyncName();
		Set<String> paths = syncConfig.getTemplatePaths();
		logger.info("sync: paths = " + paths);
		for (String path : paths) {
			logger.info("sync(): syncName = "+syncName + " templatPath = "+path);
			SyncRecord syncRecord = persistenceManager.getSyncRecordFromPath(syncName,path);
			logger.info("sync(): syncRecord = "+syncRecord);
			String templateId = syncRecord.getSrcField(0);
			logger.info("sync():  template id: " + templateId);
			// Source field 0 of the record serves as the template id used to find nodes.
			List<OpcUaNode> nodes = searchOpcUaNodes(syncRecord.getSrcField(0));
			logger.info("searchOpcUaNodes() returned "+nodes);
			for (OpcUaNode node : nodes) {
				// Nodes are keyed by browse name under "am", so a second sync skips nodes that
				// already have an asset.
				if (persistenceManager.getModelRegistered(node.getBrowseName(),"am") != null) {
					logger.info("OPC UA Node " + node.getBrowseName() + " already synced.");
					continue;
				}
				String iotAssetName =
						createAsset(syncName,node,syncRecord.getAttributeDefinitions(),
								convertUrnToAssetName(syncRecord.getDeviceModelUrn()),gateway);
				// Registration follows asset creation, so a node whose asset creation throws stays
				// unregistered and is tried again next sync.
				persistenceManager.increaseSyncRecord(templateId);
				persistenceManager.putModelRegistered(syncName,"am",node.getBrowseName(),iotAssetName, IOT_AM_ASSET);
			}
		}
	}

	@Override
	public void clean(SyncConfig syncConfig) {
		cleanDevices(syncConfig);

		Map<String,String> modelMap = persistenceManager.getIotModelsRegistered(syncConfig.getSyncName(),"am");
		for (String iotName :modelMap.keySet()) {
			String iotType = modelMap.get(iotName);
			// The first pass deletes everything except asset types, so assets go before the asset
			// types they were created from.
			if (!iotType.equalsIgnoreCase(IOT_AM_ASSET_TYPE)) {
				String url = IOTCSAccessManager.urlMap.get(iotType);
				logger.info("Delete "+url+" "+iotName+"status: "
						+iotcsAccessManager.deleteAppModel(iotName, url,"am"));
			}
		}
		for (String iotName :modelMap.keySet()) {
			String iotType = modelMap.get(iotName);
			if (iotType.equalsIgnoreCase(IOT_AM_ASSET_TYPE)) {
				String url = IOTCSAccessManager.urlMap.get(iotType);
				logger.info("Delete "+url+" "+iotName+"status: "
						+iotcsAccessManager.deleteAppModel(iotName, url,"am"));
			}
		}
	}

	/**
	 * Returns the attribute map so it can be stored with the record and reused by sync to build
	 * assets.
	 */
	private Map<String,IOTAttribute>  createAssetType(String syncName, String templateId,String deviceModelUrn,
											 List<OpcUaField> fields){
		logger.info("Creating AssetType: urn = "+deviceModelUrn);

		Map<String,IOTAttribute> assetTypeAttributeMap=  convertOpcUaToIOTAttribute(deviceModelUrn,fields);

		AssetType assetType = new AssetType();
		assetType.setName(convertUrnToAssetName(deviceModelUrn));
		assetType.setDescription("Asset Type for OPC UA Value: "+ deviceModelUrn);
		List<IOTAttribute> attributeList = new ArrayList<>();
		attributeList.addAll(assetTypeAttributeMap.values());
		assetType.setAttributes(attributeList);
		iotcsAccessManager.createAssetType(assetType);

		return assetTypeAttributeMap;
	}

	/**
	 * Utility to convert a URN to a valid IoT-CS Attribute name
	 * @param deviceModelUrn
	 * @return Compatible Attribute Name
	 */
	public static String convertUrnToName(String deviceModelUrn) {
		// For example, "urn:a:b" becomes "urn_a_b", and convertUrnToAssetName gives "opc-urn_a_b".
		return deviceModelUrn.replaceAll(":", "_");
	}

	public static String convertUrnToAssetName(String deviceModelUrn){
		return "opc-"+convertUrnToName(deviceModelUrn);
	}

	private String createAsset(String syncName, OpcUaNode node, Map<String,IOTAttribute> attributeDefinitionsMap,
							 String assetType, Gateway gateway) {
		List<IOTAttribute> attributeDefinitions = new ArrayList<>();
		attributeDefinitions.addAll(attributeDefinitionsMap.values());
		Asset asset = new Asset();
		asset.setName(Utils.toCompatibleAttributeName(node.getDisplayName()));
		asset.setType(assetType);

		List<IOTAttribute> assetAttributes = new ArrayList<>();

		for (IOTAttribute attributeDefinition : attributeDefinitions) {
			IOTAttribute assetAttribute = new IOTAttribute();
			String attributeName = attributeDefinition.getName();
			assetAttribute.setName(attributeName);

			// Only DEVICE attributes are carried onto the asset; others are dropped even though
			// their name was set.
			if (attributeDefinition.getType() != IOTAttribute.ValueType.DEVICE) {
				continue;
			}
			logger.info("ASSET Attribute Name: " + attributeName);
			OpcUaValue value = getAttributeValue(node.getValues(),attributeName);
			// An attribute with no matching node value is left off the asset.
			if (value != null)
			{
				logger.info("ASSET Attribute OpcUaPoint Name: " + value.getName());
				Map<Integer, String> connectionParams = new HashMap<>();
				// Key 0 carries the value's node id and key 1 a fixed string.
				connectionParams.put(0, value.getNodeId());
				connectionParams.put(1, "dummyURl");
				ActivationRequest request = new ActivationRequest(attributeName, attributeDefinition.getDeviceModel(),
						connectionParams, "dummyUnit", syncName);
				// Each attribute gets its own indirectly connected device, whose id becomes the
				// attribute value.
				String deviceId = gateway.registerIndirectlyConnectedDevice(request);
				assetAttribute.setValue(deviceId);
				assetAttribute.setType(IOTAttribute.ValueType.DEVICE);
				assetAttributes.add(assetAttribute);
			}
		}
		asset.setAttributes(assetAttributes);
		return iotcsAccessManager.createAsset(asset);
	}



	private OpcUaValue getAttributeValue(List<OpcUaValue> values, String name){
		logger.debug("getAttributeValue(): values = "+values+" name = "+name);
		for(OpcUaValue value : values){
			// Value names are converted before comparing, so name must already be in compatible
			// form; the first match wins and null means none matched.
			if(name.equals(Utils.toCompatibleAttributeName(value.getName()))){
				logger.debug("getAttributeValue(): returning value = "+value);
				return value;
			}
		}
		logger.debug("getAttributeValue(): returning null");
		return null;
	}

}
