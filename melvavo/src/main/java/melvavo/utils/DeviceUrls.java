/*
 * Turns a user-entered device address, or a fallback host when it is blank, into an HTTP or HTTPS
 * base address, reports the effective port of a URI, and builds the demo page address. normalize
 * is the shared entry point: port and demo both work on URIs it has produced or checked, and demo
 * parses its result again so that only scheme, host and port are carried over.
 */
package melvavo.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Validates device address values before they are used.
 */
public final class DeviceUrls {

    private DeviceUrls() {
    }

    /**
     * Returns a canonical HTTP(S) base address.
     * <p>
     * Schemes without an internet host are rejected. A bare host is treated as
     * HTTP.
     */
    public static String normalize(final String candidate, final String fallbackHost) {
        String value = candidate == null ? "" : candidate.trim();
        if (value.isEmpty()) {
            value = fallbackHost == null ? "" : fallbackHost.trim();
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Missing device web address");
        }
        // Without a scheme separator, input such as device.local:8080 would be read as scheme
        // device.local, so an http prefix makes it parse as host and port.
        if (!value.contains("://")) {
            value = "http://" + value;
        }
        // URI.create reports syntax errors as IllegalArgumentException, the same exception used
        // for the rejections below.
        final URI uri = URI.create(value);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() > 65535) {
            throw new IllegalArgumentException("Invalid device web address: " + value);
        }
        final String address = uri.toASCIIString();
        if ("http".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == 80) {
            final int authorityStart = address.indexOf("://") + 3;
            final int portStart = authorityStart + uri.getRawAuthority().lastIndexOf(':');
            final int authorityEnd = authorityStart + uri.getRawAuthority().length();
            return address.substring(0, portStart) + address.substring(authorityEnd);
        }
        return address;
    }

    public static int port(final URI uri) {
        // Returns -1 from getPort as the scheme default, 443 for https and 80 for anything else.
        return uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /** Returns the demo page URL on the device's host and port. */
    public static String demo(final DeviceInfo device) {
        final URI address = URI.create(normalize(device.getWebUrl(), device.getIp()));
        try {
            return new URI(address.getScheme(), null, address.getHost(), address.getPort(),
                    "/development/index.tcls", null, null).toASCIIString();
        } catch (final URISyntaxException exception) {
            throw new IllegalArgumentException("Invalid demo address", exception);
        }
    }
}
