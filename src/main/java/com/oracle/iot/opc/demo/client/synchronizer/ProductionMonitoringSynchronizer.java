/*
 * Turns OPC UA machine structures into Production Monitoring entities: device models, machine
 * types and machines are created through iotcsAccessManager, and their ids, sync records and
 * attribute definitions are kept through persistenceManager. There are two entry paths. On the CSV
 * path, csvParse only validates, and csvSetup builds one device model and machine type from the
 * first row's type and then creates every machine in the file. On the mapping path, setup creates
 * models, sync records, attribute definitions and machine types per template, and sync later
 * searches nodes for each machine-type record and creates machines. Machines are looked up by
 * their registered key before creation, so a rerun skips what already exists, and clean removes
 * devices and most registered instances.
 */
package com.oracle.iot.opc.demo.client.synchronizer;

import com.oracle.iot.opc.demo.client.Gateway;
import com.oracle.iot.opc.demo.client.exception.AttributeNotFoundException;
import com.oracle.iot.opc.demo.client.exception.TemplateNotExistException;
import com.oracle.iot.opc.demo.client.manager.IOTCSAccessManager;
import com.oracle.iot.opc.demo.client.manager.MappingManager;
import com.oracle.iot.opc.demo.client.models.MachineDefinition;
import com.oracle.iot.opc.demo.client.models.MachineTypeDefinition;
import com.oracle.iot.opc.demo.client.models.iot.ActivationRequest;
import com.oracle.iot.opc.demo.client.models.iot.DeviceModel;
import com.oracle.iot.opc.demo.client.models.iot.IOTAttribute;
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
import com.oracle.iot.opc.demo.client.util.OpcUaUtils;
import com.oracle.iot.opc.demo.client.util.Utils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Relies on logger, persistenceManager, serverAccessManager, iotcsAccessManager and
 * mappingManager, which are not declared in this class but used by every path below; setup assigns
 * mappingManager before reading the mapping.
 */
public class ProductionMonitoringSynchronizer extends AppSynchronizer {
    /**
     * Business object names, compared with mapping values and SyncRecord.getIotBO(); because the
     * PM model classes are loaded as the package prefix plus that same name, each constant matches
     * a class's simple name, for example "Machine" and Machine.
     */
    private static final String IOT_PM_FACTORY = "Factory";
    private static final String IOT_PM_FACTORY_FLOOR_PLAN = "FactoryFloorPlan";
    private static final String IOT_PM_FACTORY_MANAGER = "FactoryManager";
    private static final String IOT_PM_MACHINE = "Machine";
    private static final String IOT_PM_MACHINE_TYPE = "MachineType";
    private static final String IOT_PM_MAINTENANCE_SCHEDULE = "MaintenanceSchedule";
    private static final String IOT_PM_PRODUCTION_LINE = "ProductionLine";
    private static final String IOT_PM_PRODUCTION_PLAN = "ProductionPlan";
    private static final String IOT_PM_PRODUCT = "Product";
    private static final String IOT_PM_ROUTING_TASK = "RoutingTask";

    private static final String IOT_PM_RULE = "Rule";

    /**
     * Both a definition key and an IoT attribute name. Definitions named this way are collected
     * into the model's attribute list rather than set as a field, and the entry is dropped before
     * leftover definitions are copied onto the model.
     */
    private static final String PM_ATTRIBUTE = "attributes";

    /**
     * Parses and validates a CSV file of machine definitions.
     *
     * @param filepath
     */
    @Override
    public void csvParse(String filepath) {
        // Validation only: nothing is created or persisted. A bad field name or field id fails
        // through whatever Utils.checkfieldName or OpcUaUtils.parseNodeId throws.
        logger.info("csvParse(): " + filepath);
        File csvFile = new File(filepath);
        List<MachineDefinition> machines = Utils.parseCsvFile(csvFile);
        logger.info("cvsParse: Successfully parsed file " + filepath + ".");
        logger.info("cvsParse: machines = " + machines);
        for (MachineDefinition machine : machines) {
            MachineTypeDefinition machineType = machine.getDefinition();
            for (String fieldName : machineType.getFieldNames()) {
                logger.info("Checking fieldName: " + fieldName);
                Utils.checkfieldName(fieldName);
                logger.info("Checking machine.getFieldId(fieldName): " + machine.getFieldId(fieldName));
                // The per-machine id of the field must parse as an OPC UA node id, since csvSetup
                // later reads and registers devices by it.
                OpcUaUtils.parseNodeId(machine.getFieldId(fieldName));
            }
        }
    }

    @Override
    public void csvSetup(SyncConfig syncConfig, String filepath, Gateway gateway, String factory) {
        // csvSetup does not require csvParse to run first; it re-parses the file itself.
        String syncName = syncConfig.getSyncName();

        //1. parse csv file
        //2. create a device model
        //3. create sync record
        //4. create PM attribute definitions map
        logger.info("csvSetup(): " + filepath);
        File csvFile = new File(filepath);
        List<MachineDefinition> machines = Utils.parseCsvFile(csvFile);
        logger.info("csvSetup(): machines = " + machines);

        // An empty file does nothing. Otherwise only the first machine's type definition is used
        // to build the device model, sync record and machine type, and every parsed machine is
        // then created against that one record.
        if(machines.size() > 0) {
            MachineDefinition machine = machines.get(0);

            // This must run before createDeviceModel, because toDeviceModelAttributes reads the
            // field types that are filled in here from the server.
            setMachineFieldTypes(machine);

            MachineTypeDefinition machineType = machine.getDefinition();
            // Yields the URN even when no device model is created, for example "urn:opcua:pm:pump"
            // for a type named "Pump".
            String urn = createDeviceModel(machineType);

            // For CSV import, every source field of the sync record is the machine type name.
            Map<Integer, String> map = new HashMap<>();
            map.put(0, machineType.getName());
            map.put(1, machineType.getName());
            map.put(2, machineType.getName());

            // Stored under the sync name with business object MachineType, so sync() would also
            // pick this record up.
            persistenceManager.putSyncRecord(syncName, map, urn, IOT_PM_MACHINE_TYPE);

            //4. create PM attribute definitions map
            Map<String, PMAttribute> attributeNameToIOTAttributeMap = convertToPMAttribute(urn, machineType);
            logger.info("csvSetup(): attributeNameToIOTAttributeMap = " + attributeNameToIOTAttributeMap);
            // The definitions are keyed by the machine type name, the same key used to fetch the
            // record on the next step.
            persistenceManager.putPMAttributeDefinition(syncName, machineType.getName(), attributeNameToIOTAttributeMap, urn);

            //5. import machine type (then, create machines)
            SyncRecord syncRecord = persistenceManager.getPMSyncRecordFromName(syncName, machineType.getName());

            // Registers the new machine type's id under the machine type name. createMachine reads
            // it back by that name to set each machine's type, so this call must come before
            // syncMachineTypes.
            createMachineType(machineType.getName(), syncName, machineType.getName(), urn, attributeNameToIOTAttributeMap);

            syncMachineTypes(machines, syncRecord, syncConfig, syncName, gateway, factory);
        }
    }

    /**
     * Resolves the type of each machine field from the OPC UA server and stores it in the machine type definition.
     *
     * @param machine
     */
    protected void setMachineFieldTypes(MachineDefinition machine) {
        // Makes one server read per field. The type string is stored exactly as getValueAndType
        // reports it and is later handed to getAndSetType.
        MachineTypeDefinition machineType = machine.getDefinition();
        for (String fieldName : machineType.getFieldNames()) {
            String nodeId = machine.getFieldId(fieldName);
            machineType.setFieldType(fieldName, serverAccessManager.getValueAndType(nodeId).type);
        }
    }

    /**
     * Reads the mapping file, creates device models, sync records and PM attribute definitions
     * for each mapped template, and creates the Machine Types.
     */
    @Override
    public void setup(SyncConfig syncConfig) throws TemplateNotExistException, AttributeNotFoundException {
        // Each template path in the mapping gets its own sync record and attribute definitions.
        // Only Machine and MachineType templates also get a device model and a machine type.
        String syncName = syncConfig.getSyncName();

        // get Search path from MappingManager
        this.mappingManager = new MappingManager(syncConfig.getMappingFilePath());

        // create Device Models
        Map<String, String> afTemplateToBOMap = mappingManager.getAfTemplateToBOMap();
        // Maps each template path to its node-path → IoT-attribute-name map. Those node paths are
        // the only attributes read from the server below.
        Map<String, Map<NodePath, String>> templateFieldsMap = mappingManager.getTemplateFieldsMap();

        Set<String> afTemplatePaths = afTemplateToBOMap.keySet();
        for (String templatePath : afTemplatePaths) {
            // find the type definition for this template path
            OpcUaTypeDefinition definition = serverAccessManager.getStructureByIdentifier(templatePath).getTypeDefinition();
            logger.info("OPC UA Type Definition: " + definition);

            // attribute paths map
            Map<NodePath, String> fieldsMap = templateFieldsMap.get(templatePath);

            // create values for those specified attribute paths
            Map<NodePath, OpcUaField> fields = serverAccessManager.getAttributesByIdentifier(templatePath, fieldsMap.keySet());
            logger.info("setup(): fields = " + fields);

            // create IOT Base Model for this template path
            String iotBO = afTemplateToBOMap.get(templatePath);
            String urn = "";
            // Only Machine and MachineType templates get a device model, which their machine type
            // names. For other business objects the URN stays empty.
            if (iotBO.equals(IOT_PM_MACHINE) || iotBO.equals(IOT_PM_MACHINE_TYPE)) {
                // get the mapping definition
                urn = getDeviceModelURN(templatePath, syncConfig.getIotAppName());

                createDeviceModel(syncConfig.getIotAppName(), urn, fields, fieldsMap);
            }
            // Source fields come from the type definition. sync() later uses source field 0 both
            // to search nodes and to look up the machine type registered below under
            // definition.getNodeId(), so those two values have to agree.
            persistenceManager.putSyncRecord(syncName, definition.toSrcFields(), urn, iotBO);

            // create PM attribute definitions map
            Map<String, PMAttribute> attributeNameToIOTAttributeMap = convertAFAttributeToPMAttribute(urn, fields, fieldsMap);
            logger.info("setup(): attributeNameToIOTAttributeMap = " + attributeNameToIOTAttributeMap);
            persistenceManager.putPMAttributeDefinition(syncName, definition.getNodeId(), attributeNameToIOTAttributeMap, urn);

            if (iotBO.equals(IOT_PM_MACHINE) || iotBO.equals(IOT_PM_MACHINE_TYPE)) {
                // The machine type name is derived from the URN, for example
                // "urn:opcua:pm:my-pump" becomes "urn_opcua_pm_my_pump".
                createMachineType(convertUrnToName(urn), syncName, definition.getNodeId(), urn, attributeNameToIOTAttributeMap);
            }
            if (iotBO.equals(IOT_PM_MACHINE_TYPE)) {
            }
        }
    }

    /**
     * Creates a Machine for each OPC UA node found for the Machine Type sync records.
     * @param syncConfig
     * @param gateway
     */
    @Override
    public void sync(SyncConfig syncConfig, Gateway gateway, String factoryId, String nodeRoot, int limit) {
        // Requires a prior setup for the same sync name, since the records, attribute definitions
        // and machine type ids come from it.
        String syncName = syncConfig.getSyncName();

        List<SyncRecord> records = persistenceManager.getPMSyncRecordsFromSyncName(syncName);
        // The match is case-insensitive, so a record stored as "machinetype" is also processed.
        // Records for other business objects are not handled here.
        List<SyncRecord> machineTypeRecords = records.stream()
                .filter(r -> r.getIotBO().equalsIgnoreCase(IOT_PM_MACHINE_TYPE))
                .collect(Collectors.toList());
        // nodeRoot and limit are passed unchanged to the node search for every record.
        syncMachineTypes(machineTypeRecords, syncConfig, syncName, gateway, factoryId, nodeRoot, limit);
    }

    /**
     * Deletes the devices and the registered PM instances, except Factory Managers and Factory Floor Plans.
     *
     * @param syncConfig
     */
    @Override
    public void clean(SyncConfig syncConfig) {
        // delete unused devices
        cleanDevices(syncConfig);

        // delete Production Monitoring instances
        Map<String, String> modelsToClean = persistenceManager.getIotModelsRegistered(syncConfig.getSyncName(), "pm");
        for (String key : modelsToClean.keySet()) {
            String type = modelsToClean.get(key);
            // Factory managers and floor plans are kept. Every other type name is translated
            // through IOTCSAccessManager.urlMap into the form deleteAppModel expects.
            if (!type.equalsIgnoreCase(IOT_PM_FACTORY_MANAGER) && !type.equalsIgnoreCase(IOT_PM_FACTORY_FLOOR_PLAN)) {
                type = IOTCSAccessManager.urlMap.get(type);
                logger.info("Delete " + type + " " + key + " status: " + iotcsAccessManager.deleteAppModel(key, type, "pm"));
            }
        }
    }

    /**
     * ============================================
     * Helper methods
     * ============================================
     */

    // called by csvSetup() to create a new device model for a CSV machine type definition
    protected String createDeviceModel(MachineTypeDefinition machineType) {
        // create device model attributes
        List<IOTAttribute> deviceModelAttributes = new ArrayList<>(toDeviceModelAttributes(machineType));
        logger.info("createDeviceModel(): deviceModelAttributes = " + deviceModelAttributes);

        // create device model
        String urn = getDeviceModelURN(machineType);
        // A type with no fields creates no device model, but its URN is still returned and stored
        // in the sync record.
        if (!deviceModelAttributes.isEmpty()) {
            DeviceModel deviceModel = new DeviceModel();
            deviceModel.setUrn(urn);
            deviceModel.setName(urn);
            deviceModel.setDescription("Device Model for OPC UA adhoc: " + machineType);
            deviceModel.setAttributes(deviceModelAttributes);
            int status = iotcsAccessManager.createDeviceModel(deviceModel, "pm");
            // Any status other than 201 Created throws with the server's response text. On the CSV
            // path this happens before the sync record is written, so a failed run leaves nothing
            // persisted.
            if (status != HttpURLConnection.HTTP_CREATED) {
                String response = iotcsAccessManager.getResponseString();
                throw new RuntimeException(response);
            }
        }
        return urn;
    }

    // called by createDeviceModel(MachineTypeDefinition)
    protected List<IOTAttribute> toDeviceModelAttributes(MachineTypeDefinition machineType) {
        // Produces one read-only attribute per field, with the field name used as both name and
        // description and the type taken from the definition.
        List<IOTAttribute> deviceModelAttributes = new ArrayList<>();
        logger.info("toDeviceModelAttributes(MachineTypeDefinition): machineType = " + machineType);
        for (String fieldName : machineType.getFieldNames()) {
            IOTAttribute deviceModelAttribute = new IOTAttribute();
            deviceModelAttribute.setName(fieldName);
            deviceModelAttribute.setDescription(fieldName);
            getAndSetType(deviceModelAttribute, machineType.getFieldType(fieldName));
            deviceModelAttribute.setWritable(false);

            deviceModelAttributes.add(deviceModelAttribute);
        }
        return deviceModelAttributes;
    }

    // called by toDeviceModelAttributes(MachineTypeDefinition) with a field type as OpcClient
    // names it: "Number", "Integer", "Boolean", "DATETIME" or "String"
    protected void getAndSetType(IOTAttribute da, String type) {
        // Wraps the bare type string in an OpcUaField whose other parts are null, so the same
        // type-and-default logic used for server fields can serve CSV fields.
        getTypeAndSetDefaultValue(da, new OpcUaField(null, null, null, type, null));
    }

    // called by createDeviceModel(MachineTypeDefinition)
    protected String getDeviceModelURN(MachineTypeDefinition machineType) {
        // For example, a type named "Pump" gives "urn:opcua:pm:pump". Type names differing only in
        // case therefore share one URN.
        return "urn:opcua:pm:" + machineType.getName().toLowerCase();
    }

    /**
     * create Machine Type Object
     *
     * @param nodeId        - AF Element Template ID
     * @param urn           - Device Model URN
     * @param machineName
     * @param PMAttributeMap
     */
    private void createMachineType(String machineName, String syncName, String nodeId, String urn,
                                   Map<String, PMAttribute> PMAttributeMap) {
        // The entity is always created as a MachineType, whichever business object the mapping
        // named.
        String iotBO = IOT_PM_MACHINE_TYPE;
        MachineType machineType = new MachineType();
        machineType.setName(machineName);
        machineType.setDescription("Machine Type for OPC UA Type Definition: " + urn);
        List<PMAttribute> attributeList = new ArrayList<>();
        logger.info("createMachineType(): PMAttributeMap(" + PMAttributeMap.size() + ") = " + PMAttributeMap);
        for (String afAttributeName : PMAttributeMap.keySet()) {
            PMAttribute pmAttr = PMAttributeMap.get(afAttributeName);
            // Only DEVICE-typed definitions are converted to sensor attributes; all others are
            // added as they are.
            if (pmAttr.getType() == PMAttribute.ValueType.DEVICE) {
                pmAttr = pmAttr.asSensorAttribute();
            }
            attributeList.add(pmAttr);
        }
        // Values are cleared on the objects in the list. Entries that were not converted are the
        // same objects held in PMAttributeMap, so the caller's map sees the cleared values too.
        attributeList.forEach(attr -> attr.setValue(null));
        machineType.setAttributes(attributeList);

        String machineTypeId = iotcsAccessManager.createBaseModel(machineType, iotBO);
        logger.info("createMachineType(): created machine type " + machineTypeId);

        // Registered under nodeId (the machine type name on the CSV path, the definition node id
        // on the mapping path). The createMachine methods resolve a machine's type through this
        // key.
        persistenceManager.putModelRegistered(syncName, "pm", nodeId, machineTypeId, iotBO);
    }

    // called by setup() to create a name based on its PM entity URN
    private String convertUrnToName(String urn) {
        // Colons and hyphens become underscores. For example "urn:opcua:pm:press-1" gives
        // "urn_opcua_pm_press_1".
        return urn.replaceAll("[:\\-]", "_");
    }

    // called by csvSetup() to create a machine for each parsed CSV definition
    private void syncMachineTypes(List<MachineDefinition> machines, SyncRecord syncRecord, SyncConfig syncConfig,
                                  String syncName, Gateway gateway, String factoryId) {
        // A null or empty list returns without touching the server or persistence.
        if (machines == null || machines.isEmpty()) {
            return;
        }
        logger.info("syncMachineTypes(MD[],...): machines.size() = " + machines.size());
        logger.info("syncMachineTypes(MD[],...): machines = " + machines);

        for (MachineDefinition machine : machines) {
            logger.info("syncMachineTypes(MD[],...): machine = " + machine);
            MachineTypeDefinition machineType = machine.getDefinition();

            // A machine is skipped when its name is already registered, so running csvSetup again
            // creates only the new machines.
            if (persistenceManager.getModelRegistered(machine.getName(), "pm") != null) {
                logger.info("OPC UA Node " + machine.getName() + " already synced.");
                continue;
            }

            // create base model
            BaseModel model = null;
            try {
                // Any failure is rethrown and ends the loop. Machines created earlier in the same
                // call stay registered.
                model = createMachine(machine, syncRecord, syncName, gateway, factoryId);
            } catch (Exception e) {
                logger.error("Failed to create MACHINE.", e);
                throw new RuntimeException(e);
            }

            String pmEntityId = iotcsAccessManager.createBaseModel(model, IOT_PM_MACHINE);
            logger.info("PM Entity Id: " + pmEntityId);
            // Registering by machine name right after creation is what makes the skip check above
            // work on later runs.
            persistenceManager.putModelRegistered(syncName, "pm", machine.getName(), pmEntityId, IOT_PM_MACHINE);
            // The counter is keyed by the machine type name, matching the key that
            // createMachineType used.
            persistenceManager.increaseSyncRecord(machineType.getName());
        }
    }

    /**
     * create Production Monitoring instances
     *
     * @param records   - Machine Type sync records
     * @param syncName
     */
    private void syncMachineTypes(List<SyncRecord> records, SyncConfig syncConfig, String syncName, Gateway gateway,
                                  String factoryId, String nodeRoot, int limit) {
        if (records == null || records.isEmpty()) {
            return;
        }

        // create base models
        for (SyncRecord syncRecord : records) {
            // Source field 0 serves as the search template and, inside createMachine, as the key
            // for the machine type id.
            String templateName = syncRecord.getSrcField(0);

            List<OpcUaNode> nodes = searchOpcUaNodes(templateName, nodeRoot, limit);
            logger.info("searchOpcUaNodes() returned " + nodes.size() + " nodes.");
            int nodeCount = 0;
            for (OpcUaNode node : nodes) {
                logger.info("syncMachineTypes(): node(" + (nodeCount++) + ") = " + node);
                // Nodes are deduplicated by node id, the same key registered after creation below.
                if (persistenceManager.getModelRegistered(node.getNodeId(), "pm") != null) {
                    logger.info("OPC UA Node " + node.getNodeId() + " already synced.");
                    continue;
                }

                BaseModel model = null;
                try {
                    // A node that fails stops the whole sync with a RuntimeException. Nodes
                    // handled earlier are already registered and counted.
                    model = createMachine(node, syncRecord, syncName, gateway, factoryId);
                } catch (Exception e) {
                    logger.error("Failed to create MACHINE.", e);
                    throw new RuntimeException(e);
                }

                String pmEntityId = iotcsAccessManager.createBaseModel(model, IOT_PM_MACHINE);
                logger.info("PM Entity Id: " + pmEntityId);
                persistenceManager.putModelRegistered(syncName, "pm", node.getNodeId(), pmEntityId, IOT_PM_MACHINE);
                persistenceManager.increaseSyncRecord(syncRecord.getSrcField(0));
            }
        }
    }

    /**
     * Creates one PM entity per matching node for any business object, using the record's business
     * object name as the type for creation and registration.
     */
    private void syncPMBaseModels(List<SyncRecord> records, String syncName, Gateway gateway) {
        if (records == null || records.isEmpty()) {
            return;
        }

        for (SyncRecord syncRecord : records) {
            String templateName = syncRecord.getSrcField(0);
            String iotBO = syncRecord.getIotBO();

            // Passes a null root and a limit of -1 instead of caller-supplied values.
            List<OpcUaNode> nodes = searchOpcUaNodes(templateName, null, -1);
            for (OpcUaNode node : nodes) {
                if (persistenceManager.getModelRegistered(node.getNodeId(), "pm") != null) {
                    logger.info("OPC UA Node " + node.getNodeId() + " already synced.");
                    continue;
                }

                // create base models
                try {
                    BaseModel baseModel = createPMModelBasedOnClassAndAsset(node, syncRecord, syncName, gateway);

                    String pmEntityId = iotcsAccessManager.createBaseModel(baseModel, iotBO);
                    logger.info("PM Entity Id: " + pmEntityId);
                    persistenceManager.putModelRegistered(syncName, "pm", node.getNodeId(), pmEntityId, iotBO);
                    persistenceManager.increaseSyncRecord(syncRecord.getSrcField(0));
                } catch (IllegalAccessException e) {
                    logger.error(e.getMessage(), e);
                } catch (NoSuchFieldException e) {
                    logger.error(e.getMessage(), e);
                    e.printStackTrace();
                } catch (ParseException e) {
                    logger.error(e.getMessage(), e);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Imports each matching node as a generated CSV file instead of creating entities one at a
     * time. No registration check is made and nothing is registered, so only the record counter
     * records the import.
     */
    private void syncPMCSVModels(List<SyncRecord> records, String syncName) {
        if (records == null || records.isEmpty()) {
            return;
        }

        for (SyncRecord syncRecord : records) {
            String iotBO = syncRecord.getIotBO();

            List<OpcUaNode> afAssets = searchOpcUaNodes(syncRecord.getSrcField(0), null, -1);
            for (OpcUaNode afAsset : afAssets) {
                try {
                    BaseModel baseModel = createPMCSVFileOnClassAndAsset(afAsset, syncRecord);
                    File csvFile = null;
                    // Only routing tasks, production lines, production plans and maintenance
                    // schedules get a generated file.
                    if (baseModel instanceof RoutingTask) {
                        csvFile = iotcsAccessManager.givenCSVForNewRouting(baseModel);
                    } else if (baseModel instanceof ProductionLine) {
                        csvFile = iotcsAccessManager.givenCSVForNewProductionLine(baseModel);
                    } else if (baseModel instanceof ProductionPlan) {
                        csvFile = iotcsAccessManager.givenCSVForNewProductionPlan(baseModel);
                    } else if (baseModel instanceof MaintenanceSchedule) {
                        csvFile = iotcsAccessManager.givenCSVForNewMaintenanceSchedule(baseModel);
                    }
                    // The business object name is translated through urlMap into the import
                    // endpoint's type.
                    int status = iotcsAccessManager.whenImportingCSV(csvFile, IOTCSAccessManager.urlMap.get(iotBO));

                    // The counter is increased whatever status the import returned. The status is
                    // only logged.
                    persistenceManager.increaseSyncRecord(syncRecord.getSrcField(0));
                    logger.info("Import " + iotBO + " with response status " + status);
                    csvFile.delete();

                } catch (IllegalAccessException e) {
                    logger.error(e.getMessage(), e);
                } catch (NoSuchFieldException e) {
                    logger.error(e.getMessage(), e);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    // creates a Machine model, registering a device for each mapped field
    private BaseModel createMachine(MachineDefinition machine, SyncRecord syncRecord, String syncName,
                                    Gateway gateway, String factoryId) throws Exception {
        logger.info("createMachine(MD,...): ENTER machine = " + machine);

        // Removals below act only on this copy, but its PMAttribute values are the same objects
        // the record returned, so setValue on them also changes those objects.
        Map<String, PMAttribute> pmAttributes = new HashMap<>(syncRecord.getPmAttributeDefinitions());

        // Create Base Model based on class and Asset
        BaseModel baseModel = null;
        try {
            // Failure here becomes a RuntimeException without the cause. syncMachineTypes then
            // wraps it again and stops.
            baseModel = createBaseModelBasedOnIoTBO(Machine.class);
        } catch (Exception e) {
            logger.error("Unable to create base model.", e);
            throw new RuntimeException("Could not create base model.");
        }

        // generate attributes
        MachineTypeDefinition machineType = machine.getDefinition();
        baseModel.setField("name", machine.getName());
        // On the CSV path the machine name serves as the name, the id and the registration key.
        String mid = machine.getName();
        logger.debug("Setting Machine ID to: " + mid);
        baseModel.setField("id", mid);
        // Resolved by the machine type name that createMachineType registered. If that
        // registration is missing, the type is set to whatever getModelRegistered returns.
        String machineTypeId = persistenceManager.getModelRegistered(machineType.getName(), "pm");
        logger.info("Setting type to: " + machineTypeId);
        baseModel.setField("type", machineTypeId);

        List<PMAttribute> modelAttributes = new ArrayList<>();

        // Only fields with a definition are used. Each definition is removed on use, so a field
        // name that repeats registers a device only once.
        for (String fieldName : machineType.getFieldNames()) {
            logger.info("createMachine(): fieldName = " + fieldName);

            if (!pmAttributes.containsKey(fieldName)) {
                continue;
            }

            PMAttribute iotAttribute = pmAttributes.remove(fieldName);
            logger.info("createMachine(): iotAttribute = " + iotAttribute);

            // The activation source map carries the field's node id at key 0 and a fixed second
            // entry at key 1.
            Map<Integer, String> map = new HashMap<>();
            map.put(0, machine.getFieldId(fieldName));
            map.put(1, "dummyURl");
            ActivationRequest request = new ActivationRequest(iotAttribute.getName(),
                    iotAttribute.getDeviceModel(), map, "dummyUnit", syncName);

            // Registers one device per mapped field; for example, a type with three fields gives
            // three devices. Each device id becomes that attribute's value.
            String deviceId = gateway.registerIndirectlyConnectedDevice(request);
            logger.info("Device created: " + deviceId);

            iotAttribute.setValue(deviceId);
            modelAttributes.add(iotAttribute);
        }

        // drop the generic attributes entry
        pmAttributes.remove(PM_ATTRIBUTE);
        if (!modelAttributes.isEmpty()) {
            logger.info("modelAttributes = " + modelAttributes);
            baseModel.setField("attributes", modelAttributes);
        }

        //use factoryId
        if (factoryId != null) {
            baseModel.setField("factory", factoryId);
            baseModel.setField("state", "INUSE");
        }
        logger.info("createMachine(): returning baseModel = " + baseModel);
        return baseModel;
    }

    private BaseModel createMachine(OpcUaNode node, SyncRecord syncRecord, String syncName,
                                    Gateway gateway, String factoryId) throws Exception {
        // A shallow copy, as in the CSV overload: removals stay local, but the attribute objects
        // are shared with the record.
        Map<String, PMAttribute> pmAttributes = new HashMap<>(syncRecord.getPmAttributeDefinitions());

        // Create Base Model based on class and Asset
        BaseModel baseModel = null;
        try {
            baseModel = createBaseModelBasedOnIoTBO(Machine.class);
        } catch (Exception e) {
            logger.error("Unable to create base model.", e);
            throw new RuntimeException("Could not create base model.");
        }

        // generate attributes
        baseModel.setField("name", Utils.toCompatibleAttributeName(node.getDisplayName()));
        String mid = Utils.toCompatibleAttributeName(node.getNodeId());
        logger.debug("Setting Machine ID to: " + mid);
        baseModel.setField("id", mid);
        // The machine type is looked up by source field 0 of the record, which setup stored
        // alongside the definition's node id.
        String machineTypeId = persistenceManager.getModelRegistered(syncRecord.getSrcField(0), "pm");
        logger.debug("Setting type to: " + machineTypeId);
        baseModel.setField("type", machineTypeId);

        List<OpcUaValue> opcAttributes = node.getValues();
        List<PMAttribute> modelAttributes = new ArrayList<>();

        for (OpcUaValue oa : opcAttributes) {
            // Values are matched to definitions by browse name, which is the key
            // convertAFAttributeToPMAttribute used.
            if (!pmAttributes.containsKey(oa.getBrowseName())) {
                continue;
            }

            PMAttribute iotAttribute = pmAttributes.remove(oa.getBrowseName());
            logger.info("createMachine(): iotAttribute = " + iotAttribute);

            // Only VARIABLE values get a device and appear in the machine's attributes. A matching
            // non-variable value is still removed from the copy but is otherwise dropped.
            if ("VARIABLE".equals(oa.getType())) {
                Map<Integer, String> map = new HashMap<>();
                map.put(0, oa.getNodeId());
                map.put(1, "dummyURl");
                ActivationRequest request = new ActivationRequest(iotAttribute.getName(),
                        iotAttribute.getDeviceModel(), map, "dummyUnit", syncName);

                String deviceId = gateway.registerIndirectlyConnectedDevice(request);
                logger.info("Device created: " + deviceId);

                iotAttribute.setValue(deviceId);

                modelAttributes.add(iotAttribute);
            }
        }

        // drop the generic attributes entry
        pmAttributes.remove(PM_ATTRIBUTE);
        if (!modelAttributes.isEmpty()) {
            baseModel.setField("attributes", modelAttributes);
        }
        //use factoryId
        if (factoryId != null) {
            baseModel.setField("factory", factoryId);
        }

        if (factoryId != null) {
            baseModel.setField("state", "INUSE");
        }
        logger.info("createMachine(): returning baseModel = " + baseModel);
        return baseModel;
    }

    /**
     * General builder for any PM business object: the class is chosen by name, attributes are
     * matched by value name, and leftover definitions are copied onto the model.
     */
    private BaseModel createPMModelBasedOnClassAndAsset(OpcUaNode node, SyncRecord syncRecord, String syncName,
                                                        Gateway gateway) throws Exception {
        String iotBO = syncRecord.getIotBO();
        Class pmClass = null;
        BaseModel baseModel = null;
        try {
            // An unknown business object name is only printed here. The null model then causes the
            // exception just below.
            pmClass = Class.forName("com.oracle.iot.opc.demo.client.models.iot.pm." + iotBO);
            //Create Base Model based on class and Asset
            baseModel = createBaseModelBasedOnIoTBO(pmClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (baseModel == null) {
            throw new Exception("Model " + iotBO + " can't be created");
        }

        // generate attributes
        Map<String, PMAttribute> attributeDefinitionsMap = syncRecord.getPmAttributeDefinitions();

        // Only factories and machines get a name and id from the node. Here the name is the
        // display name without conversion.
        if (pmClass == Factory.class || pmClass == Machine.class) {

            baseModel.setField("name", node.getDisplayName());
            String id = Utils.toCompatibleAttributeName(node.getNodeId());
            logger.debug("Setting Machine ID to: " + id);
            baseModel.setField("id", id);
        }
        if (pmClass == Machine.class) {
            String machineTypeId = persistenceManager.getModelRegistered(syncRecord.getSrcField(0), "pm");
            baseModel.setField("type", machineTypeId);
        }

        if (pmClass == Factory.class) {
            List<FactoryFloorPlan> planList = new ArrayList<>();
            FactoryManager manager = null;

            if (manager != null) {
                baseModel.setField("factoryManager", manager);
            }

            if (!planList.isEmpty()) {
                baseModel.setField("floorPlans", planList);
            }
        }

        // GET ATTRIBUTES
        List<OpcUaValue> afAttributes = node.getValues();

        List<PMAttribute> modelAttributes = new ArrayList<>();
        // Values are matched by getName(), not by browse name as in createMachine.
        for (OpcUaValue afAttribute : afAttributes) {
            String afAttributeName = afAttribute.getName();

            if (!attributeDefinitionsMap.containsKey(afAttributeName)) {
                continue;
            }

            PMAttribute iotAttribute = attributeDefinitionsMap.get(afAttributeName);
            // Removing matched definitions leaves only unmatched ones for the loop after this one.
            attributeDefinitionsMap.remove(afAttributeName);
            String iotAttributeName = iotAttribute.getName();

            logger.info("OPC UA value name: " + afAttributeName + " IOT Attribute name: " + iotAttributeName);

            // For a machine, a VARIABLE value becomes a registered device. The attribute takes the
            // OPC UA value's name and the device id as its value.
            if (pmClass == Machine.class && "VARIABLE".equals(afAttribute.getType())) {
                logger.info("OpcUaValue : " + afAttribute);
                Map<Integer, String> map = new HashMap<>();
                map.put(0, afAttribute.getNodeId());
                map.put(1, "dummyURl");
                ActivationRequest request = new ActivationRequest(afAttributeName,
                        iotAttribute.getDeviceModel(), map, "dummyUnit", syncName);

                String deviceId = gateway.registerIndirectlyConnectedDevice(request);
                logger.info("Device created: " + deviceId);
                iotAttribute.setName(afAttributeName);
                iotAttribute.setValue(deviceId);

                modelAttributes.add(iotAttribute);
            } else {
                Object iotAttributeValue = afAttribute.getValue();

                // For machines and products, a definition named "attributes" goes into the
                // attribute list. Every other match is set as a model field named after the IoT
                // attribute, with the node's value.
                if ((pmClass == Machine.class || pmClass == Product.class) && iotAttributeName.equalsIgnoreCase(PM_ATTRIBUTE)) {
                    iotAttribute.setName(afAttributeName);
                    iotAttribute.setValue(iotAttributeValue);
                    modelAttributes.add(iotAttribute);
                } else {
                    baseModel.setField(iotAttributeName, iotAttributeValue);
                }
            }
        }

        // remaining attribute definitions are set directly on the model
        if (attributeDefinitionsMap.containsKey(PM_ATTRIBUTE)) {
            attributeDefinitionsMap.remove(PM_ATTRIBUTE);
        }
        for (String attKey : attributeDefinitionsMap.keySet()) {
            logger.info("Handling Attribute key: " + attKey);
            PMAttribute pmAttribute = attributeDefinitionsMap.get(attKey);
            baseModel.setField(pmAttribute.getName(), pmAttribute.getValue());
        }

        if (!modelAttributes.isEmpty()) {
            baseModel.setField("attributes", modelAttributes);
        }

        return baseModel;
    }

    /**
     * Builds a model used only for CSV generation. It registers no devices and leaves the
     * definitions map unchanged.
     */
    private BaseModel createPMCSVFileOnClassAndAsset(OpcUaNode node, SyncRecord syncRecord) throws Exception {
        String iotBO = syncRecord.getIotBO();
        Class pmClass = null;
        BaseModel baseModel = null;
        try {
            pmClass = Class.forName("com.oracle.iot.opc.demo.client.models.iot.pm." + iotBO);
            //Create Base Model based on class and Asset
            baseModel = createBaseModelBasedOnIoTBO(pmClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (baseModel == null) {
            throw new Exception("Model " + iotBO + " can't be created");
        }

        // generate attributes
        Map<String, PMAttribute> attributeDefinitionsMap = syncRecord.getPmAttributeDefinitions();

        // GET ATTRIBUTES
        List<OpcUaValue> afAttributes = node.getValues();

        List<PMAttribute> modelAttributes = new ArrayList<>();
        List<String> stringList = new ArrayList<>();

        for (OpcUaValue afAttribute : afAttributes) {
            String afAttributeName = afAttribute.getName();

            if (!attributeDefinitionsMap.containsKey(afAttributeName)) {
                continue;
            }

            PMAttribute iotAttribute = attributeDefinitionsMap.get(afAttributeName);
            String iotAttributeName = iotAttribute.getName();

            logger.info("OPC UA value name: " + afAttributeName + " IOT Attribute name: " + iotAttributeName);

            Object iotAttributeValue = afAttribute.getValue();

            // Routing task attributes named "attributes" are collected into the attribute list
            // under the OPC UA value's name.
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
        if (!modelAttributes.isEmpty()) {
            baseModel.setField("attributes", modelAttributes);
        }

        // The gathered strings become the "machines" field only for routing tasks and production
        // lines.
        if (!stringList.isEmpty() && (pmClass == RoutingTask.class || pmClass == ProductionLine.class)) {
            baseModel.setField("machines", stringList);
        }

        return baseModel;
    }

    // called to create the PM attribute definitions record stored in the persistence
    private Map<String, PMAttribute> convertToPMAttribute(String urn, MachineTypeDefinition machineType) {
        // Every field becomes a DEVICE attribute bound to the URN, keyed by field name. That key
        // is what createMachine(MachineDefinition) looks up.
        Map<String, PMAttribute> pmAttributeHashMap = new HashMap<>();

        for (String fieldName : machineType.getFieldNames()) {
            PMAttribute pmAttribute = new PMAttribute();
            pmAttribute.setName(fieldName);
            pmAttribute.setType(PMAttribute.ValueType.DEVICE);
            pmAttribute.setDeviceModel(urn);
            pmAttribute = pmAttribute.asSensorAttribute();
            pmAttributeHashMap.put(fieldName, pmAttribute);
        }
        return pmAttributeHashMap;
    }

    // called to create the PM attribute definitions record stored in the persistence
    private Map<String, PMAttribute> convertAFAttributeToPMAttribute(String urn,
                                                                     Map<NodePath, OpcUaField> fields, Map<NodePath, String> fieldsMap) {
        logger.info("convertAFAttributeToPMAttribute(): fields = " + fields);
        logger.info("convertAFAttributeToPMAttribute(): fieldsMap = " + fieldsMap);
        Map<String, PMAttribute> pmAttributeHashMap = new HashMap<>();

        // Entries whose IoT attribute name is null are skipped.
        for (NodePath nodePath : fieldsMap.keySet()) {
            OpcUaField opcField = fields.get(nodePath);
            PMAttribute pmAttribute = new PMAttribute();
            String iotAttributeName = fieldsMap.get(nodePath);
            if (iotAttributeName == null) {
                continue;
            }
            pmAttribute.setName(iotAttributeName);

            //If the value is a variable then it should be mapped to an external device
            if (opcField.isVariable()) {
                pmAttribute.setType(PMAttribute.ValueType.DEVICE);
                pmAttribute.setDeviceModel(urn);
                pmAttribute = pmAttribute.asSensorAttribute();
            } else {
                //If it's not a variable, simply set the field type
                setPmAttributeType(pmAttribute, opcField);
            }
            // Keyed by the field's browse name, not the node path, so two paths with the same
            // browse name keep only the later one.
            pmAttributeHashMap.put(opcField.getBrowseName(), pmAttribute);
        }
        return pmAttributeHashMap;
    }

    /**
     * set PM Attribute field type based on Asset Attribute value type
     */
    private void setPmAttributeType(PMAttribute da, OpcUaField aa) {
        // Any type with no exact case match falls to the default branch.
        switch (aa.getType()) {
            // Case labels compare exactly and are case sensitive. Dates come as "DATETIME" from
            // OpcClient and as "DateTime" by the OPC UA name, like the others.
            case "Double":
            case "Number":
                da.setType(PMAttribute.ValueType.NUMBER);
                break;
            case "Boolean":
                da.setType(PMAttribute.ValueType.BOOLEAN);
                break;
            case "Int64":
            case "Int32":
            case "Int16":
            case "Integer":
                da.setType(PMAttribute.ValueType.INTEGER);
                break;
            case "DATETIME":
            case "DateTime":
                da.setType(PMAttribute.ValueType.DATE);
                break;
            default:
                // Names ending in "Array" become LIST, for example "DoubleArray". Anything else,
                // such as "Float" or "Int8", becomes STRING.
                if (aa.getType().matches("\\w+Array")) {
                    da.setType(PMAttribute.ValueType.LIST);
                } else {
                    da.setType(PMAttribute.ValueType.STRING);
                }
        }
    }

    /**
     * Needs a declared no-argument constructor. Reflection failures are logged and return null,
     * but a class that is not a BaseModel throws a ClassCastException that is not caught here.
     */
    private BaseModel createBaseModelBasedOnIoTBO(Class pmClass) {
        try {
            Constructor defaultConstructor = pmClass.getDeclaredConstructor();
            return (BaseModel) defaultConstructor.newInstance();
        } catch (NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        } catch (InstantiationException e) {
            logger.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }
}
