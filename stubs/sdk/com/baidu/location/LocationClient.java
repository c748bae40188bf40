// Stand-in for the Baidu Location SDK's LocationClient, a device stand-in: start() reports, once
// and on the main thread, the newest last-known location that Android's LocationManager holds for
// any provider (under Robolectric a run sets it with ShadowLocationManager), or a "no fix"
// BDLocation (type 62) when there is none. With the address option set, the city and address are
// those of the nearest place in the Baidu map stand-in's place list within 30 km (none farther).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.Places;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    public LocationClient(Context context) {
        mContext = context;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        mStarted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mStarted) {
                    return;
                }
                BDLocation location = locate();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        mStarted = false;
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        result.mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        Location best = null;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getAllProviders()) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            best = null; // no location permission: no fix
        }
        if (best == null) {
            return result;
        }
        result.mLocType = LocationManager.GPS_PROVIDER.equals(best.getProvider()) ? 61 : 161;
        result.mLatitude = best.getLatitude();
        result.mLongitude = best.getLongitude();
        PoiInfo place = mOption.mNeedAddress
                ? Places.nearest(new LatLng(best.getLatitude(), best.getLongitude()), 30000) : null;
        if (place != null) {
            result.mCity = place.city;
            result.mAddrStr = place.address;
        }
        return result;
    }
}
