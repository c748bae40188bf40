/*
 * Gets device locations through Android's LocationManager and formats coordinates as degrees,
 * minutes and seconds. startLocationService picks the best enabled provider and registers both the
 * caller's listener and an internal one that stores each fix in a static field.
 * getLastKnownLocation reads that field, and stopLocationService removes both listeners. The
 * caller's listener is only removed if startLocationService registered it earlier.
 */
package com.zaldario.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.zaldario.app.custom.ZaldarioApplication;

public class LocationUtil
{
	private static final String TAG = LocationUtil.class.getCanonicalName();

	/**
	 * Keeps only the newest fix in mLastLocation; the other callbacks do nothing.
	 */
	private static final LocationListener mLocationListener = new LocationListener()
	{

		@Override
		public void onLocationChanged(Location location)
		{
			mLastLocation = location;
			System.out.println("onLocationChanged latitude(纬度):" + location.getLatitude() + " longtitude(经度):" + location.getLongitude());
		}

		@Override
		public void onProviderDisabled(String provider)
		{

		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle arg2)
		{
		}
	};

	private static Location mLastLocation;

	// The caller's listener, so that stopLocationService removes it too.
	private static LocationListener mCallerListener;

	/**
	 * True when either the GPS or the network provider is switched on.
	 */
	public static boolean isEnabled(Context context)
	{
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Null until startLocationService finds a provider with a stored fix or an update arrives.
	 */
	public static Location getLastKnownLocation()
	{
		return mLastLocation;
	}

	// 开始定位服务
	public static boolean startLocationService(LocationListener listener)
	{
		boolean available = false;

		LocationManager locationManager = (LocationManager) ZaldarioApplication.getGlobalContext().getSystemService(
				Context.LOCATION_SERVICE);

		Criteria cr = new Criteria();
		cr.setAccuracy(Criteria.ACCURACY_FINE);
		cr.setAltitudeRequired(false); // 是否要求海拔
		cr.setBearingRequired(false);// 是否要求方向
		cr.setCostAllowed(false);// 是否需要付款
		cr.setPowerRequirement(Criteria.POWER_LOW);

		// 获取最佳服务对象
		String provider = locationManager.getBestProvider(cr, true);

		// getBestProvider with enabledOnly true gives null when no enabled provider fits; then
		// nothing is registered and false is returned.
		if (null != provider)
		{
			LogUtil.i(TAG, "Start best location service:"+ provider);
			
			// Both listeners get updates at most every 1000 ms and only after 10 m of movement.
			locationManager.requestLocationUpdates(provider, 1000, 10, listener);
			// Only the latest caller listener is remembered, so a second start before a stop
			// replaces the first one here.
			mCallerListener = listener;
			locationManager.requestLocationUpdates(provider, 1000, 10, mLocationListener);
			
			// Seeds the cached fix with the provider's last known location, which may be null.
			mLastLocation = locationManager.getLastKnownLocation(provider);

			available = true;
		}

		return available;
	}

	public static void stopLocationService(Context context)
	{
		LogUtil.i(TAG, "stop location service.");
		
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// Removes this class's own listener and the one given to startLocationService.
		locationManager.removeUpdates(mLocationListener);
		if (mCallerListener != null) {
			locationManager.removeUpdates(mCallerListener);
			mCallerListener = null;
		}
	}

	/**
	 * Returns the GPS provider's last known fix without starting updates, or null if it has none.
	 */
	public static Location getLocationByGPS(Context context)
	{
		LocationManager lm = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		return location;
	}

	public static Location getLocationByNetwork(Context context)
	{
		LocationManager lm = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		return location;
	}

	public static void openLocationSetting(Activity act, int requestCode)
	{
		Intent it = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		act.startActivityForResult(it, requestCode);
	}

	/**
	 * Splits an absolute coordinate into degrees, whole minutes and rounded seconds. For example,
	 * 39.9042 gives 39 degrees, 0.9042 × 60 = 54.252 gives 54 minutes, and 0.252 × 60 = 15.12
	 * rounds to 15, so "39°54′15″". A rounded 60 seconds carries into minutes and then degrees, so
	 * 10.99999 gives 11°0′0″.
	 */
	private static String toAngle(double location)
	{
		double val = Math.abs(location);

		int d = (int) Math.floor(val);
		int f = (int) Math.floor((val - d) * 60);
		int m = (int) Math.round(((val - d) * 60 - f) * 60);
		if (m >= 60)
		{
			m -= 60;
			f++;
			if (f >= 60)
			{
				f -= 60;
				d++;
			}
		}

		StringBuilder res = new StringBuilder();

		res.append(d).append('°').append(f).append('′').append(m).append('″');

		return res.toString();
	}

	/**
	 * The sign picks N/S and E/W while toAngle drops it, so -33.5, 151.25 becomes "S33°30′0″
	 * E151°15′0″"; exactly 0 counts as S or W.
	 */
	public static String LocationToString(Location l)
	{
		StringBuilder str = new StringBuilder();

		if (l.getLatitude() > 0)
			str.append('N');
		else
			str.append('S');

		str.append(toAngle(l.getLatitude()));
		str.append(' ');

		if (l.getLongitude() > 0)
			str.append('E');
		else
			str.append('W');

		str.append(toAngle(l.getLongitude()));

		return str.toString();
	}
}
