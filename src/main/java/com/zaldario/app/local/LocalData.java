/*
 * Keeps the app's local state in one private SharedPreferences file named "user": the signed-in
 * user's profile, an optional admin id and key pair, and the last known location. Every method is
 * static and looks the file up again through the application's global context, so a write is seen
 * by the next read. Writers commit synchronously and only log or ignore the result. Readers fall
 * back to zero or empty defaults for keys never written.
 */
package com.zaldario.app.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.location.BDLocation;
import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.util.LogUtil;

import java.util.Locale;

/**
 * Define the local data for whole application: user profile, admin session, location etc.
 */
public class LocalData {
    private static final String TAG = LocalData.class.getCanonicalName();

    private LocalData() { }

    public LocalData INSTANCE = new LocalData();

    /**
     * Builds a new UserProfile on each call from the user_* keys. With nothing stored it has id 0
     * and an empty key, which UserProfile.isSessionAlive reports as no session.
     */
    public static UserProfile getUserProfile() {
        Context context = ZaldarioApplication.getGlobalContext();

        UserProfile userSession = new UserProfile();

        SharedPreferences sp = context.getSharedPreferences("user",
                Context.MODE_PRIVATE);
        if (sp != null) {
            userSession.setUserId(sp.getLong("user_id", 0));
            userSession.setSkey(sp.getString("skey", ""));
            userSession.setUserName(sp.getString("user_name", ""));
            userSession.setUserLogo(sp.getString("user_logo", ""));
            userSession.setRegStep(sp.getInt("reg_step", 0));

            LogUtil.v(TAG, "UserSession userId:" + userSession.getUserId());
        }

        return userSession;
    }

    /**
     * Returns the admin identity when one is stored, and otherwise the ordinary user profile. The
     * admin profile carries only id and key, so name, logo and registration step keep
     * UserProfile's defaults.
     */
    public static UserProfile getAdminUserProfile()
    {
        Context context = ZaldarioApplication.getGlobalContext();

        UserProfile userSession = null;

        SharedPreferences sp = context.getSharedPreferences("user",
                Context.MODE_PRIVATE);
        if (sp != null) {
            userSession = new UserProfile();
            userSession.setUserId(sp.getLong("admin_user_id", 0));

            // An id of 0 means no admin was set or clearAdminUserProfile removed it, because
            // getLong returns the default 0 for a missing key.
            if(0 == userSession.getUserId())
            {
                userSession = getUserProfile();
            }
            else
            {
                userSession.setSkey(sp.getString("admin_skey", ""));
            }
        }

        return userSession;
    }

    /**
     * Overwrites all five user_* keys in one commit. Commit blocks until the write finishes, and
     * its result is only logged, so the caller is not told about a failed write.
     */
    public static void setUserProfile(UserProfile user) {
        Context context = ZaldarioApplication.getGlobalContext();
        SharedPreferences sp = context.getSharedPreferences("user",
                Context.MODE_PRIVATE);

        if (sp == null) {
            LogUtil.e(TAG,"Can not get shared preference by name 'user'");
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("user_id", user.getUserId());
        editor.putString("skey", user.getSkey());
        editor.putString("user_name", user.getUserName());
        editor.putString("user_logo", user.getUserLogo());
        editor.putInt("reg_step", user.getRegStep());
        boolean ret = editor.commit();

        LogUtil.d(TAG,"Write user into preference return " + ret + ". UserSession userId:" + user.getUserId());
    }

    /**
     * Removes only the admin pair, after which getAdminUserProfile falls back to the ordinary user
     * profile.
     */
    public static void clearAdminUserProfile()
    {
        Context context = ZaldarioApplication.getGlobalContext();
        SharedPreferences sp = context.getSharedPreferences("user",
                Context.MODE_PRIVATE);

        if (sp == null) {
            LogUtil.e(TAG,"Can not get shared preference by name 'user'");
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("admin_user_id");
        editor.remove("admin_skey");

        boolean ret = editor.commit();
        LogUtil.d(TAG,"clean admin profile return " + ret);
    }
    
    /**
     * Stores only the id and key; the id must be non-zero, since an id of 0 is read back as no
     * admin.
     */
    public static void setAdminUserProfile(UserProfile admin)
    {
        Context context = ZaldarioApplication.getGlobalContext();
        SharedPreferences sp = context.getSharedPreferences("user",
                Context.MODE_PRIVATE);

        if (sp == null) {
            LogUtil.e(TAG,"Can not get shared preference by name 'user'");
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("admin_user_id", admin.getUserId());
        editor.putString("admin_skey", admin.getSkey());

        boolean ret = editor.commit();
        LogUtil.d(TAG,"set admin profile return " + ret);
    }

    /**
     * Latitude and longitude are saved as strings through String.valueOf, and getUserLocation
     * parses them back with Double.parseDouble.
     */
    public static void setUserLocation(BDLocation bdLocation)
    {
        Context context = ZaldarioApplication.getGlobalContext();
        SharedPreferences sp = context.getSharedPreferences("user",
                Context.MODE_PRIVATE);

        if (sp == null) {
            LogUtil.e(TAG,"Can not get shared preference by name 'user'");
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("loc_latitude", String.valueOf(bdLocation.getLatitude()));
        editor.putString("loc_longitude", String.valueOf(bdLocation.getLongitude()));
        editor.putString("loc_city", bdLocation.getCity());
        editor.putString("loc_poi", bdLocation.getAddrStr());

        editor.commit();
    }

    /**
     * Missing coordinates default to the string "0" and parse to 0.0, so a location never set
     * reads as 0.0, 0.0 with an empty city and address.
     */
    public static UserLocation getUserLocation()
    {
        Context context = ZaldarioApplication.getGlobalContext();
        UserLocation location = new UserLocation();
        SharedPreferences sp = context.getSharedPreferences("user",
                Context.MODE_PRIVATE);

        if (sp != null) {
            location.setAddress(sp.getString("loc_poi", ""));
            location.setLatitude(Double.parseDouble(sp.getString("loc_latitude", "0")));
            location.setLongtitude(Double.parseDouble(sp.getString("loc_longitude", "0")));
            location.setCityName(sp.getString("loc_city", ""));
        }

        return location;
    }

    /**
     * Clears every key in the user file, so the profile, the admin pair and the saved location all
     * return to their defaults.
     */
    public static void logOutUserData()
    {
        Context context = ZaldarioApplication.getGlobalContext();
        SharedPreferences sp = context.getSharedPreferences("user",
                Context.MODE_PRIVATE);

        if (sp == null) {
            LogUtil.e(TAG, "Can not get shared preference by name 'user'");
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * Returns China's locale whatever the device settings or stored data.
     */
    public static Locale getLocale()
    {
        return Locale.CHINA;
    }
}
