/* Stand-in for the AMap location SDK (com.amap.api.location), a location service that cannot run
 * here: the listener that the app implements (utils/Position). */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
