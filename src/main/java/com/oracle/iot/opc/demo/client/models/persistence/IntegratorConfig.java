package com.oracle.iot.opc.demo.client.models.persistence;

import java.net.URI;

/**
 * An integrator configuration: the IoT cloud service URL, the source server URL and the source
 * server type. Each URL may carry its user and password as user-info, e.g.
 * "http://user:password@host:port"; the URL getters return it without that part, and user and
 * password are null where the URL has none. A source server type of 0 means no OPC UA access.
 */
public class IntegratorConfig {

    private String configName;
    private String iotcsUrl;
    private String iotcsUser;
    private String iotcsPwd;
    private String sourceServerUrl;
    private String sourceServerUser;
    private String sourceServerPwd;
    private int sourceServerType;

    public IntegratorConfig(String configName, String iotcsUrl, String sourceServerUrl, int sourceServerType) {
        this.configName = configName;
        String[] iotcs = splitUserInfo(iotcsUrl);
        this.iotcsUrl = iotcs[0];
        this.iotcsUser = iotcs[1];
        this.iotcsPwd = iotcs[2];
        String[] source = splitUserInfo(sourceServerUrl);
        this.sourceServerUrl = source[0];
        this.sourceServerUser = source[1];
        this.sourceServerPwd = source[2];
        this.sourceServerType = sourceServerType;
    }

    /**
     * Gives the URL without its user-info, then the user and the password. The password is
     * everything after the first ':' of the user-info.
     */
    private static String[] splitUserInfo(String url) {
        URI uri = URI.create(url);
        if (uri.getRawUserInfo() == null) {
            return new String[] {url, null, null};
        }
        String userInfo = uri.getUserInfo();
        int colon = userInfo.indexOf(':');
        String user = colon < 0 ? userInfo : userInfo.substring(0, colon);
        String password = colon < 0 ? null : userInfo.substring(colon + 1);
        return new String[] {url.replace(uri.getRawUserInfo() + "@", ""), user, password};
    }

    public String getIotcsURL() {
        return iotcsUrl;
    }

    public String getIotcsUser() {
        return iotcsUser;
    }

    public String getIotcsPwd() {
        return iotcsPwd;
    }

    public String getSourceServerUrl() {
        return sourceServerUrl;
    }

    public String getSourceServerUser() {
        return sourceServerUser;
    }

    public String getSourceServerPwd() {
        return sourceServerPwd;
    }

    public int getSourceServerType() {
        return sourceServerType;
    }
}
