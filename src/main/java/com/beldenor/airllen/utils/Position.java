/*
 * Singleton that runs AMap location updates and keeps the latest successful fix. init records
 * privacy consent, configures high-accuracy updates with addresses every 2 seconds, and starts the
 * client. onLocationChanged replaces the stored fix on success and clears it on an error, so
 * getAddress returns null before the first fix and after a failed one. stopLocation needs init to
 * have created the client.
 */
package com.beldenor.airllen.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.beldenor.airllen.model.Location;

public class Position implements AMapLocationListener {

    private static Position mInstance = null;
    private Context mContext = null;

    //声明AMapLocationClientOption对象
    private AMapLocationClientOption mLocationOption = null;
    //声明mlocationClient对象
    private AMapLocationClient mlocationClient = null;

    //定位结果
    private AMapLocation mLocation = null;

    private Position() {

    }

    //设置单例模式，双检锁/双重校验锁
    public static Position getInstance() {
        if (mInstance == null) {
            synchronized (Position.class) {
                if (mInstance == null) {
                    mInstance = new Position();
                }
            }
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        try{
            // The privacy consent calls run first, inside the same try as building the client. A
            // failure anywhere here skips all later setup and leaves mlocationClient null.
            AMapLocationClient.updatePrivacyAgree(mContext,true);
            AMapLocationClient.updatePrivacyShow(mContext,true,true);

            //初始化定位
            mlocationClient = new AMapLocationClient(context);
            //初始化AMapLocationClientOption对象
            mLocationOption = new AMapLocationClientOption();
            //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置是否返回地址信息（默认返回地址信息）
            mLocationOption.setNeedAddress(true);
            //设置定位间隔,单位毫秒,默认为2000ms。
            mLocationOption.setInterval(2000);
            //允许主动刷新WIFI扫描
            mLocationOption.setWifiScan(true);
            //设置是否允许模拟位置,默认为false，不允许模拟位置。
            mLocationOption.setMockEnable(false);
            //设置定位参数
            mlocationClient.setLocationListener(this);
            // The listener and options are set before startLocation, so the first result already
            // reaches onLocationChanged with these settings.
            mlocationClient.setLocationOption(mLocationOption);
            //启动定位
            mlocationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Location getAddress() {
        Location location = null;
        try {
            // Before the first successful fix, and after any failed one, this returns null.
            if (mLocation != null) {
                // A new model object is built on every call, so callers never hold the AMap result
                // itself.
                location = new Location();
                location.setLocationType(mLocation.getLocationType());
                location.setLatitude(mLocation.getLatitude());
                location.setLongitude(mLocation.getLongitude());
                location.setAccuracy(mLocation.getAccuracy());
                location.setAddress(mLocation.getAddress());
                location.setCountry(mLocation.getCountry());
                location.setProvince(mLocation.getProvince());
                location.setCity(mLocation.getCity());
                location.setDistrict(mLocation.getDistrict());
                location.setStreet(mLocation.getStreet());
                location.setStreetNum(mLocation.getStreetNum());
                location.setCityCode(mLocation.getCityCode());
                location.setAdCode(mLocation.getAdCode());
                location.setAoiName(mLocation.getAoiName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /*定位结果回调函数*/
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null callback argument is ignored and the previous fix is kept.
        if (amapLocation != null) {
            // An error code of 0 marks a usable fix.
            if (amapLocation.getErrorCode() == 0) {
                mLocation = amapLocation;
            } else {
                // A failed update clears the fix, so an old position is not reported as current.
                mLocation = null;
            }
        }
    }

    public void stopLocation() {
        // mlocationClient is null if init was never called or failed before building the client.
        mlocationClient.stopLocation();
    }
}
