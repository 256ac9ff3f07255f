package valvinia;

import com.oracle.iot.opc.demo.client.models.persistence.DeviceMessagingRecord;
import com.oracle.iot.opc.demo.client.persistence.PersistenceDAO;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.derby.drda.NetworkServerControl;
import org.json.JSONObject;

import stubs.IotCloudService;
import stubs.PlantOpcUaServer;

/**
 * The servers the program talks to, started once in the test JVM: Derby's network server on
 * localhost:1527 (the address IntegratorDB names) with its database under target/, and the two
 * stand-ins on free loopback ports. The configuration "c1" points at them, stored by the config
 * command.
 */
final class Servers {

    static final String CONFIG = "c1";
    static final String OPC_USER = "plant";
    static final String OPC_PASSWORD = "plant-secret";

    static IotCloudService iot;
    static int opcPort;

    /** What a command run in a child JVM printed, and its exit code. */
    static final class Run {
        final int exitCode;
        final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private Servers() {
    }

    static synchronized void start() throws Exception {
        if (iot != null) {
            return;
        }
        File derbyHome = new File("target/derby");
        deleteTree(derbyHome);
        System.setProperty("derby.system.home", derbyHome.getAbsolutePath());
        NetworkServerControl derby = new NetworkServerControl(InetAddress.getByName("localhost"), 1527);
        derby.start(null);
        for (int i = 0; ; i++) {
            try {
                derby.ping();
                break;
            } catch (Exception notYet) {
                if (i == 50) {
                    throw notYet;
                }
                Thread.sleep(200);
            }
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            opcPort = socket.getLocalPort();
        }
        PlantOpcUaServer.start(opcPort, OPC_USER, OPC_PASSWORD);
        iot = IotCloudService.start(0, "iot", "iot-secret");
        BOSCommandLineProcessor.main(new String[] {"config", CONFIG, iotUrl("iot:iot-secret@"),
                opcUrl(OPC_USER + ":" + OPC_PASSWORD + "@"), "1"});
    }

    static String iotUrl(String userInfo) {
        return "http://" + userInfo + "localhost:" + iot.getPort();
    }

    static String opcUrl(String userInfo) {
        return "opc.tcp://" + userInfo + "localhost:" + opcPort + "/plant";
    }

    /** Runs a command in this JVM, as far as it returns normally. */
    static void run(String... args) {
        BOSCommandLineProcessor.main(args);
    }

    /** Runs a program in a child JVM with the test class path and waits for its end. */
    static Run runChild(Class<?> main, String... args) throws Exception {
        File output = outputFile();
        Process process = child(output, main, args);
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly().waitFor();
        }
        return new Run(process.exitValue(), read(output));
    }

    /**
     * Runs sync in a child JVM until the IoT stand-in has received a new data message from every
     * device the sync records, then stops it as a user does.
     */
    static Run syncUntilStreamed(String syncName) throws Exception {
        int before = iot.messages.size();
        File output = outputFile();
        Process process = child(output, BOSCommandLineProcessor.class, "sync", syncName);
        long deadline = System.currentTimeMillis() + 90_000;
        while (process.isAlive() && System.currentTimeMillis() < deadline && !allStreamed(syncName, before)) {
            Thread.sleep(500);
        }
        process.destroy();
        process.waitFor(30, TimeUnit.SECONDS);
        return new Run(process.isAlive() ? -1 : process.exitValue(), read(output));
    }

    /** The data messages received from the devices of the sync, from the given one on. */
    static List<JSONObject> messagesOf(String syncName, int from) {
        Set<String> devices = deviceIds(syncName);
        synchronized (iot.messages) {
            return iot.messages.subList(from, iot.messages.size()).stream()
                    .filter(message -> devices.contains(message.getString("source"))).collect(Collectors.toList());
        }
    }

    static Set<String> deviceIds(String syncName) {
        return new PersistenceDAO().getSyncedDeviceMessagingRecordList(syncName).stream()
                .map(DeviceMessagingRecord::getDeviceId).collect(Collectors.toSet());
    }

    /** The attribute types of the device model the IoT stand-in holds, by attribute name. */
    static Map<String, String> attributeTypes(String urn) {
        return iot.deviceModels.get(urn).getJSONArray("attributes").toList().stream()
                .map(attribute -> (Map<?, ?>) attribute)
                .collect(Collectors.toMap(attribute -> (String) attribute.get("name"),
                        attribute -> (String) attribute.get("type")));
    }

    private static boolean allStreamed(String syncName, int from) {
        Set<String> devices = deviceIds(syncName);
        Set<String> sources = messagesOf(syncName, from).stream().map(message -> message.getString("source"))
                .collect(Collectors.toSet());
        return !devices.isEmpty() && sources.containsAll(devices);
    }

    private static Process child(File output, Class<?> main, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    private static File outputFile() throws IOException {
        File output = File.createTempFile("child", ".out", new File("target"));
        output.deleteOnExit();
        return output;
    }

    private static String read(File output) throws IOException {
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            Arrays.stream(children).forEach(Servers::deleteTree);
        }
        file.delete();
    }
}
