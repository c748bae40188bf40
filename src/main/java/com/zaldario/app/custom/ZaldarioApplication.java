/*
 * Application subclass that keeps the application context in a static field and initializes the
 * Baidu map SDK with it when the process is created.
 */
package com.zaldario.app.custom;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.zaldario.app.util.LogUtil;

public class ZaldarioApplication extends Application {
    private static final String TAG = ZaldarioApplication.class.getCanonicalName();

    // 全局context
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        SDKInitializer.initialize(mContext);
        LogUtil.d(TAG, "Created zaldario application.");
    }
    /**
     * Returns null until onCreate has run.
     */
    public static Context getGlobalContext() {
        return mContext;
    }

}
