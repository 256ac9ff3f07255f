package com.oracle.iot.opc.demo.client;

import com.oracle.iot.opc.demo.client.manager.AuthenticationHelper;
import com.oracle.iot.opc.demo.client.manager.IOTCSAccessManager;
import com.oracle.iot.opc.demo.client.manager.SourceServerAccessManager;
import com.oracle.iot.opc.demo.client.models.iot.ActivationRequest;
import com.oracle.iot.opc.demo.client.models.persistence.IntegratorConfig;
import com.oracle.iot.opc.demo.client.models.persistence.SyncConfig;
import com.oracle.iot.opc.demo.client.persistence.PersistenceDAO;

import org.apache.log4j.Logger;

/**
 * Base {@linkplain Gateway} implementation that provides basic functionality
 * necessary to perform gateway operations. The primary responsibility of the
 * {@linkplain Gateway} in this integration is to connect to source servers,
 * configured to perform data synchronizations, and connect to a remote IOT
 * server through REST API calls.
 */
public abstract class Gateway {

    /**
     * The {@linkplain PersistenceDAO} for this {@linkplain Gateway}; also a
     * unique instance for the lifetime of this {@linkplain Gateway}
     */
    private PersistenceDAO persistenceManager;

    /**
     * The {@linkplain IOTCSAccessManager} for this {@linkplain Gateway}; also a
     * unique instance for the lifetime of this {@linkplain Gateway}
     */
    private IOTCSAccessManager iotcsAccessManager;

    /**
     * A {@linkplain SourceServerAccessManager} for this {@linkplain Gateway};
     * also a unique instance for the lifetime of this {@linkplain Gateway}
     */
    private SourceServerAccessManager serverAccessManager;

    /**
     * The {@linkplain IntegratorConfig} configuration for this
     * {@linkplain Gateway}; also a unique instance for the lifetime of this
     * {@linkplain Gateway}
     */
    private IntegratorConfig config;

    /**
     * The Gateway id for this {@linkplain Gateway}; also a unique instance for
     * the lifetime of this {@linkplain Gateway}
     */
    private String gatewayId;
    /**
     * The name of the synchronization configuration this {@linkplain Gateway}
     * serves; assigned by {@link Gateway#init(String)} and {@code null} before
     * that call.
     */
    private String syncName;

    public static int POLLING_INTERVAL_IN_MINUTE = 5;

    /** The logger. */
    static final Logger logger = Logger.getLogger(OpcUaGateway.class);

    /**
     * Loads the synchronization and integrator configuration for the given
     * sync name, creates the access managers and activates the gateway.
     * 
     * @param syncName
     *            the name of the synchronization configuration
     */
    public void init(String syncName) {
        // Must be set first: activateGateway and getSyncConfig read this field, not their
        // arguments.
        this.syncName = syncName;
        this.persistenceManager = new PersistenceDAO();
        // The sync config's configName selects which integrator config supplies the IOT and source
        // server settings.
        SyncConfig syncConfig = persistenceManager.getSyncConfig(syncName);
        this.config = persistenceManager
                .getIntegratorConfig(syncConfig.getConfigName());
        this.iotcsAccessManager = new IOTCSAccessManager(config.getIotcsURL(),
                config.getIotcsUser(), config.getIotcsPwd());
        // Subclass hook; it runs only after config is loaded, so implementations can rely on a
        // non-null config.
        this.serverAccessManager = initServerAccessManager(config);
        // Needs persistenceManager and iotcsAccessManager already assigned, since it uses both to
        // look up or register the gateway.
        this.activateGateway(syncConfig.getConfigName());
    }

    /**
     * Returns the integrator configuration associated with this gateway.
     * 
     * @return {@linkplain #config}
     */
    protected IntegratorConfig getIntegratorConfig() {
        return this.config;
    }

    /**
     * Returns the {@linkplain PersistenceDAO} associated with this
     * {@linkplain Gateway}
     * 
     * @return The persistenceManager
     */
    protected PersistenceDAO getPersistenceManager() {
        return persistenceManager;
    }

    /**
     * Returns the {@linkplain IOTCSAccessManager} associate with this gateway.
     * The IOT access manager handles connections with the OPC IOT server.
     * 
     * @return The iotcsAccessManager
     */
    protected IOTCSAccessManager getIotcsAccessManager() {
        return iotcsAccessManager;
    }

    /**
     * Returns the id of the gateway device; this will either be returned from
     * persistence or newly registered with the IOT server.
     * 
     * @return The gatewayId for this {@linkplain Gateway}
     */
    protected String getGatewayId() {
        return gatewayId;
    }

    /**
     * Returns a {@linkplain SourceServerAccessManager} for the source server
     * type supported by the gateway implementation.
     * 
     * @param config
     *            configuration that provides user name, password and node name
     *            and other attributes to configure the server connection
     * @return A <code>SourceServerAccessManager</code> type that can be
     *         configured to interact with the source server
     */
    protected abstract SourceServerAccessManager initServerAccessManager(
            IntegratorConfig config);

    /**
     * Returns the synchronization configuration model for this
     * {@linkplain Gateway}.
     */
    protected SyncConfig getSyncConfig() {
        // Re-read from persistence on every call, so it reflects stored changes rather than the
        // state loaded by init.
        return getPersistenceManager().getSyncConfig(this.syncName);
    }

    /**
     * Activates an indirectly connected device through this gateway and
     * persists a messaging record for it.
     * 
     * @return The id of the activated device
     */
    public String registerIndirectlyConnectedDevice(ActivationRequest request) {
        // gatewayId must already be set by init; a fresh token is fetched for each registration.
        String token = iotcsAccessManager.getGlobalToken(gatewayId);
        String deviceId = iotcsAccessManager.activateIDC(request, token,
                gatewayId);
        logger.info("Device created: " + deviceId);

        // The messaging record is written only after the IOT server has returned a device id.
        persistenceManager.putSyncedDeviceMessagingRecord(request, deviceId);
        return deviceId;
    }

    /**
     * Reuses the gateway id stored for this sync name; otherwise registers and activates a new
     * gateway device on the IOT server.
     */
    protected void activateGateway(String configName) {
        String syncGatewayId = persistenceManager.getSyncGatewayId(syncName);
        // Once an id is stored, later inits reuse it and register no new device.
        if (syncGatewayId != null) {
            this.gatewayId = syncGatewayId;
            return;
        }

        // A secret of this gateway's own, which registration hands to the IOT server.
        String sharedSecret = AuthenticationHelper.createSharedSecret();
        // Subclasses build the hardware id from the sync name; OpcUaGateway adds a timestamp so
        // each registration gets a distinct id.
        String hardwareId = createGatewayHardwareId(syncName);
        String gatewayName = createGatewayName(syncName);

        // The registration status is only logged; activation proceeds whatever it is.
        int status = iotcsAccessManager.registerDevice(hardwareId, gatewayName,
                sharedSecret);

        logger.info("Register device status: " + status);

        // Device model URN requesting the indirect-activation capability for this gateway.
        String deviceModelName = "urn:oracle:iot:dcd:capability:indirect_activation";
        gatewayId = iotcsAccessManager.activateDevice(hardwareId, sharedSecret,
                deviceModelName);
        persistenceManager.putSyncConfigValue(syncName, "gateway", gatewayId);

        logger.info("Gateway Id: " + gatewayId);
    }

    /**
     * Receives the sync name; the result is the hardware id used for registration and activation.
     */
    protected abstract String createGatewayHardwareId(String syncName);

    /**
     * Receives the sync name; the result is the display name used for registration.
     */
    protected abstract String createGatewayName(String syncName);

    /**
     * Implements the synchronization behavior for the gateway. The
     * synchronization configuration provides the records that must be
     * synchronized to a remote IOT server at a unified polling interval
     * specified by periodInSeconds.
     * 
     * @param syncName
     *            the name of the synchronization configuration
     * @param periodInSeconds
     *            the synchronization interval
     * @param connectionPoolSize
     *            the number of source server connections to pool
     */
    public abstract void sync(String syncName, int periodInSeconds,
            int connectionPoolSize);

    /**
     * Deletes the gateway.
     * 
     * @return the status returned by the IOT server for the delete request
     */
    public int deleteGateway() {

        // The stored sync config is deleted whatever status the server returns; callers check the
        // returned status.
        int status = iotcsAccessManager.deleteDevice(gatewayId);
        persistenceManager.deleteSyncConfig(syncName);
        return status;
    }
}
