package com.oracle.iot.opc.demo.client.synchronizer;

import com.oracle.iot.opc.demo.client.Gateway;
import com.oracle.iot.opc.demo.client.exception.AttributeNotFoundException;
import com.oracle.iot.opc.demo.client.exception.TemplateNotExistException;
import com.oracle.iot.opc.demo.client.manager.IOTCSAccessManager;
import com.oracle.iot.opc.demo.client.manager.MappingManager;
import com.oracle.iot.opc.demo.client.models.iot.ActivationRequest;
import com.oracle.iot.opc.demo.client.models.iot.pm.BaseModel;
import com.oracle.iot.opc.demo.client.models.iot.pm.Factory;
import com.oracle.iot.opc.demo.client.models.iot.pm.FactoryFloorPlan;
import com.oracle.iot.opc.demo.client.models.iot.pm.FactoryManager;
import com.oracle.iot.opc.demo.client.models.iot.pm.Machine;
import com.oracle.iot.opc.demo.client.models.iot.pm.MachineType;
import com.oracle.iot.opc.demo.client.models.iot.pm.MaintenanceSchedule;
import com.oracle.iot.opc.demo.client.models.iot.pm.PMAttribute;
import com.oracle.iot.opc.demo.client.models.iot.pm.Product;
import com.oracle.iot.opc.demo.client.models.iot.pm.ProductionLine;
import com.oracle.iot.opc.demo.client.models.iot.pm.ProductionPlan;
import com.oracle.iot.opc.demo.client.models.iot.pm.RoutingTask;
import com.oracle.iot.opc.demo.client.models.opcua.NodePath;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaField;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaNode;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaTypeDefinition;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaValue;
import com.oracle.iot.opc.demo.client.models.persistence.SyncConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncRecord;
import com.oracle.iot.opc.demo.client.util.Utils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Production Monitoring Synchronizer sets up AF Templates to Machine Type
 * device model and creates respective indirectly connected devices based on the
 * elements of that template.
 * 
 */
public class ProductionMonitoringSynchronizer extends AppSynchronizer {

	/** Constants **/
	private static final String IOT_PM_MACHINE_TYPE = "MachineType";
	private static final String IOT_PM_MACHINE = "Machine";
	private static final String IOT_PM_RULE = "Rule";
	private static final String IOT_PM_PRODUCTION_LINE = "ProductionLine";
	private static final String IOT_PM_PRODUCTION_PLAN = "ProductionPlan";
	private static final String IOT_PM_PRODUCT = "Product";
	private static final String IOT_PM_MAINTENANCE_SCHEDULE = "MaintenanceSchedule";
	private static final String IOT_PM_FACTORY = "Factory";
	private static final String IOT_PM_FACTORY_FLOOR_PLAN = "FactoryFloorPlan";
	private static final String IOT_PM_FACTORY_MANAGER = "FactoryManager";
	private static final String IOT_PM_ROUTING_TASK = "RoutingTask";
	private static final String PM_ATTRIBUTE = "attributes";

	/**
	 * Maps each configured template to its business object and stores the attribute definitions
	 * that sync reads back later. Only MachineType templates get a device model and URN.
	 */
	@Override
	public void setup(SyncConfig syncConfig) throws TemplateNotExistException, AttributeNotFoundException {
		String syncName = syncConfig.getSyncName();
		mappingManager = new MappingManager(syncConfig.getMappingFilePath());
		Map<String, String> afTemplateToBOMap = mappingManager.getAfTemplateToBOMap();
		Map<String, Map<NodePath, String>> templateFieldsMap = mappingManager.getTemplateFieldsMap();
		// get all the templates we need to map to machine types in iot pm
		Set<String> afTemplatePaths = afTemplateToBOMap.keySet();

		for (String templatePath : afTemplatePaths) {

			// get source Type Definition for this OPC UA structure
			OpcUaTypeDefinition definition = serverAccessManager.getStructureByIdentifier(templatePath).getTypeDefinition();
			logger.info("OPC UA Type Definition: " + definition);
			// get mapped fields (attributes) for this template
			Map<NodePath, String> fieldsMap = templateFieldsMap.get(templatePath);
			// get associated attributes from OPC client access
			Map<NodePath, OpcUaField> fields = serverAccessManager.getAttributesByIdentifier(templatePath, fieldsMap.keySet());
			logger.info("setup(): fields = " + fields);

			String iotBO = afTemplateToBOMap.get(templatePath);
			// The URN is filled in only for MachineType templates. For every other business object
			// this initial value is what gets persisted and used as the device model.
			String urn = "";
			if (iotBO.equals(IOT_PM_MACHINE_TYPE)) {
				// extract urn from opc ua definition
				urn = getDeviceModelURN(templatePath, syncConfig.getIotAppName());
				createDeviceModel(syncConfig.getIotAppName(), urn, fields, fieldsMap);
			}

			// put sync relation between OPC UA Structure Definition and Device
			// Model
			persistenceManager.putSyncRecord(syncName, definition.toSrcFields(), urn, iotBO);

			// track and store event attributes
			Map<String, PMAttribute> attributeNameToIOTAttributeMap = convertAFAttributeToPMAttribute(urn, fields, fieldsMap);
			logger.info("setup(): attributeNameToIOTAttributeMap = " + attributeNameToIOTAttributeMap);
			persistenceManager.putPMAttributeDefinition(syncName, definition.getNodeId(), attributeNameToIOTAttributeMap, urn);

			// Both Machine and MachineType templates produce a machine type entity.
			if (iotBO.equals(IOT_PM_MACHINE) || iotBO.equals(IOT_PM_MACHINE_TYPE)) {
				// This runs after putPMAttributeDefinition, so the definitions were handed to
				// persistence before their values are cleared here.
				createMachineType(syncName, definition.getNodeId(), urn, attributeNameToIOTAttributeMap);
			}

			if (iotBO.equals(IOT_PM_MACHINE_TYPE)) {
			}
		}
	}

	@Override
	public void sync(SyncConfig syncConfig, Gateway gateway) {
		String syncName = syncConfig.getSyncName();
		// get sync records mapping AF Templates to machine types
		List<SyncRecord> records = persistenceManager.getPMSyncRecordsFromSyncName(syncName);

		// get sync records for Machine Types
		List<SyncRecord> machineTypeRecords = records.stream()
				.filter(r -> r.getIotBO().equalsIgnoreCase(IOT_PM_MACHINE_TYPE))
				.collect(Collectors.toList());
		// Only MachineType records are synchronised. Records with other business objects are
		// loaded but filtered out above.
		syncMachineTypes(machineTypeRecords, syncConfig, syncName, gateway);
	}

	/**
	 * Cleans devices synced from AF structure and iot pm artefacts synced from
	 * AF Templates
	 * 
	 * @param syncConfig
	 *            sync configuration to clean
	 */
	@Override
	public void clean(SyncConfig syncConfig) {
		// Devices are removed before the pm models that reference them.
		cleanDevices(syncConfig);
		Map<String, String> modelsToClean = persistenceManager.getIotModelsRegistered(syncConfig.getSyncName(),
				"pm");
		for (String key : modelsToClean.keySet()) {
			String type = modelsToClean.get(key);
			// FactoryManager and FactoryFloorPlan registrations are never deleted here. The other
			// types are translated through urlMap into the kind passed to deleteAppModel.
			if (!type.equalsIgnoreCase(ProductionMonitoringSynchronizer.IOT_PM_FACTORY_MANAGER)
					&& !type.equalsIgnoreCase(ProductionMonitoringSynchronizer.IOT_PM_FACTORY_FLOOR_PLAN)) {
				type = IOTCSAccessManager.urlMap.get(type);
				logger.info("Delete " + type + " " + key + " status: "
						+ iotcsAccessManager.deleteAppModel(key, type, "pm"));
			}
		}
	}

	private void createMachineType(String syncName, String nodeId, String urn, Map<String, PMAttribute> PMAttributeMap) {
		String iotBO = IOT_PM_MACHINE_TYPE;
		MachineType machineType = new MachineType();
		machineType.setName(convertUrnToName(urn));
		machineType.setDescription("Machine Type for OPC UA Type Definition: " + urn);
		List<PMAttribute> attributeList = new ArrayList<PMAttribute>();
		logger.info("createMachineType(): PMAttributeMap(" + PMAttributeMap.size() + ") = " + PMAttributeMap);
		for (String afAttributeName : PMAttributeMap.keySet()) {
			PMAttribute pmAttr = PMAttributeMap.get(afAttributeName);
			attributeList.add(pmAttr);
		}

		// a machine type only carries attribute definitions, so clear the
		// values; they are set per machine instance.
		attributeList.forEach(attr -> {
			// The list holds the same PMAttribute objects as the map passed in, so the caller's
			// map also sees null values once this runs.
			attr.setValue(null);
		});

		machineType.setAttributes(attributeList);
		String machineTypeId = iotcsAccessManager.createBaseModel(machineType, iotBO);
		logger.info("createMachineType(): created machine type " + machineTypeId);
		// createMachine finds the machine type through the sync record's first source field, so
		// the key stored here has to match that lookup.
		persistenceManager.putModelRegistered(syncName, "pm", nodeId, machineTypeId, iotBO);
	}

	private String convertUrnToName(String urn) {
		// Colons and hyphens both become underscores, so "urn:acme:pump-x" turns into
		// "urn_acme_pump_x"; two URNs that differ only in those characters produce the same
		// machine type name.
		return urn.replaceAll("[:-]", "_");
	}

	private void syncMachineTypes(List<SyncRecord> records, SyncConfig syncConfig, String syncName, Gateway gateway) {

		if (records == null || records.isEmpty()) {
			return;
		}

		for (SyncRecord syncRecord : records) {
			String templateName = syncRecord.getSrcField(0);
			List<OpcUaNode> nodes = searchOpcUaNodes(templateName);
			logger.info("searchOpcUaNodes() returned " + nodes.size() + " nodes.");
			int nodeCount = 0;
			for (OpcUaNode node : nodes) {
				logger.info("syncMachineTypes(): node(" + nodeCount++ + ") = " + node);
				// A node that already has a registered model is skipped, so running sync again
				// only creates machines for new nodes.
				if (persistenceManager.getModelRegistered(node.getNodeId(), "pm") != null) {
					logger.info("OPC UA Node " + node.getNodeId() + " already synced.");
					continue;
				}
				
				BaseModel model = null;
				try {
					model = createMachine(node, syncRecord, syncName, gateway);
				} catch (Exception e) {
					logger.error("Failed to create MACHINE.", e);
					// Any failure here stops the whole run. Machines registered before the failure
					// stay registered and are skipped on the next run.
					throw new RuntimeException(e);
				}

				// The machine model is created first and recorded only when it succeeds. Device
				// registration in createMachine has already taken place by then.
				String pmEntityId = iotcsAccessManager.createBaseModel(model, IOT_PM_MACHINE);
				logger.info("PM Entity Id: " + pmEntityId);
				persistenceManager.putModelRegistered(syncName, "pm", node.getNodeId(), pmEntityId, IOT_PM_MACHINE);
				persistenceManager.increaseSyncRecord(syncRecord.getSrcField(0));
			}
		}
	}

	private void syncPMBaseModels(List<SyncRecord> records, String syncName, Gateway gateway) {
		if (records == null || records.isEmpty()) {
			return;
		}

		for (SyncRecord syncRecord : records) {
			String templateName = syncRecord.getSrcField(0);
			String iotBO = syncRecord.getIotBO();
			List<OpcUaNode> nodes = searchOpcUaNodes(templateName);
			for (OpcUaNode node : nodes) {
				if (persistenceManager.getModelRegistered(node.getNodeId(), "pm") != null) {
					logger.info("OPC UA Node " + node.getNodeId() + " already synced.");
					continue;
				}
				BaseModel baseModel = null;
				try {
					baseModel = createPMModelBasedOnClassAndAsset(node, syncRecord, syncName, gateway);
					String pmEntityId = iotcsAccessManager.createBaseModel(baseModel, iotBO);
					logger.info("PM Entity Id: " + pmEntityId);
					persistenceManager.putModelRegistered(syncName, "pm", node.getNodeId(), pmEntityId, iotBO);
					persistenceManager.increaseSyncRecord(syncRecord.getSrcField(0));
				} catch (IllegalAccessException e) {
					logger.error(e.getMessage());
					logger.error(e.getStackTrace());
				} catch (NoSuchFieldException e) {
					logger.error(e.getMessage());
					logger.error(e.getStackTrace().toString());
					e.printStackTrace();
				} catch (ParseException e) {
					logger.error(e.getMessage());
					logger.error(e.getStackTrace());
				} catch (Exception e) {
					logger.error(e.getMessage());
					logger.error(e.getStackTrace());
				}
			}
		}
	}

	private void syncPMCSVModels(List<SyncRecord> records, String syncName) {
		if (records == null || records.isEmpty()) {
			return;
		}

		for (SyncRecord syncRecord : records) {
			syncRecord.getSrcField(1);
			String iotBO = syncRecord.getIotBO();
			List<OpcUaNode> afAssets = searchOpcUaNodes(syncRecord.getSrcField(0));
			for (OpcUaNode afAsset : afAssets) {
				BaseModel baseModel;
				try {
					baseModel = createPMCSVFileOnClassAndAsset(afAsset, syncRecord);
					File csvFile = null;
					if (baseModel instanceof RoutingTask) {
						csvFile = iotcsAccessManager.givenCSVForNewRouting(baseModel);
					} else if (baseModel instanceof ProductionLine) {
						csvFile = iotcsAccessManager.givenCSVForNewProductionLine(baseModel);
					} else if (baseModel instanceof ProductionPlan) {
						csvFile = iotcsAccessManager.givenCSVForNewProductionPlan(baseModel);
					} else if (baseModel instanceof MaintenanceSchedule) {
						csvFile = iotcsAccessManager.givenCSVForNewMaintenanceSchedule(baseModel);
					}
					// urlMap turns the business object name into the import target for the CSV.
					int status = iotcsAccessManager.whenImportingCSV(csvFile, IOTCSAccessManager.urlMap.get(iotBO));
					persistenceManager.increaseSyncRecord(syncRecord.getSrcField(0));
					logger.info("Import " + iotBO + " with response status " + status);
					// The CSV is removed once the import call returns, whatever status it
					// reported.
					csvFile.delete();
				} catch (IllegalAccessException e) {
					logger.error(e.getMessage());
					logger.error(e.getStackTrace());
				} catch (NoSuchFieldException e) {
					logger.error(e.getMessage());
					logger.error(e.getStackTrace());
				} catch (Exception e) {
					logger.error(e.getMessage());
					logger.error(e.getStackTrace());
				}
			}
		}
	}
	private BaseModel createMachine(OpcUaNode node, SyncRecord syncRecord, String syncName, Gateway gateway)
			throws Exception {

		Map<String, PMAttribute> pmAttributes = syncRecord.getPmAttributeDefinitions();

		BaseModel baseModel = null;
		try {
			baseModel = createBaseModelBasedOnIoTBO(Machine.class);
		} catch (Exception e) {
			logger.error("Unable to create base model.", e);
			throw new RuntimeException("Could not create base model.");
		}

		// name
		baseModel.setField("name", node.getDisplayName());
		// id
		String mid = Utils.toCompatibleAttributeName(node.getNodeId());
		logger.debug("Setting Machine ID to: " + mid);
		baseModel.setField("id", mid);
		// type - model for the machine instance
		String machineTypeId = persistenceManager.getModelRegistered(syncRecord.getSrcField(0), "pm");
		logger.debug("Setting type to: " + machineTypeId);
		baseModel.setField("type", machineTypeId);

		// handle OPC UA values
		List<OpcUaValue> opcAttributes = node.getValues();
		List<PMAttribute> modelAttributes = new ArrayList<PMAttribute>();

		for (OpcUaValue oa : opcAttributes) {
			// for every fields in this node, create a respective indirectly
			// connected
			// device instance and put into respective field.

			if (!pmAttributes.containsKey(oa.getName())) {
				continue;
			}
			// Removing the entry consumes the definition. A later OPC UA value with the same name
			// is skipped, and only definitions with no matching value reach the plain-field loop
			// below.
			PMAttribute iotAttribute = pmAttributes.remove(oa.getName());
			logger.info("createMachine(): iotAttribute = " + iotAttribute);
			// Only VARIABLE values become indirectly connected devices. A matched value of any
			// other type is consumed but never written to the model.
			if ("VARIABLE".equals(oa.getType())) {
				// create a new indirect device and put its id into this
				// field
				Map<Integer, String> map = new HashMap<Integer, String>();
				map.put(0, oa.getNodeId());
				map.put(1, "dummyURl");
				ActivationRequest request = new ActivationRequest(
						oa.getName(),
						iotAttribute.getDeviceModel(),
						map, "dummyUnit", syncName);
				String deviceId = gateway.registerIndirectlyConnectedDevice(request);
				logger.info("Device created: " + deviceId);
				iotAttribute.setValue(deviceId);
				modelAttributes.add(iotAttribute);
			}
		}
		
		// the 'attributes' field is filled from the device attributes collected above;
		// the remaining definitions are set as plain fields
		pmAttributes.remove(PM_ATTRIBUTE);
		// Unmatched definitions are written as ordinary fields using the name and value stored
		// with the definition, not a value read from the node.
		for(String attKey: pmAttributes.keySet()) {
			logger.info("Handling Attribute key: " + attKey);
			PMAttribute pmAttribute = pmAttributes.get(attKey);
			baseModel.setField(pmAttribute.getName(), pmAttribute.getValue());
		}

		if (!modelAttributes.isEmpty()) {
			baseModel.setField(PM_ATTRIBUTE, modelAttributes);
		}
		logger.info("createMachine(): returning baseModel = " + baseModel);
		return baseModel;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private BaseModel createPMModelBasedOnClassAndAsset(OpcUaNode node, SyncRecord syncRecord, String syncName,
			Gateway gateway) throws Exception {
		String iotBO = syncRecord.getIotBO();
		Class pmClass = null;
		BaseModel baseModel = null;
		try {
			// The business object name must equal the simple name of a class in the pm models
			// package. An unknown name leaves baseModel null, which is rejected just below.
			pmClass = Class.forName("com.oracle.iot.opc.demo.client.models.iot.pm." + iotBO);
			baseModel = createBaseModelBasedOnIoTBO(pmClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if (baseModel == null) {
			throw new Exception("Model " + iotBO + " can't be created");
		}
		Map<String, PMAttribute> attributeDefinitionsMap = syncRecord.getPmAttributeDefinitions(); // destination
																									// fields

		// handle base parameters
		if (pmClass == Factory.class || pmClass == Machine.class) {
			// name
			baseModel.setField("name", node.getDisplayName());
			// id
			String id = Utils.toCompatibleAttributeName(node.getNodeId());
			logger.debug("Setting Machine ID to: " + id);
			baseModel.setField("id", id);
		}
		if (pmClass == Machine.class) {
			// type - model for the machine instance
			String machineTypeId = persistenceManager.getModelRegistered(syncRecord.getSrcField(0), "pm");
			baseModel.setField("type", machineTypeId);
		}

		if (pmClass == Factory.class) {
			List<FactoryFloorPlan> planList = new ArrayList<FactoryFloorPlan>();
			FactoryManager manager = null;
			if (manager != null) {
				baseModel.setField("factoryManager", manager);
			}
			if (!planList.isEmpty()) {
				baseModel.setField("floorPlans", planList);
			}
		}

		// handle OPC UA values
		List<OpcUaValue> afAttributes = node.getValues();
		List<PMAttribute> modelAttributes = new ArrayList<PMAttribute>();

		for (OpcUaValue afAttribute : afAttributes) {
			String afAttributeName = afAttribute.getName();
			if (!attributeDefinitionsMap.containsKey(afAttributeName)) {
				continue;
			}
			PMAttribute iotAttribute = attributeDefinitionsMap.get(afAttributeName);
			attributeDefinitionsMap.remove(afAttributeName); // once attribute
																// is used,
																// remove from
																// truth map
			String iotAttributeName = iotAttribute.getName();
			logger.info("OPC UA value name: " + afAttributeName + " IOT Attribute name: " + iotAttributeName);
			// Device registration is limited to machines. A VARIABLE value on any other class is
			// treated as a plain value.
			if (pmClass == Machine.class && "VARIABLE".equals(afAttribute.getType())) {
				// create a new indirect device and put its id into this
				// field
				logger.info("OpcUaValue : " + afAttribute);
				Map<Integer, String> map = new HashMap<Integer, String>();
				map.put(0, afAttribute.getNodeId());
				map.put(1, "dummyURl");
				ActivationRequest request = new ActivationRequest(afAttributeName, iotAttribute.getDeviceModel(), map,
						"dummyUnit", syncName);
				String deviceId = gateway.registerIndirectlyConnectedDevice(request);
				logger.info("Device created: " + deviceId);

				
				// The attribute is renamed to the OPC UA value name, so entries in the attributes
				// list carry source names rather than the mapped target name.
				iotAttribute.setName(afAttributeName);
				iotAttribute.setValue(deviceId);
				modelAttributes.add(iotAttribute);
			} else {
				Object iotAttributeValue = afAttribute.getValue();
				// handle indirect devices (the ones that have attributes field)
				if ((pmClass == Machine.class || pmClass == Product.class)
						&& iotAttributeName.equalsIgnoreCase(PM_ATTRIBUTE)) {
					iotAttribute.setName(afAttributeName);
					iotAttribute.setValue(iotAttributeValue);
					modelAttributes.add(iotAttribute);
				} else {
					baseModel.setField(iotAttributeName, iotAttributeValue);
				}
			}
		}
		
		// Any 'attributes' definition left unmatched is dropped, so the loop below never
		// overwrites the collected list.
		if (attributeDefinitionsMap.containsKey(PM_ATTRIBUTE)) {
			attributeDefinitionsMap.remove(PM_ATTRIBUTE);
		}
		for(String attKey: attributeDefinitionsMap.keySet()) {
			logger.info("Handling Attribute key: " + attKey);
			PMAttribute pmAttribute = attributeDefinitionsMap.get(attKey);
			baseModel.setField(pmAttribute.getName(), pmAttribute.getValue());
		}
		

		// if there is a field indicating indirect device attributes, add this
		// list to the respective field
		if (!modelAttributes.isEmpty()) {
			baseModel.setField(PM_ATTRIBUTE, modelAttributes);
		}

		return baseModel;
	}

	
	private BaseModel createPMCSVFileOnClassAndAsset(OpcUaNode node, SyncRecord syncRecord) throws Exception {
		String iotBO = syncRecord.getIotBO();
		Class pmClass = null;
		BaseModel baseModel = null;
		try {
			pmClass = Class.forName("com.oracle.iot.opc.demo.client.models.iot.pm." + iotBO);
			baseModel = createBaseModelBasedOnIoTBO(pmClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if (baseModel == null) {
			throw new Exception("Model " + iotBO + " can't be created");
		}
		Map<String, PMAttribute> attributeDefinitionsMap = syncRecord.getPmAttributeDefinitions(); // destination
																									// fields

		// handle OPC UA values
		List<OpcUaValue> afAttributes = node.getValues();
		List<PMAttribute> modelAttributes = new ArrayList<PMAttribute>();
		List<String> stringList = new ArrayList<String>();
		for (OpcUaValue afAttribute : afAttributes) {

			String afAttributeName = afAttribute.getName();

			if (!attributeDefinitionsMap.containsKey(afAttributeName)) {
				continue;
			}

			// Unlike the other builders, definitions are not removed here, so the same definition
			// objects are matched again for every asset of the template.
			PMAttribute iotAttribute = attributeDefinitionsMap.get(afAttributeName);
			String iotAttributeName = iotAttribute.getName();
			logger.info("OPC UA value name: " + afAttributeName + " IOT Attribute name: " + iotAttributeName);
			Object iotAttributeValue = afAttribute.getValue();
			// handle indirect devices
			if (pmClass == RoutingTask.class && iotAttributeName.equalsIgnoreCase(PM_ATTRIBUTE)) {
				iotAttribute.setName(afAttributeName);
				iotAttribute.setValue(iotAttributeValue);
				modelAttributes.add(iotAttribute);
			} else if (pmClass == RoutingTask.class && iotAttributeName.equalsIgnoreCase("machines")) {
				stringList.add(iotAttributeValue.toString());
			} else if (pmClass == MaintenanceSchedule.class && iotAttributeName.equalsIgnoreCase("windows")) {
				stringList.add(iotAttributeValue.toString());
			} else if (pmClass == ProductionLine.class && iotAttributeName.equalsIgnoreCase("machines")) {
				stringList.add(iotAttributeValue.toString());

			} else {
				baseModel.setField(iotAttributeName, iotAttributeValue);
			}

		}

		// if there is a field indicating indirect device attributes, add this
		// list to the respective field
		if (!modelAttributes.isEmpty()) {
			baseModel.setField(PM_ATTRIBUTE, modelAttributes);
		}

		// The collected list is written to 'machines' only for RoutingTask and ProductionLine.
		if (!stringList.isEmpty() && (pmClass == RoutingTask.class || pmClass == ProductionLine.class)) {
			baseModel.setField("machines", stringList);
		}

		return baseModel;
	}

	private Map<String, PMAttribute> convertAFAttributeToPMAttribute(String urn, Map<NodePath, OpcUaField> fields,
			Map<NodePath, String> fieldsMap) {
		logger.info("convertAFAttributeToPMAttribute(): fields = " + fields);
		logger.info("convertAFAttributeToPMAttribute(): fieldsMap = " + fieldsMap);
		Map<String, PMAttribute> pmAttributeHashMap = new HashMap<String, PMAttribute>();

		for (NodePath nodePath : fieldsMap.keySet()) {
			OpcUaField opcField = fields.get(nodePath);// get the field
			PMAttribute pmAttribute = new PMAttribute();
			String iotAttributeName = fieldsMap.get(nodePath); // returns
																// destination
																// attribute
																// name on pm
			if (iotAttributeName == null) {
				// Paths mapped to no target name produce no definition.
				continue;
			}
			pmAttribute.setName(iotAttributeName);
			// define if we are creating a Device attribute or not
			if (opcField.isVariable()) {
				pmAttribute.setType(PMAttribute.ValueType.DEVICE);
				pmAttribute.setDeviceModel(urn);
			} else {
				setPmAttributeType(pmAttribute, opcField);
			}

			// Definitions are keyed by OPC UA display name, which is matched against OpcUaValue
			// names during sync. With duplicate display names, the last path read wins.
			pmAttributeHashMap.put(opcField.getDisplayName(), pmAttribute);
		}

		return pmAttributeHashMap;
	}

	/**
	 * Type names are matched case-sensitively. Only the exact string "DATETIME" gives DATE, and
	 * any other unlisted type falls through to STRING.
	 */
	private void setPmAttributeType(PMAttribute da, OpcUaField aa) {

		switch (aa.getType()) {
		case "Double":
			da.setType(PMAttribute.ValueType.NUMBER);
			break;
		case "Boolean":
			da.setType(PMAttribute.ValueType.BOOLEAN);
			break;
		case "Int64":
		case "Int32":
		case "Int16":
			da.setType(PMAttribute.ValueType.INTEGER);
			break;
		case "DATETIME":
			da.setType(PMAttribute.ValueType.DATE);
			break;
		default:
			// The whole type name must be word characters ending in "Array". "DoubleArray" gives
			// LIST, while a bare "Array" gives STRING.
			if (aa.getType().matches("\\w+Array")) {
				da.setType(PMAttribute.ValueType.LIST);
			} else {
				da.setType(PMAttribute.ValueType.STRING);
			}
			break;
		}
	}

	/**
	 * Requires a no-argument constructor. Any reflection failure is logged and yields null rather
	 * than an exception, so callers must check the result.
	 */
	private BaseModel createBaseModelBasedOnIoTBO(Class pmClass) {
		Constructor defaultConstructor;
		try {
			defaultConstructor = pmClass.getDeclaredConstructor();
			return (BaseModel) defaultConstructor.newInstance();
		} catch (NoSuchMethodException e) {
			logger.error(e.getMessage());
			logger.error(e.getStackTrace());
		} catch (InstantiationException e) {
			logger.error(e.getMessage());
			logger.error(e.getStackTrace());
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage());
			logger.error(e.getStackTrace());
		} catch (InvocationTargetException e) {
			logger.error(e.getMessage());
			logger.error(e.getStackTrace());
		}
		return null;
	}

}
