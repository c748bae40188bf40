// Stand-in for the Baidu Map SDK's BitmapDescriptor: a marker icon, here only its resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int mResId;

    BitmapDescriptor(int resId) {
        mResId = resId;
    }
}
