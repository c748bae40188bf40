// Stand-in for the Baidu Map SDK's PoiNearbySearchOption: keyword, centre, radius and paging.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

/**
 * Defaults are an empty keyword, no centre, a 1000 m radius, and page 0 of 10.
 */
public class PoiNearbySearchOption {
    String mKeyword = "";
    LatLng mLocation;
    int mRadius = 1000;
    int mPageNum;
    int mPageCapacity = 10;

    public PoiNearbySearchOption keyword(String keyword) {
        mKeyword = keyword;
        return this;
    }

    public PoiNearbySearchOption location(LatLng location) {
        mLocation = location;
        return this;
    }

    public PoiNearbySearchOption radius(int metres) {
        mRadius = metres;
        return this;
    }

    public PoiNearbySearchOption pageNum(int pageNum) {
        mPageNum = pageNum;
        return this;
    }

    public PoiNearbySearchOption pageCapacity(int capacity) {
        mPageCapacity = capacity;
        return this;
    }
}
