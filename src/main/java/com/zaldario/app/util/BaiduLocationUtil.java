/*
 * Wraps the Baidu location SDK as a one-shot locator built on static state. startLocationService
 * lazily creates a single LocationClient, configures it, registers the shared listener and stores
 * the caller's callback. The listener caches a fix that has an address, hands any non-null fix to
 * the callback, then calls stopLocationService, which stops and discards the client and clears the
 * callback. getLastKnownLocation and getLastPoint only read the cached fix and never start the
 * client.
 */
package com.zaldario.app.util;

import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.zaldario.app.async.ICallback;
import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.local.LocalData;

/**
 * 百度地图的地址、地址定位管理
 */
public class BaiduLocationUtil {

	private static final String TAG = BaiduLocationUtil.class.getCanonicalName();

	/**
	 * Created in startLocationService and set to null by stopLocationService, so each start after
	 * a stop builds a newly configured client.
	 */
	private static LocationClient mLocationClient = null;
	/**
	 * Set only by fixes with a non-empty address, and stopping does not clear it.
	 */
	private static BDLocation mLastLocation = null;
	/**
	 * Holds one caller at a time: a second start before a fix arrives replaces the earlier
	 * callback, which then never hears back.
	 */
	private static ICallback mCallback = null;

	/**
	 * 检查GPS和网络是否可用
	 */
	public static boolean isEnabled(Context context) {
		LocationManager locManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * 获得掉最近一次的定位内容
	 */
	public static BDLocation getLastKnownLocation() {
		return mLastLocation;
	}

	/**
	 * 获得最近一次经纬度，没有定位时返回默认坐标
	 */
	public static LatLng getLastPoint() {
		// Before any fix with an address, the fixed fallback coordinates are returned, so callers
		// never get null.
		if (mLastLocation != null) {
			return new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
		} else {
			return new LatLng(39.929986, 116.395645);
		}
	}

	/**
	 * 当前定位服务是否正在运行
	 */
	public static boolean isRunning() {
		return (mLocationClient != null && mLocationClient.isStarted());
	}

	/**
	 * 启动定位服务
	 */
	public static void startLocationService(ICallback callback) {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(ZaldarioApplication.getGlobalContext());
			LocationClientOption locOption = new LocationClientOption();
			// LocationMode.Battery_Saving 只用网络定位
			// LocationMode.Device_Sensors 只用GPS定位
			locOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 混合定位
			locOption.setCoorType("bd09ll");
			locOption.setIsNeedAddress(true);
			mLocationClient.setLocOption(locOption);
			mLocationClient.registerLocationListener(mLocationListener);
		}
		BaiduLocationUtil.mCallback = callback;
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	/**
	 * 停止定位服务，需要事先打开
	 */
	public static void stopLocationService() {
		if (mLocationClient != null) {
			if (mLocationClient.isStarted()) {
				LogUtil.i(TAG, "stop location service.");
				mLocationClient.stop();
			}
			// Dropping the reference forces the next start to re-create the client and re-register
			// the listener.
			mLocationClient = null;
		}
		BaiduLocationUtil.mCallback = null;
	}

	private static final BDLocationListener mLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				LogUtil.e(TAG, "Received null location.");
			} else {
				LogUtil.d(TAG, "baidu onReceiveLocation type:" + location.getLocType()
						+ " latitude(纬度):" + location.getLatitude() + " longtitude(经度):"
						+ location.getLongitude() + " Time:" + location.getTime() +
            " Address:" + location.getAddrStr());
        // Fixes without an address are still passed to the callback but are not cached.
        if (!TextUtils.isEmpty(location.getAddrStr())) {
          mLastLocation = location;
          LocalData.setUserLocation(location);
        }
        if (mCallback != null) {
          mCallback.OnCallback(location);
        }
        // Stopping here makes each start a single request; a null location leaves the client
        // running.
        stopLocationService();
			}
		}
	};

}
