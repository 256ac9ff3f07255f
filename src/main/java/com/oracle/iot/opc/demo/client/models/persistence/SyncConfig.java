package com.oracle.iot.opc.demo.client.models.persistence;

import java.util.Set;

/**
 * A synchronization configuration: its integrator configuration, the IoT application ("am",
 * "pm", ...) and either the template paths (-aft) or the mapping file (-mapping).
 */
public class SyncConfig {

    private String syncName;
    private String configName;
    private Set<String> templatePaths;
    private String iotAppName;
    private String mappingFilePath;

    public SyncConfig(String syncName, String configName, Set<String> templatePaths, String iotAppName,
                      String mappingFilePath) {
        this.syncName = syncName;
        this.configName = configName;
        this.templatePaths = templatePaths;
        this.iotAppName = iotAppName;
        this.mappingFilePath = mappingFilePath;
    }

    public String getSyncName() {
        return syncName;
    }

    public String getConfigName() {
        return configName;
    }

    public Set<String> getTemplatePaths() {
        return templatePaths;
    }

    public String getIotAppName() {
        return iotAppName;
    }

    public String getMappingFilePath() {
        return mappingFilePath;
    }
}
