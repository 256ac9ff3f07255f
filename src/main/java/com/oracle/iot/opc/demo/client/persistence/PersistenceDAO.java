/*
 * Wraps one IntegratorDB and forwards each call to it, so it is the single point through which the
 * application stores and reads integrator configs, sync configs, sync records, attribute
 * definitions, registered models and device messaging records. Most methods pass their arguments
 * straight through. A few combine several calls: attribute-definition maps are written one row per
 * entry; a sync record is loaded as a base row and then filled with its attribute definitions,
 * looked up by the sync name and the record's first source field; a device messaging record is
 * written only when none exists yet for the same sync and device.
 */
package com.oracle.iot.opc.demo.client.persistence;

import com.oracle.iot.opc.demo.client.models.iot.ActivationRequest;
import com.oracle.iot.opc.demo.client.models.iot.IOTAttribute;
import com.oracle.iot.opc.demo.client.models.iot.pm.PMAttribute;
import com.oracle.iot.opc.demo.client.models.persistence.DeviceMessagingRecord;
import com.oracle.iot.opc.demo.client.models.persistence.IntegratorConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncRecord;

import java.util.List;
import java.util.Map;

public class PersistenceDAO {
    /**
     * Every method below delegates to this one instance, which each PersistenceDAO creates for
     * itself.
     */
    private IntegratorDB DB = new IntegratorDB();

    public void drop() {
        DB.dropTables();
    }

    public void existedOrCreate() {
        DB.existedOrCreate();
    }

    // when configure the integrator
    public void putIntegratorConfig(String configName, String iotUrl, String piUrl, int port) {
        DB.storeIntegratorConfig(configName, iotUrl, piUrl, port);
    }

    // when start sync
    public void putSyncConfig(String syncName, String configName) {
        DB.storeSyncConfig(syncName, configName);
    }

    // when start sync
    public void updateSyncGatewayId(String syncName, String gatewayId) {
        DB.storeSyncGatewayId(syncName, gatewayId);
    }

    // store a named config value of a sync
    public void putSyncConfigValue(String syncName, String name, String value) {
        DB.storeSyncConfigValue(syncName, name, value);
    }

    public List<Map<String, String>> getAllSyncConfigValues() {
        return DB.loadAllSyncConfigValues();
    }

    // registerModel success when start sync
    public void putSyncRecord(String syncName, Map<Integer, String> srcFields, String deviceModelUrn, String iotBO) {
        // Always passes a fixed 0 as the last argument, so callers cannot choose that value here;
        // increaseSyncRecord later addresses records by template id.
        DB.storeSyncRecord(syncName, srcFields, deviceModelUrn, iotBO, 0);
    }

    public String getSyncGatewayId(String syncName) {
        return DB.loadSyncGatewayConfig(syncName);
    }

    /**
     * Writes one definition per map entry, with the entry key as the AF attribute name and the
     * same syncId, templateId and urn on every row; an empty map writes nothing.
     */
    public void putAttributeDefinition(String syncId, String templateId, Map<String, IOTAttribute> attributes, String urn) {
        for (Map.Entry<String, IOTAttribute> entry : attributes.entrySet()) {
            String afAttributeName = entry.getKey();
            IOTAttribute attribute = entry.getValue();
            DB.storeAttributeDefinition(syncId, templateId, afAttributeName, attribute, urn);
        }
    }

    /**
     * Same per-entry loop as putAttributeDefinition, but for PM attributes, through the
     * PM-specific store call.
     */
    public void putPMAttributeDefinition(String syncId, String templateId, Map<String, PMAttribute> attributes, String urn) {
        for (Map.Entry<String, PMAttribute> entry : attributes.entrySet()) {
            String afAttributeName = entry.getKey();
            PMAttribute attribute = entry.getValue();
            DB.storePMAttributeDefinition(syncId, templateId, afAttributeName, attribute, urn);
        }
    }

    public void increaseSyncRecord(String templateId) {
        DB.increaseSyncRecord(templateId);
    }

    public void putModelRegistered(String syncName, String appName, String afAssetId, String iotModelId, String iotModelType) {
        DB.storeModelRegistered(syncName, appName, afAssetId, iotModelId, iotModelType);
    }

    public void deleteSyncConfig(String syncName) {
        DB.deleteSyncConfig(syncName);
    }

    public void putSyncedDeviceMessagingRecord(String syncName, String deviceId, String deviceModelUrn, String attributeName, String piPointWebId, String recordedDataUrl, String unit) {
        // Makes the write idempotent per syncName and deviceId: a second call for the same pair
        // stores nothing, even if the model, attribute or URLs differ.
        if (DB.isSyncedDeviceMessagingRecordExist(syncName, deviceId)) {
            return;
        }
        DB.storeDeviceMessagingRecord(syncName, deviceId, deviceModelUrn, attributeName, piPointWebId, recordedDataUrl, unit);
    }

    public void putSyncedDeviceMessagingRecord(ActivationRequest request, String deviceId) {
        // Maps the request onto the overload above: source field 0 becomes the PI point web id and
        // source field 1 the recorded-data URL.
        this.putSyncedDeviceMessagingRecord(request.getSyncName(), deviceId, request.getDeviceModel(), request.getName(), request.getSourceField(0), request.getSourceField(1), request.getUnit());
    }

    // retrieve the data

    public IntegratorConfig getIntegratorConfig(String configName) {
        return DB.loadIntegratorConfig(configName);
    }

    public List<IntegratorConfig> getIntegratorConfigs() {
        return DB.loadAllIntegratorConfigs();
    }

    public SyncConfig getSyncConfig(String syncName) {
        // get all config values of a sync
        return DB.loadSyncConfigValue(syncName);
    }

    public List<Map<String, String>> getAllSyncConfigs() {
        return DB.loadAllSyncConfigs();
    }

    /**
     * The base row is found by templatePath alone, and syncName is used only for the attribute
     * lookup; returns null when no base row matches, and otherwise fills only the non-PM
     * definitions.
     */
    public SyncRecord getSyncRecordFromPath(String syncName, String templatePath) {
        SyncRecord sd = DB.loadSyncRecordBase(templatePath);
        if (sd == null) {
            return null;
        }
        sd.setAttributeDefinitions(DB.loadAttributeDefinitions(syncName, sd.getSrcField(0)));
        return sd;
    }

    public List<Map<String, String>> getAllAttributeRecords() {
        return DB.loadAllAttributeRecords();
    }

    public List<Map<String, String>> getAllModelsRegistered() {
        return DB.loadAllModelsRegistered();
    }

    public SyncRecord getSyncRecordFromName(String syncName, String templateName) {
        // A record must exist for templateName, because sd is dereferenced on the next line
        // without a check.
        SyncRecord sd = DB.loadSyncRecordFromName(templateName);
        sd.setAttributeDefinitions(DB.loadAttributeDefinitions(syncName, sd.getSrcField(0)));
        return sd;
    }

    /**
     * Same as getSyncRecordFromName, but fills the PM attribute definitions.
     */
    public SyncRecord getPMSyncRecordFromName(String syncName, String templateName) {
        // Requires an existing record as in getSyncRecordFromName; only the PM definitions are
        // attached here.
        SyncRecord sd = DB.loadSyncRecordFromName(templateName);
        sd.setPmAttributeDefinitions(DB.loadPMAttributeDefinitions(syncName, sd.getSrcField(0)));
        return sd;
    }

    /**
     * Changes the loaded records in place and returns the same list; each record costs two more
     * lookups, so a sync with 3 records makes 7 DB calls.
     */
    public List<SyncRecord> getSyncRecordsFromSyncName(String syncName) {
        List<SyncRecord> syncDatas = DB.loadSyncRecordsFromSyncName(syncName);
        for (SyncRecord sd : syncDatas) {
            sd.setAttributeDefinitions(DB.loadAttributeDefinitions(syncName, sd.getSrcField(0)));
            sd.setPmAttributeDefinitions(DB.loadPMAttributeDefinitions(syncName, sd.getSrcField(0)));
        }
        return syncDatas;
    }

    public List<SyncRecord> getPMSyncRecordsFromSyncName(String syncName) {
        List<SyncRecord> syncDatas = DB.loadSyncRecordsFromSyncName(syncName);
        // Only PM definitions are attached; the plain attribute definitions of each record are
        // left as loaded.
        for (SyncRecord sd : syncDatas) {
            sd.setPmAttributeDefinitions(DB.loadPMAttributeDefinitions(syncName, sd.getSrcField(0)));
        }
        return syncDatas;
    }

    public String getModelRegistered(String afAssetId, String appName) {
        return DB.loadModelRegistered(afAssetId, appName);
    }

    public List<DeviceMessagingRecord> getSyncedDeviceMessagingRecordList(String syncName) {
        return DB.loadSyncedDeviceMessagingRecordList(syncName);
    }

    public Map<String, String> getIotModelsRegistered(String syncName, String appName) {
        return DB.loadModelsRegistered(syncName, appName);
    }


}
