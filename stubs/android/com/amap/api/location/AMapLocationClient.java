/* Stand-in for the AMap location SDK (com.amap.api.location), a location service that cannot run
 * here: the client takes the app's calls and does nothing with them; a fix reaches the app's
 * listener from whoever plays the location service. */
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {
    public static void updatePrivacyAgree(Context context, boolean agree) {
    }

    public static void updatePrivacyShow(Context context, boolean contains, boolean show) {
    }

    public AMapLocationClient(Context context) throws Exception {
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void setLocationListener(AMapLocationListener listener) {
    }

    public void startLocation() {
    }

    public void stopLocation() {
    }
}
