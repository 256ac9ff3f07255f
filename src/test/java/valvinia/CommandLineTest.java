/*
 * Checks three command-line paths. Bad invocations, run in a child JVM, must exit with 1 and print
 * the full usage text. The config command must split the user and password out of the IoT URL, and
 * store an OPC URL with no credentials as null, after which a read still succeeds. NodeIdConverter
 * must print string and numeric node ids, captured by swapping System.out for a buffer.
 */
package valvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.iot.opc.demo.client.manager.OpcUaServerAccessManager;
import com.oracle.iot.opc.demo.client.models.persistence.IntegratorConfig;
import com.oracle.iot.opc.demo.client.persistence.PersistenceDAO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The usage, the config command and the node id converter.
 */
class CommandLineTest {

    @Test
    void usageForNoArgumentsTooFewOrAWrongIotApp() throws Exception {
        // Each entry is one invocation the test expects to be refused: no arguments, setup without
        // a sync name, config with only a name and one URL, csvsetup without a file, and init with
        // an -iotapp value of xx.
        String[][] wrongs = {{}, {"setup"}, {"config", "c1", "http://localhost:1"}, {"csvsetup", "c2"},
                {"init", "s1", "c1", "-aft", "ns=2;s=PumpType", "-iotapp", "xx"}};
        for (String[] args : wrongs) {
            // A child JVM gives an exit code to assert and keeps whatever ends the command from
            // ending the test JVM.
            Servers.Run run = Servers.runChild(BOSCommandLineProcessor.class, args);

            // The joined arguments label the failing case, so the empty first case shows a blank
            // message.
            assertEquals(1, run.exitCode, String.join(" ", args));
            assertTrue(run.output.contains("Usage:"), run.output);
            assertTrue(run.output.contains("opc-iotcs-bos csvsetup <sync-name> <csv-file> [<factory-id>]"));
        }
    }

    @Test
    void configStoresTheUrlsWithTheirUserAndPasswordAndLogsInAnonymouslyWithoutThem() throws Exception {
        Servers.start();

        // The OPC URL gets empty user info here, unlike the c1 config that Servers stores with a
        // user and password.
        Servers.run("config", "c0", Servers.iotUrl("iot:iot-secret@"), Servers.opcUrl(""), "1");

        IntegratorConfig config = new PersistenceDAO().getIntegratorConfig("c0");
        assertEquals(Servers.iotUrl(""), config.getIotcsURL());
        assertEquals("iot", config.getIotcsUser());
        assertEquals("iot-secret", config.getIotcsPwd());
        assertEquals(Servers.opcUrl(""), config.getSourceServerUrl());
        // No user info gives null fields, not empty strings.
        assertNull(config.getSourceServerUser());
        assertNull(config.getSourceServerPwd());
        assertEquals(1, config.getSourceServerType());
        // A non-null value shows that a connection made with no user or password could read the
        // node.
        assertNotNull(new OpcUaServerAccessManager(config).getValueByIdentifier("ns=2;s=Pump1.Temperature")
                .getValue().getValue());
    }

    @Test
    void nodeIdConverterPrintsStringAndNumericNodeIds() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush is on, so each line main prints reaches the buffer without an explicit flush.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            NodeIdConverter.main(new String[] {"-idx", "2", "-s", "Pump1.Temperature"});
            NodeIdConverter.main(new String[] {"-idx", "3", "-n", "1001"});
        } finally {
            // Restoring in finally stops a throwing main from leaving later output in the buffer.
            System.setOut(console);
        }

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("nodeid = ns=2;s=Pump1.Temperature"), printed);
        assertTrue(printed.contains("nodeid = ns=3;i=1001"), printed);
    }
}
