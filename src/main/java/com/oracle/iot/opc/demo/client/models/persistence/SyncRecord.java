package com.oracle.iot.opc.demo.client.models.persistence;

import com.oracle.iot.opc.demo.client.models.iot.IOTAttribute;
import com.oracle.iot.opc.demo.client.models.iot.pm.PMAttribute;

import java.sql.Date;
import java.util.Map;

/**
 * One synchronized template: its source fields, the device model and IoT business object it maps
 * to, and the attribute definitions stored with it.
 */
public class SyncRecord {

    private String afTemplateId;
    private String afTemplateName;
    private String afTemplatePath;
    private String deviceModelUrn;
    private String iotBO;
    private Date lastSyncTime;
    private int syncCount;
    private Map<String, IOTAttribute> attributeDefinitions;
    private Map<String, PMAttribute> pmAttributeDefinitions;

    public SyncRecord(String afTemplateId, String afTemplateName, String afTemplatePath, String deviceModelUrn,
                      String iotBO, Date lastSyncTime, int syncCount) {
        this.afTemplateId = afTemplateId;
        this.afTemplateName = afTemplateName;
        this.afTemplatePath = afTemplatePath;
        this.deviceModelUrn = deviceModelUrn;
        this.iotBO = iotBO;
        this.lastSyncTime = lastSyncTime;
        this.syncCount = syncCount;
    }

    /**
     * Source fields in the order they are stored: 0 template id, 1 template name, 2 template path.
     * Any other index gives null.
     */
    public String getSrcField(int index) {
        switch (index) {
            case 0:
                return afTemplateId;
            case 1:
                return afTemplateName;
            case 2:
                return afTemplatePath;
            default:
                return null;
        }
    }

    public String getDeviceModelUrn() {
        return deviceModelUrn;
    }

    public String getIotBO() {
        return iotBO;
    }

    public Map<String, IOTAttribute> getAttributeDefinitions() {
        return attributeDefinitions;
    }

    public void setAttributeDefinitions(Map<String, IOTAttribute> attributeDefinitions) {
        this.attributeDefinitions = attributeDefinitions;
    }

    public Map<String, PMAttribute> getPmAttributeDefinitions() {
        return pmAttributeDefinitions;
    }

    public void setPmAttributeDefinitions(Map<String, PMAttribute> pmAttributeDefinitions) {
        this.pmAttributeDefinitions = pmAttributeDefinitions;
    }

    @Override
    public String toString() {
        return "{afTemplateId: " + afTemplateId + ", afTemplateName: " + afTemplateName + ", afTemplatePath: "
                + afTemplatePath + ", deviceModelUrn: " + deviceModelUrn + ", iotBO: " + iotBO + ", lastSyncTime: "
                + lastSyncTime + ", syncCount: " + syncCount + ", attributeDefinitions: " + attributeDefinitions
                + ", pmAttributeDefinitions: " + pmAttributeDefinitions + "}";
    }
}
