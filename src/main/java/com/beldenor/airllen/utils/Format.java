/*
 * Static helpers for device packets: hex rendering and parsing, reading a byte as unsigned, an XOR
 * checksum, unit scaling of a raw byte, and packing ints into bytes. It also scales bitmaps.
 */
package com.beldenor.airllen.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Format {

    /**
     * Renders bytes as comma-separated two-digit uppercase hex. For example, {0x0A, (byte) 0xFF}
     * gives "0A,FF", and an empty array gives "".
     */
    public static String byteToHex(byte[] data) {
        String hex = "";
        for (int i=0; i<data.length; i++) {
            String tmp = Integer.toHexString(data[i] & 0xFF);
            if (tmp.length() == 1) {
                hex += "0" + tmp;
            } else {
                hex += tmp;
            }
            if (i < data.length - 1) {
                hex += ",";
            }
        }
        return hex.toUpperCase();
    }

    public static int byteToInt(byte data) {
        // Returns the unsigned value from 0 to 255, so (byte) 0xF0 gives 240.
        return Integer.parseInt(Integer.toHexString(data & 0xFF), 16);
    }

    public static byte getXor(byte[] Data) {
        // XORs all bytes as unsigned values. For example, {0x01, 0x02, 0x04} gives 0x07. The array
        // must not be empty, because Data[0] is read first.
        int Xor = byteToInt(Data[0]);
        for (int i = 1; i < Data.length; i++) {
            Xor ^= byteToInt(Data[i]);
        }
        return (byte) Xor;
    }

    public static String unitFormat(byte data, int type) {
        String value = "0";
        // Type 0 returns the raw unsigned value, type 1 scales it by 0.069 and type 2 by 0.0069,
        // and any other type gives "0". For example, 200 with type 1 gives "13.80" in the default
        // locale's number format.
        switch (type) {
            case 0:
                value = String.valueOf(byteToInt(data));
                break;
            case 1:
                value = String.format("%.2f", byteToInt(data) * 0.069f);
                break;
            case 2:
                value = String.format("%.2f", byteToInt(data) * 0.0069f);
                break;
            default:
                break;
        }
        return value;
    }

    public static byte[] intToByte(int[] data) {
        byte[] sendPacket = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Keeps only the low 8 bits, so 256 becomes 0 and 255 becomes -1.
            sendPacket[i] = (byte) data[i];
        }
        return sendPacket;
    }

    //图片缩放
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        if (origin == null) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        // Width and height scale separately, so the aspect ratio may change. For example, 100x50
        // to 200x200 uses factors 2.0 and 4.0.
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
    }

    public static byte[] hexToBytes(String hex) {
        //奇数长度时前补0
        if (hex.length() % 2 != 0) {
            // For example, "ABC" becomes "0ABC" and then {0x0A, 0xBC}. Characters that are not hex
            // throw NumberFormatException.
            hex = "0" + hex;
        }
        byte[] b = new byte[hex.length() / 2];
        for (int n = 0; n < b.length; n++) {
            b[n] = (byte) Integer.parseInt(hex.substring(n * 2, n * 2 + 2), 16);
        }
        return b;
    }

}
