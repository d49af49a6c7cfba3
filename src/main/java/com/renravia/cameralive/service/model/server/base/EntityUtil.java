/*
 * Converts a byte array to a lowercase hex string, two digits per byte.
 */
package com.renravia.cameralive.service.model.server.base;

public class EntityUtil {
    public static String bytesToHexString(byte[] src) {
        if (src == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : src)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
