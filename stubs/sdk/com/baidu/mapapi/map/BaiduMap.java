// Stand-in for the Baidu Map SDK's BaiduMap: the map controller of the plain MapView stand-in,
// which renders nothing, so markers and map status are accepted and not drawn.
package com.baidu.mapapi.map;

public class BaiduMap {
    public void addOverlay(MarkerOptions options) {
    }

    public void setMapStatus(MapStatusUpdate update) {
    }
}
