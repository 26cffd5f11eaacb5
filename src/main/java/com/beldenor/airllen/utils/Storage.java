/*
 * Keeps one Config in a private SharedPreferences file, serialised as JSON with fastjson and
 * encrypted through Encrypt. init must run first, and Encrypt must already be initialised, or
 * reading falls back to a default Config.
 */
package com.beldenor.airllen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.beldenor.airllen.model.Config;

public class Storage {
    private static Storage mInstance = null;
    private Context mContext = null;
    private static final String mKey = "BELDENOR_AIRLLEN_XML";
    private SharedPreferences mRead = null;
    private SharedPreferences.Editor mEditor = null;

    private Storage() {

    }

    //设置单例模式，双检锁/双重校验锁
    public static Storage getInstance() {
        if (mInstance == null) {
            synchronized (Storage.class) {
                if (mInstance == null) {
                    mInstance = new Storage();
                }
            }
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        mRead = mContext.getSharedPreferences(mKey, Context.MODE_PRIVATE);
        // One editor is created here and reused for every commit.
        mEditor = mRead.edit();
    }

    public Config getConfig() {
        Config rt = new Config();
        String config = mRead.getString("config", "");
        // A missing key reads as "", which leaves the default Config in place.
        if (config != null && config != "") {
            String decrypt_config = Encrypt.getInstance().decrypt(config);
            // decrypt returns "" on failure, so unreadable data also yields a default Config.
            if (decrypt_config != null && decrypt_config != "") {
                rt = JSON.parseObject(decrypt_config, Config.class);
            }
        }

        return rt;
    }

    public boolean setConfig(Config conf) {
        // A null argument is stored as a default Config.
        Config resource_config = (conf == null) ? new Config() : conf;
        String encrypt_config = Encrypt.getInstance().encrypt(JSON.toJSONString(resource_config));
        mEditor.putString("config", encrypt_config);
        // commit writes synchronously and reports whether the write succeeded.
        return mEditor.commit();
    }

}
