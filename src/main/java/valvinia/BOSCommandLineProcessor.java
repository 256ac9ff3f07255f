/*
 * Reads the first command-line argument as a command and runs it. The diagnostic commands read
 * stored records through PersistenceDAO and print them. The commands clean, config, init, setup,
 * csvsetup and sync pass the remaining arguments on to PersistenceDAO, AppSynchronizer or an
 * OpcUaGateway. Clean, setup, csvsetup and sync first load the sync's SyncConfig through
 * AppSynchronizer.prepareBeforeSetupAndSync, then choose an AssetMonitoringSynchronizer or a
 * ProductionMonitoringSynchronizer from the stored app name, am or pm. Every failed argument check
 * calls printHelpAndExit, which ends the process, so no code after a failed check runs.
 */
package valvinia;

import com.oracle.iot.opc.demo.client.Gateway;
import com.oracle.iot.opc.demo.client.OpcUaGateway;
import com.oracle.iot.opc.demo.client.exception.AttributeNotFoundException;
import com.oracle.iot.opc.demo.client.exception.TemplateNotExistException;
import com.oracle.iot.opc.demo.client.models.persistence.DeviceMessagingRecord;
import com.oracle.iot.opc.demo.client.models.persistence.SyncConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncRecord;
import com.oracle.iot.opc.demo.client.persistence.PersistenceDAO;
import com.oracle.iot.opc.demo.client.synchronizer.AppSynchronizer;
import com.oracle.iot.opc.demo.client.synchronizer.AssetMonitoringSynchronizer;
import com.oracle.iot.opc.demo.client.synchronizer.ProductionMonitoringSynchronizer;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Command line support for OPC-BOS software.
 * This class only handles requests from the command line, it does not
 * perform any operations itself, instead it gathers the attributes it needs
 * to call other objects which actually do the work.
 */
public class BOSCommandLineProcessor {
    
    /**
     * Lists init, setup, sync, config and csvsetup; the diagnostic commands handled in main are not
     * shown.
     */
    private static final String HELP_MESSAGE =
                "Usage: \n" 
                + " 1. opc-iotcs-bos init <sync-name> <config-name> <init-arguments>\n"
                + "  where\n"
                + "    <sync-name>   : any user defined name for synchronization parameters.\n"
                + "    <config-name> : name of the configuration (created by the config tool) to be used.\n"
                + "    <init-arguments> can be follows : -aft aftemplatepath/-mapping mappingfile (one must specify not both), -iotapp iotappname (am/pm/fm/cw)\n"
                + " 2. opc-iotcs-bos setup <sync-name>\n"
                + "  where\n"
                + "    <sync-name>   : any user defined name for synchronization parameters created"
                + " as part of the \"init\" command.\n"
                + " 3. opc-iotcs-bos sync <sync-name>\n"
                + "  where\n"
                + "    <sync-name>   : any user defined name for synchronization parameters created"
                + " as part of the \"init\" command.\n"
                + " 4. opc-iotcs-bos config <config-name> <iotcs-url> <source-server-url> <source-server-type>\n"
                + "  where\n"
                + "    <config-name> : any user defined name for the configuration, used by the \"init\" command.\n"
                + "    <iotcs-url>, <source-server-url> : URLs of the IoT cloud service and the OPC UA server,"
                + " with user:password@ before the host where the server needs them.\n"
                + "    <source-server-type> : 1 for an OPC UA server, 0 for none.\n"
                + " 5. opc-iotcs-bos csvsetup <sync-name> <csv-file> [<factory-id>]\n"
                + "  where\n"
                + "    <sync-name>   : any user defined name for synchronization parameters created"
                + " as part of the \"init\" command.\n"
                + "    <csv-file>    : machines to import, a row each: the machine name, then the node id of each"
                + " field named in the first row.\n"
                + "    <factory-id>  : optional id of the factory the machines belong to.\n";

    /**
     * Shared by main and setup: help text and progress go out at info level, and setup failures at
     * error level with their stack trace.
     */
    static final Logger logger = Logger.getLogger(BOSCommandLineProcessor.class);

    /**
     * Commands are matched case-insensitively, one after another. An unknown command matches no
     * branch, so main returns without doing anything beyond echoing the arguments.
     */
    static public void main(String[] args) {
        System.out.print("Command line args:");
        for (String arg : args) {
            System.out.print(" " + arg);
        }
        System.out.println("");

        // printHelpAndExit ends the process, so reading args[0] below is only reached when there
        // is at least one argument.
        if (args.length < 1) {
            printHelpAndExit();
        }

        String command = args[0];
        // Prints one line for each stored sync_id and config_id pair, then exits with status 0 so
        // no later branch runs.
        if (command.equalsIgnoreCase("list")) {
            PersistenceDAO dao = new PersistenceDAO();
            System.out.println("Listing all sync configs");
            List<Map<String,String>> configs = dao.getAllSyncConfigs();
            for (Map<String,String> config : configs) {
                System.out.println("synd_id: " +config.get("sync_id") + " config_id: " + config.get("config_id"));
            }
            System.exit(0);
        }
        // Unlike the other diagnostic commands, devices has no System.exit. After printing,
        // control falls into the if/else chain below, where no branch matches "devices", so main
        // returns normally.
        if (command.equalsIgnoreCase("devices")) {
            if (args.length < 2) {
                printHelpAndExit();
            }

            PersistenceDAO dao = new PersistenceDAO();
            String syncName = args[1];
            System.out.println("Listing all devices for sync "+syncName);
            List<DeviceMessagingRecord> list = dao.getSyncedDeviceMessagingRecordList(syncName);
            for (DeviceMessagingRecord item : list) {
                System.out.println("record: " +item);
            }
        }
        if (command.equalsIgnoreCase("listvalues")) {
            PersistenceDAO dao = new PersistenceDAO();
            System.out.println("Listing all sync configs");
            List<Map<String,String>> configs = dao.getAllSyncConfigValues();
            for (Map<String,String> config : configs) {
                System.out.println("sync_id: " +config.get("sync_id") + " name: " + config.get("name") + " value: " + config.get("value"));
            }
            System.exit(0);
        }
        // Needs the sync name in args[1] and prints every SyncRecord stored under that name.
        if (command.equalsIgnoreCase("listsyncrecords")) {
            if (args.length < 2) {
                printHelpAndExit();
            }
            String syncName = args[1];
            PersistenceDAO dao = new PersistenceDAO();
            System.out.println("Listing all sync configs");
            List<SyncRecord> records = dao.getSyncRecordsFromSyncName(syncName);
            for (SyncRecord record : records) {
                System.out.println("record: " +record);
            }
            System.exit(0);
        }
        if (command.equalsIgnoreCase("attributes")) {
            PersistenceDAO dao = new PersistenceDAO();
            System.out.println("Listing all attribute records");
            List<Map<String,String>> records = dao.getAllAttributeRecords();
            for (Map<String,String> record : records) {
                System.out.println("record: " +record);
            }
            System.exit(0);
        }

        if (command.equalsIgnoreCase("registered")) {
            PersistenceDAO dao = new PersistenceDAO();
            System.out.println("Listing all models registered");
            List<Map<String,String>> records = dao.getAllModelsRegistered();
            for (Map<String,String> record : records) {
                System.out.println("record: " +record);
            }
            System.exit(0);
        }

        // The gateway is initialised for the sync before its config is loaded. The deleteGateway
        // call at the end runs whatever the app name is, so for an app other than am or pm only
        // the gateway is deleted.
        if (command.equalsIgnoreCase("clean")) {
            if (args.length < 2) {
                printHelpAndExit();
            }
            String syncName = args[1];
            
            OpcUaGateway gateway = new OpcUaGateway();
            gateway.init(syncName);

            SyncConfig syncConfig = AppSynchronizer.prepareBeforeSetupAndSync(syncName);            
            
            if (syncConfig.getIotAppName().equalsIgnoreCase("am")) {
                //create appSynchronizer
                AppSynchronizer amSynchronizer = new AssetMonitoringSynchronizer();
                amSynchronizer.clean(syncConfig);
            } else if (syncConfig.getIotAppName().equalsIgnoreCase("pm")) {
                //create appSynchronizer
                AppSynchronizer pmSynchronizer = new ProductionMonitoringSynchronizer();
                pmSynchronizer.clean(syncConfig);
            }
            logger.info("Delete gateway status: " + gateway.deleteGateway());
        } else if (command.equalsIgnoreCase("config")) {
            // Needs the config name, the IoT cloud service URL, the source server URL and the
            // server type, so args.length must be at least 5.
            if (args.length < 5) {
                printHelpAndExit();
            }
            PersistenceDAO dao = new PersistenceDAO();
            dao.existedOrCreate();
            // Integer.parseInt throws NumberFormatException on a non-numeric type. For example,
            // "1" is stored as 1, which the help text gives as an OPC UA server.
            dao.putIntegratorConfig(args[1], args[2], args[3], Integer.parseInt(args[4]));
            logger.info("Configuration " + args[1] + " stored.");
        } else if (command.equalsIgnoreCase("init")) {

            // Requires at least two option pairs after the two names, for example "init s1 c1 -aft
            // t.xml -iotapp am", which is 7 arguments. A command with only one option pair is
            // rejected here.
            if (args.length < 7) {
                printHelpAndExit();
            }

            String syncName = args[1];
            String configName = args[2];
            String templatePath = null;
            String iotapp = null;
            String mapping = null;
            
            // Reads option and value pairs starting at index 3, stepping by 2. The loop stops
            // before the last index, so a trailing option with no value is ignored. With 7
            // arguments it visits i=3 and i=5. Unknown option names match no case and are skipped.
            // If an option repeats, its last value wins. Any option not given stays null when
            // passed to AppSynchronizer.init.
            for (int i = 3; i < args.length - 1; i += 2) {
                String name = args[i];
                String value = args[i + 1];
                switch (name) {
                case "-aft":
                    templatePath = value;
                    break;
                case "-iotapp":
                    // The app value must be am, pm, fm or cw in any letter case, or the process
                    // exits. It is stored as typed, not lowercased.
                    if (!(value.equalsIgnoreCase("am") ||
                            value.equalsIgnoreCase("pm") ||
                            value.equalsIgnoreCase("fm") ||
                            value.equalsIgnoreCase("cw")) ){
                        printHelpAndExit();
                    }
                    
                    iotapp = value;
                    break;
                case "-mapping":
                    mapping = value;
                    break;
                }
                
            }

            //invoke appSynchronizer for initialization of configuration
            AppSynchronizer.init(syncName, configName, iotapp, mapping, templatePath);
            
            logger.info("Initialization complete.");
            
        } else if (command.equalsIgnoreCase("setup")) {
            
            if (args.length < 2) {
                printHelpAndExit();
            }
            
            String syncName = args[1];
            
            SyncConfig syncConfig = AppSynchronizer.prepareBeforeSetupAndSync(syncName);            
            
            // These are two separate checks. An app name such as fm or cw matches neither, so
            // setup does nothing and main returns normally.
            if (syncConfig.getIotAppName().equalsIgnoreCase("am")) {
                logger.info("Creating AssetMonitoringSynchronizer");
                //create appSynchronizer
                AppSynchronizer amSynchronizer = new AssetMonitoringSynchronizer();
                setup(amSynchronizer, syncConfig);
            }
            if (syncConfig.getIotAppName().equalsIgnoreCase("pm")) {
                logger.info("Creating ProductionMonitoringSynchronizer");
                //create appSynchronizer
                AppSynchronizer pmSynchronizer = new ProductionMonitoringSynchronizer();
                setup(pmSynchronizer, syncConfig);
            }

        } else if (command.equalsIgnoreCase("csvsetup")) {
            if (args.length < 3) {
                printHelpAndExit();
            }
            String syncName = args[1];
            String csvFile = args[2];
            // The factory id is optional. With exactly three arguments it is null when passed to
            // csvSetup.
            String factoryId = args.length > 3 ? args[3] : null;

            SyncConfig syncConfig = AppSynchronizer.prepareBeforeSetupAndSync(syncName);

            // The synchronizer stays null for any app other than am or pm, so the check below
            // skips the import without an error.
            AppSynchronizer synchronizer = null;
            if (syncConfig.getIotAppName().equalsIgnoreCase("am")) {
                logger.info("Creating AssetMonitoringSynchronizer");
                synchronizer = new AssetMonitoringSynchronizer();
            }
            if (syncConfig.getIotAppName().equalsIgnoreCase("pm")) {
                logger.info("Creating ProductionMonitoringSynchronizer");
                synchronizer = new ProductionMonitoringSynchronizer();
            }
            if (synchronizer != null) {
                // The file is checked before the gateway registers anything for the import.
                synchronizer.csvParse(csvFile);
                Gateway gateway = new OpcUaGateway();
                gateway.init(syncName);
                synchronizer.csvSetup(syncConfig, csvFile, gateway, factoryId);
            }
        } else if (command.equalsIgnoreCase("sync")) {
            if (args.length < 2) {
                printHelpAndExit();
            }
            String syncName = args[1];

            // The sync config is loaded before the gateway is created and initialised with the
            // same sync name.
            SyncConfig syncConfig = AppSynchronizer.prepareBeforeSetupAndSync(syncName);            

            Gateway gateway = new OpcUaGateway();
            
            gateway.init(syncName);
            
            if (syncConfig.getIotAppName().equalsIgnoreCase("am")) {
                logger.info("Creating AssetMonitoringSynchronizer");
                //create appSynchronizer
                AppSynchronizer amSynchronizer = new AssetMonitoringSynchronizer();
                amSynchronizer.sync(syncConfig, gateway, null, null, -1);
                // Runs only after the synchronizer's own sync call returns. The interval passed is
                // Gateway.POLLING_INTERVAL_IN_MINUTE multiplied by 60; for example, a constant of
                // 5 gives 300.
                gateway.sync(syncName, Gateway.POLLING_INTERVAL_IN_MINUTE * 60, 1);
            } else if (syncConfig.getIotAppName().equalsIgnoreCase("pm")) {
                logger.info("Creating ProductionMonitoringSynchronizer");
                logger.info("starting PM Synchronizer. syncName = " + syncName);
                //create appSynchronizer
                AppSynchronizer pmSynchronizer = new ProductionMonitoringSynchronizer();
                pmSynchronizer.sync(syncConfig, gateway, null, null, -1);
                gateway.sync(syncName, Gateway.POLLING_INTERVAL_IN_MINUTE * 60, 1);
            } else {
                // Unlike setup and csvsetup, sync treats an app name other than am or pm as an
                // error and exits with status 1.
                printHelpAndExit();
            }
        }

    }
    
    /**
     * Turns TemplateNotExistException and AttributeNotFoundException from synchronizer.setup into
     * a logged error with stack trace and exit status 1. Any other exception passes up through
     * main.
     */
    private static void setup(AppSynchronizer synchronizer, SyncConfig syncConfig){
        try {
            synchronizer.setup(syncConfig);   
            
        } catch (TemplateNotExistException e) {
            logger.error(e.getMessage(), e);
            System.exit(1);
        } catch (AttributeNotFoundException e) {
            logger.error(e.getMessage(), e);
            System.exit(1);
        }
    }
    
    /**
     * Logs the usage text at info level and exits with status 1, so callers never continue past
     * this call.
     */
    private static void printHelpAndExit() {
        logger.info(HELP_MESSAGE);
        System.exit(1);
    }
    
}
