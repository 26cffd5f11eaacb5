/* Stand-in for the AMap location SDK (com.amap.api.location), a location service that cannot run
 * here: the client keeps its option and listener and starts and stops; a fix reaches the listener
 * from whoever plays the location service. */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
