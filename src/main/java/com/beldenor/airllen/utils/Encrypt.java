/*
 * Singleton helpers for strings: AES-CBC encryption with an integrity MAC from
 * AesCbcWithIntegrity, and an HMAC-SHA1 with a CRC32 taken over it. init derives the keys once
 * from a fixed password and salt, and encrypt and decrypt need that to have run. Every method
 * catches its exceptions and returns an empty string instead of throwing.
 */
package com.beldenor.airllen.utils;

import android.content.Context;
import android.util.Base64;

import cc.duduhuo.util.digest.CRC32;

import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {

    private static Encrypt mInstance = null;
    private Context mContext = null;
    private static final String AES_PWD = "AES_PASSWORD_PLACEHOLDER";
    /**
     * Stays null until init succeeds. If key derivation fails it stays null, and encrypt and
     * decrypt then return "".
     */
    AesCbcWithIntegrity.SecretKeys mKeys = null;

    private Encrypt() {

    }

    //设置单例模式，双检锁/双重校验锁
    public static Encrypt getInstance() {
        if (mInstance == null) {
            synchronized (Encrypt.class) {
                if (mInstance == null) {
                    mInstance = new Encrypt();
                }
            }
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        try {
            // Keys are derived once here and reused by every encrypt and decrypt call.
            mKeys = AesCbcWithIntegrity.generateKeyFromPassword(AES_PWD, "AES_SALT_PLACEHOLDER");
        } catch (GeneralSecurityException generalSecurityException) {
            generalSecurityException.printStackTrace();
        }
    }

    /*AES加密，返回密文字符串，失败返回空串*/
    public String encrypt(String origin_data) {
        try {
            AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = AesCbcWithIntegrity.encrypt(origin_data, mKeys);
            // toString gives the combined text form that the CipherTextIvMac string constructor in
            // decrypt parses back.
            return cipherTextIvMac.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /*AES解密*/
    public String decrypt(String secret_data) {
        try {
            // Malformed text or a MAC mismatch throws, which ends in the empty-string return.
            AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac_out = new AesCbcWithIntegrity.CipherTextIvMac(secret_data);
            return AesCbcWithIntegrity.decryptString(cipherTextIvMac_out, mKeys);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /*HmacSHA1加密：SHA1摘要方式+base64编码*/
    public String hmacSha1(String value, String encryptKey) {
        try {
            // Both key and message use the platform default charset for getBytes.
            final SecretKeySpec signingKey = new SecretKeySpec(encryptKey.getBytes(), "HmacSHA1");
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            final byte[] rawHmac = mac.doFinal(value.getBytes());
            // Base64.DEFAULT adds a line break at the end, which is why crcSn trims the result.
            String result = Base64.encodeToString(rawHmac, Base64.DEFAULT);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /*序列号经HmacSHA1后的CRC32值*/
    public String crcSn(String sn) {
        // The trim removes the Base64 line break, so the CRC32 covers only the encoded digest.
        return CRC32.getValue(hmacSha1(sn, "HMAC_KEY_PLACEHOLDER").trim());
    }

}
