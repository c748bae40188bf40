// Stand-in for the Baidu Location SDK's BDLocation: one fix as made by the LocationClient
// stand-in. Location types used: 61 satellite fix, 161 network fix, 62 no fix (then latitude and
// longitude are 0 and address and city null).
package com.baidu.location;

public class BDLocation {
    int mLocType = 62;
    double mLatitude;
    double mLongitude;
    String mTime;
    String mCity;
    String mAddrStr;

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getTime() {
        return mTime;
    }

    public String getCity() {
        return mCity;
    }

    public String getAddrStr() {
        return mAddrStr;
    }
}
