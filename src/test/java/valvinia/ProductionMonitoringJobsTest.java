/*
 * Runs the production monitoring commands in a fixed @Order, sharing the Derby database and the
 * IoT server's maps that Servers starts. Sync p1 is set up in the first test, streamed in the
 * second and cleaned in the fifth. Sync c2 is created by the CSV import in the third test, which
 * both order-4 tests then rely on; JUnit sets no order between those two. The last test uses its
 * own sync m1, and expects the p1 device model at the same urn to have been deleted already by
 * clean.
 */
package valvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.iot.opc.demo.client.models.persistence.SyncRecord;
import com.oracle.iot.opc.demo.client.persistence.PersistenceDAO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The production monitoring jobs: setup and sync with the README's mapping file, the CSV import
 * of the README's pumps.csv, and clean.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProductionMonitoringJobsTest {

    /**
     * Used by the setup, sync and clean tests, so those must run in that order.
     */
    private static final String SYNC = "p1";
    private static final String CSV_SYNC = "c2";
    /**
     * The device model urn that the tests expect setup to derive from the ns=2;s=PumpType type
     * definition.
     */
    private static final String URN = "urn:opcua:pmns2sPumpType";

    /**
     * Reads the same Derby database that the commands write to, which is how the tests see sync
     * records without parsing output.
     */
    private final PersistenceDAO dao = new PersistenceDAO();

    @BeforeAll
    static void startServers() throws Exception {
        Servers.start();
    }

    @Test
    @Order(1)
    void setupCreatesTheDeviceModelTheMachineTypeAndTheRecords() {
        // The mapping file names the fields; -iotapp pm makes setup create production monitoring
        // objects.
        Servers.run("init", SYNC, Servers.CONFIG, "-mapping", "pumps-mapping.json", "-iotapp", "pm");
        Servers.run("setup", SYNC);

        // Both mapped fields must reach the device model, each typed NUMBER.
        assertEquals(Map.of("Temperature", "NUMBER", "Pressure", "NUMBER"), Servers.attributeTypes(URN));
        // The machine type name is the urn with each colon made an underscore:
        // urn:opcua:pmns2sPumpType becomes urn_opcua_pmns2sPumpType.
        List<JSONObject> types = named("machineTypes", "urn_opcua_pmns2sPumpType");
        assertEquals(1, types.size());
        assertEquals(2, types.get(0).getJSONArray("attributes").length());
        SyncRecord record = dao.getPMSyncRecordsFromSyncName(SYNC).get(0);
        assertEquals("MachineType", record.getIotBO());
        // Keys are the mapping's srcField strings, not the destination attribute names.
        assertEquals(Set.of("2:Temperature", "2:Pressure"), record.getPmAttributeDefinitions().keySet());
    }

    @Test
    @Order(2)
    void syncCreatesAMachinePerPumpEachWithItsDevicesAndStreamsThem() throws Exception {
        // Waits up to 90 seconds for every device of the sync to send a new message, then stops
        // the child; its Run result is not checked here.
        Servers.syncUntilStreamed(SYNC);

        Set<String> devices = Servers.deviceIds(SYNC);
        // Four devices agree with the loop below: Pump1 and Pump2, each with two device-valued
        // attributes.
        assertEquals(4, devices.size());
        for (String pump : List.of("Pump1", "Pump2")) {
            assertEquals(2, deviceAttributes(named("machines", pump).get(0)).size(), pump);
        }
        // Starting at message 0 takes every message since the server started; the source set must
        // equal the device set, so each device has streamed.
        assertEquals(devices, Servers.messagesOf(SYNC, 0).stream().map(message -> message.getString("source"))
                .collect(Collectors.toSet()));
    }

    @Test
    @Order(3)
    void csvsetupImportsAMachinePerRowWhoseDevicesSyncThenStreams() throws Exception {
        // The mapping is none, so the attributes come from the CSV columns rather than from a
        // mapping file.
        Servers.run("init", CSV_SYNC, Servers.CONFIG, "-iotapp", "pm", "-mapping", "none");
        // F1 is the factory id that each imported machine must carry.
        Servers.run("csvsetup", CSV_SYNC, "pumps.csv", "F1");

        // The urn comes from the file name: pumps.csv gives urn:opcua:pm:pumps, as spaced.csv
        // gives urn:opcua:pm:spaced below.
        assertTrue(Servers.iot.deviceModels.containsKey("urn:opcua:pm:pumps"));
        assertEquals(1, named("machineTypes", "pumps").size());
        for (String machineName : List.of("PumpA", "PumpB")) {
            JSONObject machine = named("machines", machineName).get(0);
            assertEquals("F1", machine.getString("factory"));
            assertEquals("INUSE", machine.getString("state"));
            assertEquals(2, deviceAttributes(machine).size(), machineName);
        }
        Set<String> devices = Servers.deviceIds(CSV_SYNC);
        assertEquals(4, devices.size());

        // Only messages after this index count, so the check covers this sync run alone.
        int before = Servers.iot.messages.size();
        Servers.syncUntilStreamed(CSV_SYNC);
        assertEquals(devices, Servers.messagesOf(CSV_SYNC, before).stream().map(message -> message.getString("source"))
                .collect(Collectors.toSet()));
    }

    @Test
    @Order(4)
    void csvsetupStopsBeforeCreatingAnythingForABadFileOrAnAmSync(@TempDir Path dir) throws Exception {
        // The first file has a hyphen in a heading; the second has a valid heading but a value
        // with no ns= part.
        Path illegalName = Files.writeString(dir.resolve("illegal.csv"), "machine,Temp-1\nX,ns=2;s=Pump1.Temperature\n");
        Path badNode = Files.writeString(dir.resolve("badnode.csv"), "machine,Temperature\nX,Pump1.Temperature\n");
        // Counts taken before the failing runs; equal counts afterwards show that each check fails
        // before anything is created.
        int devices = Servers.iot.devices.size();
        int models = Servers.iot.deviceModels.size();

        RuntimeException illegal = assertThrows(RuntimeException.class,
                () -> Servers.run("csvsetup", CSV_SYNC, illegalName.toString()));
        // Only the illegal heading is pinned to a message; the bad node id just has to throw.
        assertTrue(illegal.getMessage().startsWith("Illegal field name"), illegal.getMessage());
        assertThrows(RuntimeException.class, () -> Servers.run("csvsetup", CSV_SYNC, badNode.toString()));
        // Sync a9 uses -iotapp am, for which csvsetup must throw UnsupportedOperationException.
        Servers.run("init", "a9", Servers.CONFIG, "-aft", "ns=2;s=PumpType", "-iotapp", "am");
        assertThrows(UnsupportedOperationException.class, () -> Servers.run("csvsetup", "a9", "pumps.csv"));

        assertEquals(devices, Servers.iot.devices.size());
        assertEquals(models, Servers.iot.deviceModels.size());
    }

    @Test
    @Order(4)
    void csvsetupReadsEachColumnUnderItsOwnHeadingPastABlankOne(@TempDir Path dir) throws Exception {
        // The heading row has a blank middle column, and the row puts note under it, so a column
        // shift would read note as the node id.
        Path spaced = Files.writeString(dir.resolve("spaced.csv"), "machine,,Temperature\nPumpC,note,ns=2;s=Pump2.Temperature\n");

        Servers.run("csvsetup", CSV_SYNC, spaced.toString(), "F1");

        // The blank column must produce no device, leaving just the Temperature one.
        assertEquals(1, deviceAttributes(named("machines", "PumpC").get(0)).size());
        // For these syncs the record's PiPointWebId field holds the OPC UA node id taken from the
        // CSV cell.
        assertTrue(dao.getSyncedDeviceMessagingRecordList(CSV_SYNC).stream().anyMatch(record ->
                record.getDeviceModelUrn().equals("urn:opcua:pm:spaced") && record.getAttributeName().equals("Temperature")
                        && record.getPiPointWebId().equals("ns=2;s=Pump2.Temperature")));
    }

    @Test
    @Order(5)
    void cleanDeletesTheDevicesTheModelTheMachinesTheMachineTypeTheGatewayAndTheSync() {
        // Captured before clean, because clean removes the sync and the records these lookups
        // read.
        String gateway = dao.getSyncGatewayId(SYNC);
        Set<String> devices = Servers.deviceIds(SYNC);
        Collection<String> registered = dao.getIotModelsRegistered(SYNC, "pm").keySet();

        Servers.run("clean", SYNC);

        assertFalse(Servers.iot.devices.containsKey(gateway));
        devices.forEach(device -> assertFalse(Servers.iot.devices.containsKey(device)));
        assertFalse(Servers.iot.deviceModels.containsKey(URN));
        // Three ids, one machine type and the two pump machines; each is checked in both
        // collections, since the map does not say which collection an id belongs to.
        assertEquals(3, registered.size());
        for (String id : registered) {
            assertFalse(Servers.iot.appModels.get("productionMonitoring/machines").containsKey(id));
            assertFalse(Servers.iot.appModels.get("productionMonitoring/machineTypes").containsKey(id));
        }
        // The sync's configuration row, keyed by sync_id, must be gone too.
        assertTrue(dao.getAllSyncConfigs().stream().noneMatch(config -> SYNC.equals(config.get("sync_id"))));
    }

    @Test
    @Order(6)
    void setupGivesATemplateMappedToMachineADeviceModelAndANamedMachineType(@TempDir Path dir) throws Exception {
        // dest is Machine rather than MachineType, and only one field is mapped.
        Path mapping = Files.writeString(dir.resolve("machine-mapping.json"), "{\"mappings\": [{\"typedef\": \"ns=2;s=PumpType\","
                + " \"dest\": \"Machine\", \"fields\": [{\"srcField\": [\"2:Temperature\"], \"destField\": \"Temperature\"}]}]}");
        Servers.run("init", "m1", Servers.CONFIG, "-mapping", mapping.toString(), "-iotapp", "pm");

        Servers.run("setup", "m1");

        // Only Temperature passes because the mapping lists one field, and because clean in test 5
        // removed the two-attribute model stored under the same urn.
        assertEquals(Map.of("Temperature", "NUMBER"), Servers.attributeTypes(URN));
        List<JSONObject> types = named("machineTypes", "urn_opcua_pmns2sPumpType");
        assertEquals(1, types.size());
        // The description is the fixed prefix followed by the urn.
        assertEquals("Machine Type for OPC UA Type Definition: " + URN, types.get(0).getString("description"));
        // Not in a finally block, so a failed assertion above leaves m1 and its objects in place.
        Servers.run("clean", "m1");
    }

    private static List<JSONObject> named(String collection, String name) {
        // A collection map exists only after some call under that path, so a lookup before any
        // call fails with a NullPointerException.
        Map<String, JSONObject> models = Servers.iot.appModels.get("productionMonitoring/" + collection);
        return models.values().stream().filter(model -> name.equals(model.getString("name")))
                .collect(Collectors.toList());
    }

    /** The machine's attribute values that are devices of the IoT stand-in. */
    private static List<Object> deviceAttributes(JSONObject machine) {
        // Keeps only attribute values that are ids of registered devices; plain values drop out.
        return machine.getJSONArray("attributes").toList().stream()
                .map(attribute -> ((Map<?, ?>) attribute).get("value"))
                .filter(Servers.iot.devices::containsKey).collect(Collectors.toList());
    }
}
