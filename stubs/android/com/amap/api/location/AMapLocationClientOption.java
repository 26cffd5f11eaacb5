/* Stand-in for the AMap location SDK (com.amap.api.location), a location service that cannot run
 * here: the client keeps its option and listener and starts and stops; a fix reaches the listener
 * from whoever plays the location service. */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    private AMapLocationMode mMode = AMapLocationMode.Hight_Accuracy;
    private boolean mNeedAddress = true;
    private long mInterval = 2000;
    private boolean mWifiScan = true;
    private boolean mMockEnable = false;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        mMode = mode;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean need) {
        mNeedAddress = need;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        mInterval = interval;
        return this;
    }

    public AMapLocationClientOption setWifiScan(boolean scan) {
        mWifiScan = scan;
        return this;
    }

    public AMapLocationClientOption setMockEnable(boolean enable) {
        mMockEnable = enable;
        return this;
    }
}
