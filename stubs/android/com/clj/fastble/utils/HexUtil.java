/* Stand-in for the FastBle library (com.clj.fastble), which no registry serves: see BleManager. */
package com.clj.fastble.utils;

public class HexUtil {
    /** "0AFF" gives {0x0A, (byte) 0xFF}; an odd length is read as if led by a 0; null or "" gives null. */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.trim().isEmpty()) {
            return null;
        }
        hex = hex.trim();
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
