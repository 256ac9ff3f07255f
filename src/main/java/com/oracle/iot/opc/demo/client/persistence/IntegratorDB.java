/*
 * Persists the integrator's configuration and sync bookkeeping in a Derby database over one JDBC
 * connection, which the constructor opens and every other method shares. existedOrCreate builds
 * any of the seven tables that are missing. The store methods insert or update rows. The load
 * methods read them back as model objects, maps or single strings. Every child table references
 * SYNC_CONFIG with ON DELETE CASCADE, and SYNC_CONFIG references INTEGRATOR_CONFIG, so the parent
 * rows must be stored first. SQL errors are logged and turned into a null, empty or false result,
 * or an insert that is silently skipped, rather than being rethrown.
 */
package com.oracle.iot.opc.demo.client.persistence;

import com.oracle.iot.opc.demo.client.models.iot.IOTAttribute;
import com.oracle.iot.opc.demo.client.models.iot.pm.PMAttribute;
import com.oracle.iot.opc.demo.client.models.persistence.DeviceMessagingRecord;
import com.oracle.iot.opc.demo.client.models.persistence.IntegratorConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncRecord;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.apache.log4j.Logger;

/**
 * Every method works on the single shared conn field and none of them synchronize. The connection
 * is never switched out of JDBC's default auto-commit mode, so each insert, update or delete
 * commits on its own, and a multi-step sync is never rolled back as a unit.
 */
public class IntegratorDB {
   /**
    * Targets the opcuaintegrator database on localhost port 1527. The create=true attribute makes
    * Derby create that database on first connect if it does not exist yet.
    */
   private final String DB_URL = "jdbc:derby://localhost:1527/opcuaintegrator;create=true";
   final static Logger logger = Logger.getLogger(IntegratorDB.class);

   /**
    * These names are compared with the upper-cased names that getDBTables collects, so they must
    * stay in upper case for existedOrCreate to recognise tables that already exist.
    */
   private static final String INTEGRATOR_CONFIG_TABLE = "INTEGRATOR_CONFIG";
   private static final String SYNC_CONFIG_TABLE = "SYNC_CONFIG";
   private static final String SYNC_CONFIG_VALUE_TABLE = "SYNC_CONFIG_VALUE";
   private static final String SYNC_RECORD_TABLE = "SYNC_RECORD";
   private static final String ATTRIBUTE_DEFINITION_TABLE = "ATTRIBUTE_DEFINITION";
   private static final String MODEL_REGISTERED_TABLE = "MODEL_REGISTERED";
   private static final String SYNCED_DEVICES_TABLE = "SYNCED_DEVICES";

   /**
    * The parameter order in each insert and update statement must match the ++i or fixed indexes
    * used by the method that binds it.
    */
   private static final String SQL_INSERT_INTEGRATOR_CONFIG = "INSERT INTO INTEGRATOR_CONFIG "
         + "(CONFIG_ID, IOT_CS_URL, PI_SERVER_URL, PI_POINT_GATEWAY_PORT) VALUES (?, ?, ?, ?)";
   private static final String SQL_INSERT_SYNC_CONFIG = "INSERT INTO SYNC_CONFIG (SYNC_ID, CONFIG_ID) VALUES (?, ?)";
   /**
    * Only SYNC_CONFIG.GATEWAY_ID is written here. loadSyncGatewayConfig reads its gateway value
    * from SYNC_CONFIG_VALUE instead.
    */
   private static final String SQL_UPDATE_SYNC_CONFIG = "UPDATE SYNC_CONFIG SET GATEWAY_ID = ? WHERE SYNC_ID = ?";
   private static final String SQL_INSERT_SYNC_CONFIG_VALUE = "INSERT INTO SYNC_CONFIG_VALUE " +
         "(SYNC_ID, NAME, VALUE) VALUES (?, ?, ?)";
   private static final String SQL_INSERT_SYNC_RECORD = "INSERT INTO SYNC_RECORD (SYNC_ID, AF_TEMPLATE_ID, AF_TEMPLATE_NAME, AF_TEMPLATE_PATH, "
         + "DEVICE_MODEL_URN, IOT_BUSINESS_MODEL, LAST_SYNC_TIME, SYNC_COUNT) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
   /**
    * Matches on AF_TEMPLATE_ID alone, so the count is raised on every sync's row for that
    * template. LAST_SYNC_TIME is left as it is.
    */
   private static final String SQL_UPDATE_SYNC_RECORD_COUNT = "UPDATE SYNC_RECORD SET SYNC_COUNT = SYNC_COUNT + 1 WHERE AF_TEMPLATE_ID = ?";
   /**
    * With the ON DELETE CASCADE clauses in the create statements, deleting one SYNC_CONFIG row
    * also removes its rows in SYNC_CONFIG_VALUE, SYNC_RECORD, ATTRIBUTE_DEFINITION,
    * MODEL_REGISTERED and SYNCED_DEVICES.
    */
   private static final String SQL_DELETE_SYNC_CONFIG = "DELETE FROM SYNC_CONFIG sr WHERE sr.SYNC_ID = ?";
   private static final String SQL_INSERT_ATTRIBUTE_DEFINITION = "INSERT INTO ATTRIBUTE_DEFINITION "
         + "(SYNC_ID, AF_TEMPLATE_ID, AF_ATTRIBUTE_NAME, NAME, TYPE, DEVICE_MODEL_URN, DEFAULT_VALUE) " +
         "VALUES (?, ?, ?, ?, ?, ?, ?)";
   private static final String SQL_INSERT_MODEL_REGISTERED = "INSERT INTO MODEL_REGISTERED (SYNC_ID, APP_NAME, AF_ASSET_ID, IOT_MODEL_ID, IOT_MODEL_TYPE) " +
         "VALUES (?, ?, ?, ?, ?)";
   private static final String SQL_INSERT_SYNCED_DEVICE = "INSERT INTO SYNCED_DEVICES (SYNC_ID, DEVICE_ID, DEVICE_MODEL_URN, " +
         "ATTRIBUTE_NAME, PI_POINT_WEB_ID, RECORDED_DATA_URL, UNIT) " +
         "VALUES (?, ?, ?, ?, ?, ?, ?)";

   /**
    * The SELECT * queries are read by column label in the load methods. JDBC matches labels
    * case-insensitively, which is why some methods use lower-case names such as "config_id".
    */
   private static final String SQL_GET_INTEGRATOR_CONFIG = "SELECT * FROM INTEGRATOR_CONFIG ic "
         + "WHERE ic.CONFIG_ID = ?";
   private static final String SQL_GET_ALL_INTEGRATOR_CONFIGS = "SELECT * FROM INTEGRATOR_CONFIG";
   private static final String SQL_GET_ALL_SYNC_CONFIG = "SELECT * FROM SYNC_CONFIG";
   private static final String SQL_GET_SYNC_CONFIG = "SELECT * FROM SYNC_CONFIG sc WHERE sc.SYNC_ID = ?";
   private static final String SQL_GET_SYNC_CONFIG_VALUE = "SELECT * FROM SYNC_CONFIG_VALUE sc WHERE sc.SYNC_ID = ?";
   private static final String SQL_GET_ALL_SYNC_CONFIG_VALUE = "SELECT * FROM SYNC_CONFIG_VALUE";
   /**
    * AF_TEMPLATE_PATH and AF_TEMPLATE_NAME are not keys, so these two lookups can match several
    * rows, possibly from different syncs.
    */
   private static final String SQL_GET_SYNC_RECORD_FROM_PATH = "SELECT * FROM SYNC_RECORD sr WHERE sr.AF_TEMPLATE_PATH = ?";
   private static final String SQL_GET_SYNC_RECORD_FROM_TEMP_NAME = "SELECT * FROM SYNC_RECORD sr WHERE sr.AF_TEMPLATE_NAME = ?";
   private static final String SQL_GET_SYNC_RECORD_FROM_SYNC_NAME = "SELECT * FROM SYNC_RECORD sr WHERE sr.SYNC_ID = ?";
   private static final String SQL_GET_ALL_ATTRIBUTE_DEFINITION = "SELECT * FROM ATTRIBUTE_DEFINITION";
   private static final String SQL_GET_ATTRIBUTE_DEFINITION = "SELECT * FROM ATTRIBUTE_DEFINITION ad "
         + "WHERE ad.SYNC_ID = ? AND ad.AF_TEMPLATE_ID = ?";
   private static final String SQL_GET_ALL_MODELS_REGISTERED = "SELECT * FROM MODEL_REGISTERED";
   /**
    * AF_ASSET_ID and APP_NAME together form the MODEL_REGISTERED primary key, so this query
    * returns at most one row.
    */
   private static final String SQL_GET_MODEL_REGISTERED = "SELECT * FROM MODEL_REGISTERED ar "
         + "WHERE ar.AF_ASSET_ID = ? AND APP_NAME = ?";
   private static final String SQL_GET_MODELS_REGISTERED = "SELECT * FROM MODEL_REGISTERED ar "
         + "WHERE ar.SYNC_ID = ? AND APP_NAME = ?";
   private static final String SQL_GET_SYNCED_DEVICES = "SELECT * FROM SYNCED_DEVICES dm WHERE dm.SYNC_ID = ?";
   /**
    * DEVICE_ID alone is the SYNCED_DEVICES primary key. Adding the SYNC_ID filter therefore only
    * narrows a match that is already unique.
    */
   private static final String SQL_GET_SYNCED_DEVICE = "SELECT * FROM SYNCED_DEVICES dm WHERE dm.SYNC_ID = ? AND dm.DEVICE_ID = ?";
   
   /**
    * INTEGRATOR_CONFIG is the root table. SYNC_CONFIG references it, so it must exist before
    * SYNC_CONFIG can be created.
    */
   private static final String SQL_CREATE_INTEGRATOR_CONFIG_TABLE = "CREATE TABLE INTEGRATOR_CONFIG ( "
         + " CONFIG_ID VARCHAR(255) PRIMARY KEY NOT NULL,  "
         + " IOT_CS_URL VARCHAR(255) NOT NULL,  "
         + " PI_SERVER_URL VARCHAR(255) NOT NULL,  "
         + " PI_POINT_GATEWAY_PORT INTEGER )";
   /**
    * GATEWAY_ID is nullable because storeSyncConfig inserts the row without it and
    * storeSyncGatewayId fills it in afterwards.
    */
   private static final String SQL_CREATE_SYNC_CONFIG_TABLE = "CREATE TABLE SYNC_CONFIG ( "
         + " SYNC_ID VARCHAR(255) PRIMARY KEY NOT NULL,  "
         + " CONFIG_ID VARCHAR(255) NOT NULL REFERENCES INTEGRATOR_CONFIG(CONFIG_ID) ON DELETE CASCADE,  "
         + " GATEWAY_ID VARCHAR(255) )";
   /**
    * The (SYNC_ID, NAME) key allows one value per name per sync. A second store for the same name
    * fails instead of replacing the first value.
    */
   private static final String SQL_CREATE_SYNC_CONFIG_VALUE_TABLE = "CREATE TABLE SYNC_CONFIG_VALUE ( "
         + " SYNC_ID VARCHAR(255) NOT NULL REFERENCES SYNC_CONFIG (SYNC_ID) ON DELETE CASCADE,  "
         + " NAME VARCHAR(255) NOT NULL,  "
         + " VALUE VARCHAR(255),  "
         + " PRIMARY KEY (SYNC_ID, NAME) )";
   /**
    * IOT_BUSINESS_MODEL accepts only the listed names, and the iotBO argument of storeSyncRecord
    * must match one of them exactly. The (SYNC_ID, AF_TEMPLATE_ID) key lets the same template be
    * recorded once under each sync.
    */
   private static final String SQL_CREATE_SYNC_RECORD_TABLE = "CREATE TABLE SYNC_RECORD ( "
         + " SYNC_ID VARCHAR(255) REFERENCES SYNC_CONFIG(SYNC_ID) ON DELETE CASCADE,  "
         + " AF_TEMPLATE_ID VARCHAR(255) NOT NULL,  "
         + " AF_TEMPLATE_NAME VARCHAR(255) NOT NULL,  "
         + " AF_TEMPLATE_PATH VARCHAR(255) NOT NULL,  "
         + " DEVICE_MODEL_URN VARCHAR(255),  "
         + " IOT_BUSINESS_MODEL VARCHAR(255) NOT NULL constraint CH_IOT_BUSINESS_MODEL check ( "
         + "  IOT_BUSINESS_MODEL IN ('Asset', 'AssetType', 'MachineType', 'Machine', 'Factory', 'FactoryFloorPlan', 'FactoryManager', 'Product', 'MaintenanceSchedule', 'ProductionLine', 'ProductionPlan', 'RoutingTask', 'Rule')"
         + "), "
         + " LAST_SYNC_TIME DATE,  "
         + " SYNC_COUNT INT DEFAULT 0,  "
         + " PRIMARY KEY (SYNC_ID, AF_TEMPLATE_ID))";
   /**
    * TYPE holds the toString() of the attribute's type and must be one of the listed names.
    * SYNC_ID is not part of the primary key, so the same template, attribute name and URN cannot
    * be stored under two different syncs.
    */
   private static final String SQL_CREATE_ATTRIBUTE_DEFINITION_TABLE = "CREATE TABLE ATTRIBUTE_DEFINITION ( "
         + " SYNC_ID VARCHAR(255) NOT NULL REFERENCES SYNC_CONFIG(SYNC_ID) ON DELETE CASCADE,  "
         + " AF_TEMPLATE_ID VARCHAR(255) NOT NULL,  "
         + " AF_ATTRIBUTE_NAME VARCHAR(255) NOT NULL,  "
         + " NAME VARCHAR(255) NOT NULL,  "
         + " TYPE VARCHAR(255) NOT NULL constraint CH_ATTRIBUTE_TYPE check ( "
         + "    TYPE IN ('STRING','NUMBER','BOOLEAN','INTEGER', 'DATETIME', 'DEVICE', 'LIST')"
         + "), "
         + " DEVICE_MODEL_URN VARCHAR(255),  "
         + " DEFAULT_VALUE VARCHAR(255),  "
         + " PRIMARY KEY (AF_TEMPLATE_ID, AF_ATTRIBUTE_NAME, DEVICE_MODEL_URN) )";
   /**
    * The type check here lists the same names as IOT_BUSINESS_MODEL in SYNC_RECORD. The key on
    * (AF_ASSET_ID, APP_NAME) allows one registered IoT model per asset per application.
    */
   private static final String SQL_CREATE_MODEL_REGISTERED_TABLE = "CREATE TABLE MODEL_REGISTERED ( "
         + " AF_ASSET_ID VARCHAR(255) NOT NULL, "
         + " SYNC_ID VARCHAR(255) NOT NULL REFERENCES SYNC_CONFIG(SYNC_ID) ON DELETE CASCADE,  "
         + " APP_NAME VARCHAR(255) NOT NULL,  "
         + " IOT_MODEL_ID VARCHAR(255) NOT NULL, "
         + " IOT_MODEL_TYPE VARCHAR(255) NOT NULL constraint CH_IOT_MODEL_TYPE check ( "
         + "  IOT_MODEL_TYPE IN ('Asset', 'AssetType', 'Machine', 'MachineType', 'Factory', 'FactoryFloorPlan', 'FactoryManager', 'Product', 'MaintenanceSchedule', 'ProductionLine', 'ProductionPlan', 'RoutingTask', 'Rule')"
         + "), "
         + " PRIMARY KEY (AF_ASSET_ID, APP_NAME))";
   /**
    * Every column is NOT NULL, so storeDeviceMessagingRecord fails for any null argument.
    * DEVICE_ID is the only key column, so a device can be recorded for just one sync.
    */
   private static final String SQL_CREATE_DEVICE_MESSAGE_INFO_TABLE = "CREATE TABLE SYNCED_DEVICES ( "
         + " SYNC_ID VARCHAR(255) NOT NULL REFERENCES SYNC_CONFIG(SYNC_ID) ON DELETE CASCADE,  "
         + " DEVICE_ID VARCHAR(255) PRIMARY KEY NOT NULL,  "
         + " DEVICE_MODEL_URN VARCHAR(255) NOT NULL,  "
         + " ATTRIBUTE_NAME VARCHAR(255) NOT NULL,  "
         + " PI_POINT_WEB_ID VARCHAR(255) NOT NULL,  "
         + " RECORDED_DATA_URL VARCHAR(1000) NOT NULL,  "
         + " UNIT VARCHAR(255) NOT NULL )";

   /**
    * Opened once by the constructor and shared by all methods until closeConnection. It stays null
    * if the constructor failed to connect.
    */
   private Connection conn;

   /**
    * Registers Derby's embedded driver with DriverManager and then opens the connection. Any
    * failure is only logged, which leaves conn null for every later call.
    */
   public IntegratorDB() {
      try {
         DriverManager.registerDriver(new EmbeddedDriver());
         conn = DriverManager.getConnection(DB_URL);
         logger.info("IntegratorDB(): conn = " + conn);
      } catch (Exception e) {
         logger.error(e.getMessage(), e);
      }
   }

   /**
    * Call this once after construction and before any store or load method. It collects the names
    * of existing tables and views, then creates only the missing tables, so repeating the call is
    * harmless.
    */
   public void existedOrCreate() {
      try {
         Set<String> tables = getDBTables(conn);
         createTables(conn, tables);
      } catch (Exception e) {
         logger.error("Error Creating the Tables", e);
      }
   }

   /**
    * After this call the shared connection is closed, and every other method's SQL fails and is
    * logged.
    */
   public void closeConnection() {
      try {
         conn.close();
      } catch (Exception e) {
         logger.error("Error closing connection", e);
      }
   }

   /**
    * Drops the child tables first and INTEGRATOR_CONFIG last, the reverse of the foreign-key
    * chain, so that no table is dropped while another still references it.
    */
   public void dropTables() {
      logger.info("Checking for existing tables.");
      try (Statement stmt = conn.createStatement()) {
         // All drops share one try block, so the first failure, such as a table that is already
         // gone, skips every drop after it. Tables dropped before the failure stay dropped.
         try {
            stmt.execute("DROP TABLE SYNCED_DEVICES");
            logger.info("SYNCED_DEVICES table dropped.");

            stmt.execute("DROP TABLE MODEL_REGISTERED");
            logger.info("MODEL_REGISTERED table dropped.");

            stmt.execute("DROP TABLE ATTRIBUTE_DEFINITION");
            logger.info("ATTRIBUTE_DEFINITION table dropped.");

            stmt.execute("DROP TABLE SYNC_RECORD");
            logger.info("SYNC_RECORD table dropped.");

            stmt.execute("DROP TABLE SYNC_CONFIG_VALUE");
            logger.info("SYNC_CONFIG_VALUE table dropped.");


            stmt.execute("DROP TABLE SYNC_CONFIG");
            logger.info("SYNC_CONFIG table dropped.");

            stmt.execute("DROP TABLE INTEGRATOR_CONFIG");
            logger.info("INTEGRATOR_CONFIG table dropped.");

            logger.info("\n----------------------\n");
         } catch (SQLException ex) {
            logger.error("ERROR: " + ex.getMessage());
         }
      } catch (SQLException ex) {
         logger.error("ERROR: " + ex.getMessage());
      }
   }

   /**
    * The creation order matters: INTEGRATOR_CONFIG, then SYNC_CONFIG, then the tables that
    * reference SYNC_CONFIG. A REFERENCES clause fails if its target table does not exist yet.
    */
   public static void createTables(Connection conn, Set<String> existTables) {
      if (!existTables.contains(INTEGRATOR_CONFIG_TABLE))
         createTable(conn, INTEGRATOR_CONFIG_TABLE, SQL_CREATE_INTEGRATOR_CONFIG_TABLE);
      if (!existTables.contains(SYNC_CONFIG_TABLE))
         createTable(conn, SYNC_CONFIG_TABLE, SQL_CREATE_SYNC_CONFIG_TABLE);
      if (!existTables.contains(SYNC_CONFIG_VALUE_TABLE))
         createTable(conn, SYNC_CONFIG_VALUE_TABLE, SQL_CREATE_SYNC_CONFIG_VALUE_TABLE);
      if (!existTables.contains(SYNC_RECORD_TABLE))
         createTable(conn, SYNC_RECORD_TABLE, SQL_CREATE_SYNC_RECORD_TABLE);
      if (!existTables.contains(ATTRIBUTE_DEFINITION_TABLE))
         createTable(conn, ATTRIBUTE_DEFINITION_TABLE, SQL_CREATE_ATTRIBUTE_DEFINITION_TABLE);
      if (!existTables.contains(MODEL_REGISTERED_TABLE))
         createTable(conn, MODEL_REGISTERED_TABLE, SQL_CREATE_MODEL_REGISTERED_TABLE);
      if (!existTables.contains(SYNCED_DEVICES_TABLE))
         createTable(conn, SYNCED_DEVICES_TABLE, SQL_CREATE_DEVICE_MESSAGE_INFO_TABLE);
   }

   /**
    * Failures are logged per table and not rethrown, so createTables goes on with the next table
    * even when one CREATE fails.
    */
   private static void createTable(Connection conn, String tableName, String createSql) {
      logger.info("Creating table " + tableName);
      try (Statement stmt = conn.createStatement()) {
         stmt.execute(createSql);
         logger.info(tableName + " table created.");
      } catch (SQLException ex) {
         logger.error("ERROR: " + ex.getMessage());
      }
   }

   /**
    * Both tables and views are collected because a view with one of these names would also make
    * the CREATE fail. Passing a null schema means names from every schema are gathered, so a
    * same-named table in another schema also counts as existing.
    */
   private Set<String> getDBTables(Connection targetDBConn) throws SQLException {
      Set<String> set = new HashSet<>();
      DatabaseMetaData dbmeta = targetDBConn.getMetaData();
      readDBTable(set, dbmeta, "TABLE", null);
      readDBTable(set, dbmeta, "VIEW", null);
      return set;
   }

   private void readDBTable(Set<String> set, DatabaseMetaData dbmeta, String searchCriteria, String schema)
         throws SQLException {
      try (ResultSet rs = dbmeta.getTables(null, schema, null, new String[] { searchCriteria })) {
         while (rs.next()) {
            // Names are upper-cased so they compare equal to the upper-case table constants,
            // whatever case the metadata returns.
            set.add(rs.getString("TABLE_NAME").toUpperCase());
         }
      }
   }

   /**
    * Inserts one row keyed by configName. A duplicate configName violates the primary key, and
    * that error is only logged.
    */
   public void storeIntegratorConfig(String configName, String iotcs, String pis, int port) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_INSERT_INTEGRATOR_CONFIG)) {
         int i = 0;
         pstmt.setString(++i, configName);
         pstmt.setString(++i, iotcs);
         pstmt.setString(++i, pis);
         pstmt.setInt(++i, port);
         pstmt.executeUpdate();                            
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      // This debug line runs even when the insert failed, so it does not prove that a row was
      // stored.
      logger.debug(
            "Stored entry in " + INTEGRATOR_CONFIG_TABLE + " (" + configName + ", " + iotcs + ", " + pis + ", " + port
                  + ")");
   }

   /**
    * Returns the single config for this id. An empty result makes get(0) throw
    * IndexOutOfBoundsException, which the SQLException handler below does not catch. A SQL error
    * returns null.
    */
   public IntegratorConfig loadIntegratorConfig(String id) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_INTEGRATOR_CONFIG)) {
         pstmt.setString(1, id);
         try (ResultSet rs = pstmt.executeQuery();) {
            return parseIntegratorConfig(rs).get(0);
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
         return null;
      }
   }

   /**
    * Returns every stored config. The list is empty when the table has no rows and null when the
    * query fails.
    */
   public List<IntegratorConfig> loadAllIntegratorConfigs() {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_ALL_INTEGRATOR_CONFIGS)) {
         try (ResultSet rs = pstmt.executeQuery();) {
            return parseIntegratorConfig(rs);
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
         return null;
      }
   }

   /**
    * Turns each remaining row into an IntegratorConfig. getInt returns 0 for a null
    * PI_POINT_GATEWAY_PORT, so a missing port comes back as 0.
    */
   private List<IntegratorConfig> parseIntegratorConfig(ResultSet rs) throws SQLException {
      List<IntegratorConfig> result = new ArrayList<>();

      while (rs.next()) {
         String id = rs.getString("CONFIG_ID");
         String rawIotURL = rs.getString("IOT_CS_URL");
         String rawPiURL = rs.getString("PI_SERVER_URL");
         int port = rs.getInt("PI_POINT_GATEWAY_PORT");
         result.add(new IntegratorConfig(id, rawIotURL, rawPiURL, port));
      }
      return result;
   }

   /**
    * configName must already exist as a CONFIG_ID in INTEGRATOR_CONFIG. Otherwise the foreign key
    * rejects the insert and the failure is only logged.
    */
   public void storeSyncConfig(String syncName, String configName) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_INSERT_SYNC_CONFIG);) {
         pstmt.setString(1, syncName);
         pstmt.setString(2, configName);
         pstmt.executeUpdate();
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      logger.debug("Stored entry in " + SYNC_CONFIG_TABLE + " (" + syncName + ", " + configName + ")");
   }

   /**
    * If no SYNC_CONFIG row has this syncName, the update changes zero rows and nothing reports it.
    */
   public void storeSyncGatewayId(String syncName, String gatewayId) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_UPDATE_SYNC_CONFIG);) {
         pstmt.setString(1, gatewayId);
         pstmt.setString(2, syncName);
         pstmt.executeUpdate();
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      logger.debug("Updated gatewayId in " + SYNC_CONFIG_TABLE + " (" + syncName + ", " + gatewayId + ")");
   }

   /**
    * Name/value rows are what loadSyncConfigValue reads back, and it recognises the names
    * "iotapp", "mapping" and "aft". loadSyncGatewayConfig recognises "gateway".
    */
   public void storeSyncConfigValue(String syncName, String name, String value) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_INSERT_SYNC_CONFIG_VALUE);) {
         pstmt.setString(1, syncName);
         pstmt.setString(2, name);
         pstmt.setString(3, value);
         pstmt.executeUpdate();
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      logger.debug("Stored entry in " + SYNC_CONFIG_VALUE_TABLE + " (" + syncName + ", " + name + ", " + value + ")");
   }

   /**
    * Returns the CONFIG_ID of the sync. The result is null both when no row matches and when the
    * query fails, so the two cases cannot be told apart.
    */
   public String loadSyncConfig(String syncName) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_SYNC_CONFIG);) {
         pstmt.setString(1, syncName);
         try (ResultSet rs = pstmt.executeQuery();) {
            if (rs.next()) {
               return rs.getString("config_id");
            } else {
               return null;
            }
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      return null;
   }

   /**
    * Each row becomes a map keyed by the lower-case labels in columns. GATEWAY_ID is not copied
    * into the map. The method returns null on a SQL error.
    */
   public List<Map<String, String>> loadAllSyncConfigs() {
      String[] columns = {"config_id","sync_id"};
      List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_ALL_SYNC_CONFIG)) {
         try (ResultSet rs = pstmt.executeQuery();) {

            while(rs.next()) {
               Map<String,String> map = new HashMap<>();
               for(String column : columns){
                  map.put(column,rs.getString(column));
               }
               rows.add(map);
            }
            return rows;
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
         return null;
      }
   }

   /**
    * Each map holds "value", "name" and "sync_id" for one row, across all syncs. The method
    * returns null on a SQL error.
    */
   public List<Map<String, String>> loadAllSyncConfigValues() {
      String[] columns = {"value", "name","sync_id"};
      List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_ALL_SYNC_CONFIG_VALUE)) {
         try (ResultSet rs = pstmt.executeQuery();) {

            while(rs.next()) {
               Map<String,String> map = new HashMap<>();
               for(String column : columns){
                  map.put(column,rs.getString(column));
               }
               rows.add(map);
            }
            return rows;
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
         return null;
      }
   }

   /**
    * Builds a SyncConfig from the sync's name/value rows. The PK on (SYNC_ID, NAME) allows one row
    * per name, so the "aft" set ends up with at most one path.
    */
   public SyncConfig loadSyncConfigValue(String syncName) {
      String configName = loadSyncConfig(syncName);
      // An unknown sync is only logged. Loading continues and the SyncConfig is built with a null
      // configName.
      if (configName == null) {
         logger.error("Sync name not found");
      }

      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_SYNC_CONFIG_VALUE);) {
         pstmt.setString(1, syncName);
         try (ResultSet rs = pstmt.executeQuery();) {
            String iotAppName = null;
            String mappingFilePath = null;
            Set<String> templatePath = null;
            while (rs.next()) {
               String name = rs.getString("name");
               String value = rs.getString("value");

               // Any name other than the three cases leaves its value unused. A name with no row
               // leaves its field null; "aft" in that case leaves the template set null, not
               // empty.
               switch (name) {
               case "iotapp":
                  iotAppName = value;
                  break;
               case "mapping":
                  mappingFilePath = value;
                  break;
               case "aft":
                  templatePath = new HashSet<>();
                  templatePath.add(value);
                  break;
               default:
                  break;
               }
            }
            return new SyncConfig(syncName, configName, templatePath, iotAppName, mappingFilePath);
         }
      } catch (SQLException e) {
         // Unlike the other methods, this error is printed to standard error and not written to
         // the logger.
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Returns the value of the first row named "gateway" in any letter case, or null if there is
    * none or the query fails.
    */
   public String loadSyncGatewayConfig(String syncName) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_SYNC_CONFIG_VALUE);) {
         pstmt.setString(1, syncName);
         try (ResultSet rs = pstmt.executeQuery();) {
            while (rs.next()) {
               String name = rs.getString("name");
               if (name.equalsIgnoreCase("gateway")) {
                  return rs.getString("value");
               }
            }
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      return null;
   }

   /**
    * srcFields must hold keys 0, 1 and 2, which fill AF_TEMPLATE_ID, AF_TEMPLATE_NAME and
    * AF_TEMPLATE_PATH in that order. For example, {0:"t1", 1:"Pump", 2:"\\db\\Pump"} stores id t1,
    * name Pump and that path. A missing key yields null and the NOT NULL columns reject it.
    */
   public void storeSyncRecord(String syncName, Map<Integer, String> srcFields, String deviceModelUrn,
         String iotBO, int count) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_INSERT_SYNC_RECORD);) {
         int i = 0;
         int sfi = 0;
         final String sf1 = srcFields.get(sfi++);
         final String sf2 = srcFields.get(sfi++);
         final String sf3 = srcFields.get(sfi++);

         pstmt.setString(++i, syncName);
         pstmt.setString(++i, sf1);
         pstmt.setString(++i, sf2);
         pstmt.setString(++i, sf3);
         pstmt.setString(++i, deviceModelUrn);
         pstmt.setString(++i, iotBO);
         // The current time is stored through java.sql.Date into a DATE column, so only the
         // calendar day of the sync is kept.
         final Date now = new Date();
         pstmt.setDate(++i, new java.sql.Date(now.getTime()));
         pstmt.setInt(++i, count);

         logger.info("storeSyncRecord() : sf1 = " + sf1 + " sf2 = " + sf2 + " sf3 = " + sf3 + " deviceModelUrn = "
               + deviceModelUrn);
         pstmt.executeUpdate();                            
      } catch (SQLException e) {
         logger.error(e.getMessage());
         logger.error(e.toString());
      }
      logger.debug("Stored entry in " + SYNC_RECORD_TABLE + " for template " + srcFields.get(0));
   }

   /**
    * Adds 1 to SYNC_COUNT on every SYNC_RECORD row with this template id. If there is no such row,
    * nothing happens.
    */
   public void increaseSyncRecord(String templateId) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_UPDATE_SYNC_RECORD_COUNT);) {
         pstmt.setString(1, templateId);
         pstmt.executeUpdate();
      } catch (SQLException e) {
         logger.error(e.getMessage());
         logger.error(e.toString());
      }
   }

   /**
    * Deleting the SYNC_CONFIG row cascades to all of the sync's child rows. Its INTEGRATOR_CONFIG
    * row remains.
    */
   public void deleteSyncConfig(String syncName) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_DELETE_SYNC_CONFIG);) {
         int i = 0;
         pstmt.setString(++i, syncName);
         pstmt.executeUpdate();                            
      } catch (SQLException e) {
         logger.error(e.getMessage());
         logger.error(e.toString());
      }
      logger.debug("Deleted entry in " + SYNC_RECORD_TABLE + " for syncName " + syncName);
   }

   /**
    * Stores one IoT attribute mapped from an AF attribute of a template. The type name must pass
    * the CH_ATTRIBUTE_TYPE check. The key (AF_TEMPLATE_ID, AF_ATTRIBUTE_NAME, DEVICE_MODEL_URN)
    * rejects a repeat of the same triple.
    */
   public void storeAttributeDefinition(String syncId, String templateId, String afAttributeName, IOTAttribute attribute, String urn) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_INSERT_ATTRIBUTE_DEFINITION);) {
         int i = 0;
         pstmt.setString(++i, syncId);
         pstmt.setString(++i, templateId);
         pstmt.setString(++i, afAttributeName);
         pstmt.setString(++i, attribute.getName());
         pstmt.setString(++i, attribute.getType().toString());
         pstmt.setString(++i, urn);
         // The default value is bound with setObject, so its runtime type decides how the driver
         // converts it for the VARCHAR column. loadAttributeDefinitions parses it back by TYPE.
         pstmt.setObject(++i, attribute.getDefaultValue());
         pstmt.executeUpdate();                            
      } catch (SQLException e) {
         logger.error(e.getMessage());
         logger.error(e.toString());
      }
      logger.debug("Stored entry in " + ATTRIBUTE_DEFINITION_TABLE + " for template "
            + templateId);
   }

   /**
    * Writes to the same table as storeAttributeDefinition, but takes the stored value from
    * getValue() of the PMAttribute. Rows of both kinds therefore share the same key space.
    */
   public void storePMAttributeDefinition(String syncId, String templateId, String afAttributeName, PMAttribute attribute, String urn) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_INSERT_ATTRIBUTE_DEFINITION);) {
         int i = 0;
         pstmt.setString(++i, syncId);
         pstmt.setString(++i, templateId);
         pstmt.setString(++i, afAttributeName);
         pstmt.setString(++i, attribute.getName());
         pstmt.setString(++i, attribute.getType().toString());
         pstmt.setString(++i, urn);
         pstmt.setObject(++i, attribute.getValue());
         pstmt.executeUpdate();                            
      } catch (SQLException e) {
         logger.error(e.getMessage());
         logger.error(e.toString());
      }
      logger.debug("Stored entry in " + ATTRIBUTE_DEFINITION_TABLE + " for template "
            + templateId);
   }

   /**
    * Rebuilds the attributes of one template under one sync, keyed by AF attribute name. If two
    * rows share an AF name with different URNs, the later row overwrites the earlier one in the
    * map. The method returns null on a SQL error and an empty map when nothing matches.
    */
   public Map<String, IOTAttribute> loadAttributeDefinitions(String syncName, String templateId) {
      Map<String, IOTAttribute> attributes = new HashMap<>();
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_ATTRIBUTE_DEFINITION);) {
         pstmt.setString(1, syncName);
         pstmt.setString(2, templateId);
         try (ResultSet rs = pstmt.executeQuery();) {

            while (rs.next()) {
               String afAttributeName = rs.getString("AF_ATTRIBUTE_NAME");
               String name = rs.getString("NAME");
               // valueOf throws IllegalArgumentException when the stored TYPE names no ValueType
               // constant. That exception is not caught here.
               IOTAttribute.ValueType type = IOTAttribute.ValueType.valueOf(rs.getString("TYPE"));
               String deviceModelurn = null;
               Object defaultValue = null;
               final String defaultValueString = rs.getString("DEFAULT_VALUE");
               // A DEVICE attribute gets its model URN and no default value. For other types, a
               // non-null default is parsed by type: with TYPE INTEGER, "42" becomes Integer 42,
               // and with NUMBER, "1.5" becomes Double 1.5. Every other type keeps the raw string.
               // Text that does not parse throws NumberFormatException.
               if (type == IOTAttribute.ValueType.DEVICE) {
                  deviceModelurn = rs.getString("DEVICE_MODEL_URN");
               } else if (defaultValueString != null
                     && type == IOTAttribute.ValueType.INTEGER) {
                  defaultValue = Integer.parseInt(defaultValueString);
               } else if (defaultValueString != null && type == IOTAttribute.ValueType.NUMBER) {
                  defaultValue = Double.parseDouble(defaultValueString);
               } else if (defaultValueString != null) {
                  defaultValue = defaultValueString;
               } 
               IOTAttribute attr = new IOTAttribute();
               attr.setName(name);
               attr.setType(type);
               attr.setDeviceModel(deviceModelurn);
               attr.setDefaultValue(defaultValue);
               attributes.put(afAttributeName, attr);
            }
         }
         return attributes;
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
         return null;
      }
   }

   /**
    * Dumps every attribute row, across all syncs, as string maps keyed by the upper-case column
    * names, with no type parsing. It returns null on a SQL error.
    */
   public List<Map<String,String>> loadAllAttributeRecords() {
      List<Map<String,String>> all = new ArrayList<>();
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_ALL_ATTRIBUTE_DEFINITION);) {
         try(ResultSet rs = pstmt.executeQuery();) {
            logger.info("ResultSet rs = " + rs);
            while (rs.next()) {
              Map<String, String> map = new HashMap<String, String>() ;
               map.put("SYNC_ID", rs.getString("SYNC_ID"));
               map.put("AF_TEMPLATE_ID", rs.getString("AF_TEMPLATE_ID"));
               map.put("AF_ATTRIBUTE_NAME",rs.getString("AF_ATTRIBUTE_NAME"));
               map.put("NAME",rs.getString("NAME"));
               map.put("TYPE",rs.getString("TYPE"));
               map.put("DEVICE_MODEL_URN",rs.getString("DEVICE_MODEL_URN"));
               map.put("DEFAULT_VALUE",rs.getString("DEFAULT_VALUE"));
               all.add(map);
            }
         }
         return all;
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
         return null;
      }
   }

   /**
    * This PM variant copies DEFAULT_VALUE as the raw string, whatever the type, and calls setValue
    * only when the value is non-null. Only DEVICE rows get their model URN.
    */
   public Map<String, PMAttribute> loadPMAttributeDefinitions(String syncName, String templateId) {
      Map<String, PMAttribute> attributes = new HashMap<>();
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_ATTRIBUTE_DEFINITION);) {
         pstmt.setString(1, syncName);
         pstmt.setString(2, templateId);
         try (ResultSet rs = pstmt.executeQuery();) {

            while (rs.next()) {
               String afAttributeName = rs.getString("AF_ATTRIBUTE_NAME");
               String name = rs.getString("NAME");
               PMAttribute.ValueType type = PMAttribute.ValueType.valueOf(rs.getString("TYPE"));
               String deviceModelurn = null;
               final String defaultValueString = rs.getString("DEFAULT_VALUE");
               if (type == PMAttribute.ValueType.DEVICE) {
                  deviceModelurn = rs.getString("DEVICE_MODEL_URN");
               }
               PMAttribute attr = new PMAttribute();
               attr.setName(name);
               attr.setType(type);
               attr.setDeviceModel(deviceModelurn);
               if (defaultValueString != null) {
                  attr.setValue(defaultValueString);
               }
               attributes.put(afAttributeName, attr);
            }
         }
         return attributes;
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
         return null;
      }
   }

   /**
    * Returns the first row whose path matches, with the caller's templatePath copied into the
    * record. When several syncs hold the same path, which row comes first is not fixed by the
    * query. The method returns null when nothing matches or on error.
    */
   public SyncRecord loadSyncRecordBase(String templatePath) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_SYNC_RECORD_FROM_PATH);) {
         logger.debug("Loading sync record .. ");
         pstmt.setString(1, templatePath);
         try (ResultSet rs = pstmt.executeQuery();) {
            if (rs.next()) {
               logger.debug("Loaded sync record .. ");
               final String afTemplateId = rs.getString("AF_TEMPLATE_ID");
               final String afTemplateName = rs.getString("AF_TEMPLATE_NAME");
               final String deviceModel = rs.getString("DEVICE_MODEL_URN");
               final String iotBO = rs.getString("IOT_BUSINESS_MODEL");
               final java.sql.Date lastSyncTime = rs.getDate("LAST_SYNC_TIME");
               final int syncCount = rs.getInt("SYNC_COUNT");
               return new SyncRecord(afTemplateId, afTemplateName, templatePath, deviceModel, iotBO, lastSyncTime,
                     syncCount);
            }
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      logger.debug("No record in db");
      return null;
   }

   /**
    * Works like loadSyncRecordBase, but matches on template name and copies the path from the row.
    */
   public SyncRecord loadSyncRecordFromName(String templateName) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_SYNC_RECORD_FROM_TEMP_NAME);) {
         logger.debug("Loading sync record .. ");
         pstmt.setString(1, templateName);
         try (ResultSet rs = pstmt.executeQuery();) {
            if (rs.next()) {
               logger.debug("Loaded sync record .. ");
               final String afTemplateId = rs.getString("AF_TEMPLATE_ID");
               final String afTemplatePath= rs.getString("AF_TEMPLATE_PATH");
               final String deviceModel = rs.getString("DEVICE_MODEL_URN");
               final String iotBO = rs.getString("IOT_BUSINESS_MODEL");
               final java.sql.Date lastSyncTime = rs.getDate("LAST_SYNC_TIME");
               final int syncCount = rs.getInt("SYNC_COUNT");
               return new SyncRecord(afTemplateId, templateName, afTemplatePath, deviceModel, iotBO, lastSyncTime,
                     syncCount);
            }
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      logger.debug("No record in db");
      return null;
   }
   
   /**
    * Collects every template record of one sync. Unlike the single-record loaders, it returns an
    * empty list, never null, both when nothing matches and on error.
    */
   public List<SyncRecord> loadSyncRecordsFromSyncName(String syncName) {
      List<SyncRecord> result = new ArrayList<>();
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_SYNC_RECORD_FROM_SYNC_NAME);) {
         logger.debug("Loading sync record .. ");
         pstmt.setString(1, syncName);
         try (ResultSet rs = pstmt.executeQuery();) {
            while (rs.next()) {
               logger.debug("Loaded sync record .. ");
               final String afTemplateId = rs.getString("AF_TEMPLATE_ID");
               final String afTemplatePath= rs.getString("AF_TEMPLATE_PATH");
               final String afTemplateName = rs.getString("AF_TEMPLATE_NAME");
               final String deviceModel = rs.getString("DEVICE_MODEL_URN");
               final String iotBO = rs.getString("IOT_BUSINESS_MODEL");
               final java.sql.Date lastSyncTime = rs.getDate("LAST_SYNC_TIME");
               final int syncCount = rs.getInt("SYNC_COUNT");
               result.add(new SyncRecord(afTemplateId, afTemplateName, afTemplatePath, deviceModel, iotBO, lastSyncTime,
                     syncCount));
            }
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      return result;
   }

   /**
    * Records that an AF asset was registered as an IoT model for one application. A second
    * registration of the same asset for the same app violates the primary key and is only logged.
    */
   public void storeModelRegistered(String syncName, String appName, String afAssetId, String iotModelId, String iotModelType) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_INSERT_MODEL_REGISTERED);) {
         pstmt.setString(1, syncName);
         pstmt.setString(2, appName);
         pstmt.setString(3, afAssetId);
         pstmt.setString(4, iotModelId);
         pstmt.setString(5, iotModelType);
         pstmt.executeUpdate();
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      logger.debug("Stored entry in " + MODEL_REGISTERED_TABLE + ": " + afAssetId + " - "
            + iotModelId);
   }

   /**
    * Saves the mapping from a device attribute to its PI point and the URL for that point's
    * recorded data. A device id that is already stored under any sync breaks the single-column
    * key.
    */
   public void storeDeviceMessagingRecord(String syncName, String deviceId, String deviceModelUrn,
         String attributeName, String piPointWebId, String recordedDataUrl, String unit) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_INSERT_SYNCED_DEVICE);) {
         pstmt.setString(1, syncName);
         pstmt.setString(2, deviceId);
         pstmt.setString(3, deviceModelUrn);
         pstmt.setString(4, attributeName);
         pstmt.setString(5, piPointWebId);
         pstmt.setString(6, recordedDataUrl);
         pstmt.setString(7, unit);
         pstmt.executeUpdate();
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      logger.debug("Stored entry in " + SQL_INSERT_SYNCED_DEVICE + ": " + syncName + ", " + deviceId);
   }

   /**
    * Returns the IoT model id registered for this asset and app, or null when there is none or on
    * error.
    */
   public String loadModelRegistered(String afAssetId, String appName) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_MODEL_REGISTERED);) {
         pstmt.setString(1, afAssetId);
         pstmt.setString(2, appName);
         try (ResultSet rs = pstmt.executeQuery();) {
            if (rs.next()) {
               return rs.getString("IOT_MODEL_ID");
            }
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      return null;
   }

   /**
    * Only the asset id, app name and model id are copied. SYNC_ID and IOT_MODEL_TYPE are left out.
    * The method returns null on error, and an empty list when the table is empty.
    */
   public List<Map<String, String>> loadAllModelsRegistered() {
      List<Map<String, String>> models = new ArrayList<>();
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_ALL_MODELS_REGISTERED);) {
         try (ResultSet rs = pstmt.executeQuery();) {
            while (rs.next()) {
               Map<String, String> map = new HashMap<String, String>();
               map.put("AF_ASSET_ID", rs.getString("AF_ASSET_ID"));
               map.put("APP_NAME", rs.getString("APP_NAME"));
               map.put("IOT_MODEL_ID", rs.getString("IOT_MODEL_ID"));
               models.add(map);
            }
         }
         return models;
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      return null;
   }

   /**
    * Maps each registered IoT model id of this sync and app to its model type. A model id that
    * appears for several assets keeps only the last type read. A SQL error yields whatever was
    * collected before it, possibly an empty map.
    */
   public Map<String, String> loadModelsRegistered(String syncName, String appName) {
      Map<String, String> syncedModels = new HashMap<>();
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_MODELS_REGISTERED);) {
         pstmt.setString(1, syncName);
         pstmt.setString(2, appName);
         try (ResultSet rs = pstmt.executeQuery();) {
            while (rs.next()) {
               syncedModels.put(rs.getString("IOT_MODEL_ID"), rs.getString("IOT_MODEL_TYPE"));
            }
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      return syncedModels;
   }

   /**
    * Each record takes its sync name from the argument and every other field from the row. The
    * list is empty when nothing matches or when the query fails.
    */
   public List<DeviceMessagingRecord> loadSyncedDeviceMessagingRecordList(String syncName) {
      List<DeviceMessagingRecord> deviceMessagingRecordList = new ArrayList<>();
      
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_SYNCED_DEVICES);) {
         pstmt.setString(1, syncName);
         try (ResultSet rs = pstmt.executeQuery();) {
            while(rs.next()){
               DeviceMessagingRecord record;

               record = new DeviceMessagingRecord(syncName, rs.getString("DEVICE_ID"),
                                                  rs.getString("DEVICE_MODEL_URN"), rs.getString("ATTRIBUTE_NAME"),
                                                  rs.getString("PI_POINT_WEB_ID"), rs.getString("RECORDED_DATA_URL"),
                                                  rs.getString("UNIT"));

               deviceMessagingRecordList.add(record);
            }
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      
      return deviceMessagingRecordList;
   }

   /**
    * Returns true only if a row matches both the sync and the device. A SQL error also yields
    * false.
    */
   public boolean isSyncedDeviceMessagingRecordExist(String syncName, String deviceId) {
      try (PreparedStatement pstmt = conn.prepareStatement(SQL_GET_SYNCED_DEVICE);) {
         pstmt.setString(1, syncName);
         pstmt.setString(2, deviceId);
         try (ResultSet rs = pstmt.executeQuery();) {
            if (rs.next()) {
               return true;
            }
         }
      } catch (SQLException e) {
         logger.error(e.getMessage(), e);
      }
      
      return false;
   }
}
