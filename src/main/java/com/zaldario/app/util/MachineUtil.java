/*
 * Collects details about the running device for the app: a per-device key hashed from hardware and
 * settings identifiers, model and OS strings, and the screen size. The key and the display metrics
 * are each computed on first use and cached in static fields, so every later call returns the
 * first result. Both read system services through the application's global context, so that
 * context must be available before the first call.
 */
package com.zaldario.app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.util.CryptUtil;

/**
 * MachineUtil 
 * 当前手机的数据信息
 * 
 */
public class MachineUtil {
    private static final String TAG = "MachineUtil";

    /**
     * Filled once by initMetrics and never refreshed, so width and height reflect the display as
     * it was on the first call.
     */
    private static DisplayMetrics mMetrics;
    private static String mMachineKey;

    /**
     * Builds a text block of labelled identifiers, one per line, and hashes it with CryptUtil.md5,
     * so the same device gives the same key as long as none of these values change.
     */
    public static String getMachineKey() {
        if (mMachineKey != null) {
            return mMachineKey;
        }
        Context context = ZaldarioApplication.getGlobalContext();
        StringBuilder builder = new StringBuilder();
        TelephonyManager tm = (TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The labels, their order and the newline separators are all part of the hashed text, so
        // changing any of them changes the key on every device.
        builder.append("DeviceId(IMEI):").append(tm.getDeviceId()).append('\n');
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        builder.append("Resolution:")
        .append(dm.widthPixels + "x" + dm.heightPixels).append('\n');
        builder.append("MODEL:").append(Build.MODEL).append('\n');
        builder.append("HARDWARE:").append(Build.HARDWARE).append('\n');
        builder.append("ANDROID_ID:").append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).append('\n');
        builder.append("FINGERPRINT:").append(Build.FINGERPRINT).append('\n');
        String info = builder.toString();
        // Logs the raw identifier text before it is hashed.
        LogUtil.d(TAG, info);
        // The cache is set only after a full build, so a failure above leaves it null and the next
        // call tries again.
        mMachineKey = CryptUtil.md5(info.getBytes());
        return mMachineKey;
    }
    
	public static String getMobileModel() {
		return android.os.Build.MODEL;
	}
	
	public static String getOSName() {
		// Joins the release name and API level, for example "Android 9/28".
		return "Android " + android.os.Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK_INT;
	}
    
    private static void initMetrics() {
    	if (mMetrics == null) {
	    	WindowManager wm=(WindowManager) ZaldarioApplication.getGlobalContext().getSystemService(Context.WINDOW_SERVICE);
			mMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(mMetrics);
    	}
    }
    
    public static int getScreenWidth() {
    	initMetrics();
    	return mMetrics.widthPixels;
    }
    
    public static int getScreenHeight() {
    	initMetrics();
    	return mMetrics.heightPixels;
    }
    
    public static String getOsvSDK() {
    	return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }
}
