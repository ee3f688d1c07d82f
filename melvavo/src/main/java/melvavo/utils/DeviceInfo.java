package melvavo.utils;

/**
 * Adresse einer Messstation: IP bzw. Hostname und, falls bekannt, die Web-Adresse.
 */
public final class DeviceInfo {

    private final String ip;
    private final String webUrl;

    public DeviceInfo(String ip, String webUrl) {
        this.ip = ip;
        this.webUrl = webUrl;
    }

    public String getIp() {
        return ip;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
