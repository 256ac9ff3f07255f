/*
 * Runs the command-line jobs against servers started once for the whole class, in an order fixed
 * by @Order. Each step reads what earlier steps stored under the same sync id, in the persistence
 * store and in Servers.iot, so later tests depend on earlier ones having passed. Tests that share
 * an order number have no fixed order among themselves. The last step, clean, deletes what the
 * others built.
 */
package valvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.iot.opc.demo.client.models.persistence.SyncConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncRecord;
import com.oracle.iot.opc.demo.client.persistence.PersistenceDAO;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The asset monitoring jobs in the order a user runs them: init, setup, sync, the listings, clean.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AssetMonitoringJobsTest {

    /**
     * The sync id shared by every ordered step.
     */
    private static final String SYNC = "a1";
    private static final String PUMP_TYPE = "ns=2;s=PumpType";
    /**
     * Expected device model URN; the asset type key checked after setup is this URN with colons
     * turned to underscores and an "opc-" prefix.
     */
    private static final String URN = "urn:opcua:amns2sPumpType";

    /**
     * JUnit creates a new test instance per method, so each test gets its own DAO over the same
     * store the jobs write to.
     */
    private final PersistenceDAO dao = new PersistenceDAO();

    @BeforeAll
    static void startServers() throws Exception {
        Servers.start();
    }

    @Test
    @Order(1)
    void initStoresTheSyncConfiguration() {
        // Arguments are the sync id, the config name, the template path after -aft and the app
        // name after -iotapp; the asserts check each was stored.
        Servers.run("init", SYNC, Servers.CONFIG, "-aft", PUMP_TYPE, "-iotapp", "am");

        SyncConfig config = dao.getSyncConfig(SYNC);
        assertEquals(Servers.CONFIG, config.getConfigName());
        assertEquals("am", config.getIotAppName());
        assertEquals(Set.of(PUMP_TYPE), config.getTemplatePaths());
    }

    /**
     * Shares order 1 with init, so it may run before or after it; its own ids a8 and c8 keep it
     * from touching SYNC.
     */
    @Test
    @Order(1)
    void setupWithAWrongOpcUaPasswordFailsAndCreatesNothing() {
        // Config c8 has the right IoT credentials and a wrong OPC UA password, so only the OPC UA
        // side can fail.
        Servers.run("config", "c8", Servers.iotUrl("iot:iot-secret@"), Servers.opcUrl(Servers.OPC_USER + ":wrong@"), "1");
        Servers.run("init", "a8", "c8", "-aft", PUMP_TYPE, "-iotapp", "am");
        // Total of models across all apps, taken before the failing setup, so the final check
        // shows setup added none.
        int models = Servers.iot.appModels.values().stream().mapToInt(Map::size).sum();

        assertThrows(RuntimeException.class, () -> Servers.run("setup", "a8"));

        assertEquals(models, Servers.iot.appModels.values().stream().mapToInt(Map::size).sum());
    }

    @Test
    @Order(2)
    void setupCreatesTheDeviceModelTheAssetTypeAndTheRecords() {
        Servers.run("setup", SYNC);

        // Both template attributes become NUMBER attributes of the device model.
        assertEquals(Map.of("Temperature", "NUMBER", "Pressure", "NUMBER"), Servers.attributeTypes(URN));
        JSONObject assetType = Servers.iot.appModels.get("assetMonitoring/assetTypes").get("opc-urn_opcua_amns2sPumpType");
        // One asset type attribute per template attribute.
        assertEquals(2, assetType.getJSONArray("attributes").length());
        SyncRecord record = dao.getSyncRecordFromPath(SYNC, PUMP_TYPE);
        assertEquals(URN, record.getDeviceModelUrn());
        assertEquals(Set.of("Temperature", "Pressure"), record.getAttributeDefinitions().keySet());
    }

    @Test
    @Order(3)
    void syncCreatesAnAssetPerPumpWithItsDevicesAndStreamsTheirValues() throws Exception {
        // Counts messages already received, so that only messages sent by this sync are checked.
        int before = Servers.iot.messages.size();
        Servers.syncUntilStreamed(SYNC);

        Map<String, JSONObject> assets = Servers.iot.appModels.get("assetMonitoring/assets");
        for (String pump : List.of("Pump1", "Pump2")) {
            assertEquals(2, assets.get(pump).getJSONArray("attributes").length());
        }
        // Four device ids are recorded for the sync, and four IoT devices name the sync's gateway
        // as their gateway.
        assertEquals(4, Servers.deviceIds(SYNC).size());
        String gateway = dao.getSyncGatewayId(SYNC);
        assertEquals(4, Servers.iot.devices.values().stream().filter(device -> gateway.equals(device.gatewayId)).count());
        // the gateway and each of its devices hold a shared secret of their own
        assertEquals(5, Servers.iot.devices.values().stream()
                .filter(device -> device.id.equals(gateway) || gateway.equals(device.gatewayId))
                .map(device -> new String(device.sharedSecret, StandardCharsets.UTF_8)).distinct().count());
        // Messages for this sync from index before onward.
        List<JSONObject> messages = Servers.messagesOf(SYNC, before);
        assertFalse(messages.isEmpty());
        for (JSONObject message : messages) {
            JSONObject payload = message.getJSONObject("payload");
            assertEquals(URN + ":attributes", payload.getString("format"));
            JSONObject data = payload.getJSONObject("data");
            // Each message carries one of the two attributes; a message with neither makes get
            // throw.
            Object value = data.has("Temperature") ? data.get("Temperature") : data.get("Pressure");
            // the stand-in reads about 60 for a temperature and about 4 for a pressure
            assertTrue(value instanceof Number && ((Number) value).doubleValue() > 1, message.toString());
        }
    }

    @Test
    @Order(4)
    void aSecondSyncReusesTheStoredGatewayAndCreatesNoSecondAsset() throws Exception {
        // Snapshots taken before the second sync, compared with the state after it.
        String gateway = dao.getSyncGatewayId(SYNC);
        Set<String> devices = Servers.deviceIds(SYNC);
        int iotDevices = Servers.iot.devices.size();

        Servers.syncUntilStreamed(SYNC);

        assertEquals(gateway, dao.getSyncGatewayId(SYNC));
        assertEquals(devices, Servers.deviceIds(SYNC));
        assertEquals(iotDevices, Servers.iot.devices.size());
        // Still one asset per pump, two in all.
        assertEquals(2, Servers.iot.appModels.get("assetMonitoring/assets").size());
    }

    @Test
    @Order(5)
    void devicesListsTheDevicesRecordedForStreaming() throws Exception {
        // Unlike Servers.run, runChild returns a Run whose printed output and exit code the test
        // can check.
        Servers.Run run = Servers.runChild(BOSCommandLineProcessor.class, "devices", SYNC);

        for (String device : Servers.deviceIds(SYNC)) {
            assertTrue(run.output.contains("deviceId: " + device), run.output);
        }
    }

    @Test
    @Order(5)
    void listPrintsTheSyncConfigurations() throws Exception {
        Servers.Run run = Servers.runChild(BOSCommandLineProcessor.class, "list");

        assertEquals(0, run.exitCode);
        assertTrue(run.output.contains("synd_id: " + SYNC + " config_id: " + Servers.CONFIG), run.output);
    }

    @Test
    @Order(5)
    void listvaluesPrintsTheSyncConfigurationValues() throws Exception {
        Servers.Run run = Servers.runChild(BOSCommandLineProcessor.class, "listvalues");

        assertEquals(0, run.exitCode);
        // The aft value comes from init and the gateway value from the first sync.
        assertTrue(run.output.contains("sync_id: " + SYNC + " name: aft value: " + PUMP_TYPE), run.output);
        assertTrue(run.output.contains("sync_id: " + SYNC + " name: gateway value: " + dao.getSyncGatewayId(SYNC)));
    }

    @Test
    @Order(5)
    void listsyncrecordsPrintsTheSyncRecords() throws Exception {
        Servers.Run run = Servers.runChild(BOSCommandLineProcessor.class, "listsyncrecords", SYNC);

        assertEquals(0, run.exitCode);
        assertTrue(run.output.contains("record: {afTemplateId: " + PUMP_TYPE), run.output);
        assertTrue(run.output.contains("deviceModelUrn: " + URN));
    }

    @Test
    @Order(5)
    void attributesPrintsTheAttributeDefinitions() throws Exception {
        Servers.Run run = Servers.runChild(BOSCommandLineProcessor.class, "attributes");

        assertEquals(0, run.exitCode);
        assertTrue(run.output.contains("AF_ATTRIBUTE_NAME=Temperature"), run.output);
        assertTrue(run.output.contains("DEVICE_MODEL_URN=" + URN));
    }

    @Test
    @Order(5)
    void registeredPrintsTheRegisteredModels() throws Exception {
        Servers.Run run = Servers.runChild(BOSCommandLineProcessor.class, "registered");

        assertEquals(0, run.exitCode);
        // Each registered row pairs an asset id with a model id per pump.
        assertTrue(run.output.contains("AF_ASSET_ID=2:Pump1"), run.output);
        assertTrue(run.output.contains("IOT_MODEL_ID=Pump2"));
    }

    @Test
    @Order(6)
    void cleanDeletesTheDevicesTheModelTheAssetsTheGatewayAndTheSync() {
        // Read before clean, because clean removes the records that hold them.
        String gateway = dao.getSyncGatewayId(SYNC);
        Set<String> devices = Servers.deviceIds(SYNC);

        Servers.run("clean", SYNC);

        assertFalse(Servers.iot.devices.containsKey(gateway));
        devices.forEach(device -> assertFalse(Servers.iot.devices.containsKey(device)));
        assertFalse(Servers.iot.deviceModels.containsKey(URN));
        // The assets map itself stays, but is left empty.
        assertTrue(Servers.iot.appModels.get("assetMonitoring/assets").isEmpty());
        // Each sync config comes back as a map keyed by column name, so the sync is gone when no
        // row has SYNC under "sync_id".
        assertTrue(dao.getAllSyncConfigs().stream().noneMatch(config -> SYNC.equals(config.get("sync_id"))));
    }
}
