package com.oracle.iot.opc.demo.client.models.persistence;

/**
 * A device registered by a sync, with the source point whose values it streams.
 */
public class DeviceMessagingRecord {

    private String syncName;
    private String deviceId;
    private String deviceModelUrn;
    private String attributeName;
    private String piPointWebId;
    private String recordedDataUrl;
    private String unit;

    public DeviceMessagingRecord(String syncName, String deviceId, String deviceModelUrn, String attributeName,
                                 String piPointWebId, String recordedDataUrl, String unit) {
        this.syncName = syncName;
        this.deviceId = deviceId;
        this.deviceModelUrn = deviceModelUrn;
        this.attributeName = attributeName;
        this.piPointWebId = piPointWebId;
        this.recordedDataUrl = recordedDataUrl;
        this.unit = unit;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModelUrn() {
        return deviceModelUrn;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getPiPointWebId() {
        return piPointWebId;
    }

    @Override
    public String toString() {
        return "{syncName: " + syncName + ", deviceId: " + deviceId + ", deviceModelUrn: " + deviceModelUrn
                + ", attributeName: " + attributeName + ", piPointWebId: " + piPointWebId + ", recordedDataUrl: "
                + recordedDataUrl + ", unit: " + unit + "}";
    }
}
