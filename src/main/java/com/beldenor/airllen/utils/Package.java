/*
 * Reads the app's own version name from PackageManager and returns an empty string when the
 * package lookup fails.
 */
package com.beldenor.airllen.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Package {

    /*获取版本名，失败返回空串*/
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
