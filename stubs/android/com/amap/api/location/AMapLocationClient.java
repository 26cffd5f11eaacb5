/* Stand-in for the AMap location SDK (com.amap.api.location), a location service that cannot run
 * here: the client keeps its option and listener and starts and stops; a fix reaches the listener
 * from whoever plays the location service. */
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {
    private static boolean sPrivacyAgreed = false;
    private static boolean sPrivacyShown = false;
    private final Context mContext;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;
    private boolean mStarted = false;

    public static void updatePrivacyAgree(Context context, boolean agree) {
        sPrivacyAgreed = agree;
    }

    public static void updatePrivacyShow(Context context, boolean contains, boolean show) {
        sPrivacyShown = contains && show;
    }

    /** Like the SDK, refuses to be built before the privacy terms were shown and agreed to. */
    public AMapLocationClient(Context context) throws Exception {
        if (!sPrivacyAgreed || !sPrivacyShown) {
            throw new Exception("privacy terms not agreed");
        }
        mContext = context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void startLocation() {
        mStarted = true;
    }

    public void stopLocation() {
        mStarted = false;
    }
}
