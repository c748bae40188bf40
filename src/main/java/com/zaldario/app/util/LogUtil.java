/*
 * Wraps android.util.Log so messages are written only when PackageUtil.DEBUG is true. Every method
 * except the throwable overload drops a null message, and the one-argument forms use the fixed tag
 * LOGTAG.
 */
package com.zaldario.app.util;

import android.util.Log;

public class LogUtil
{

    public static final String LOGTAG = "ZaldaRio";
    
    public static void v(String val)
    {
        if(null != val && PackageUtil.DEBUG)
        {
            Log.v(LOGTAG, val);
        }
    }
    
    public static void d(String val)
    {
        if(null != val && PackageUtil.DEBUG)
        {
            Log.d(LOGTAG, val);
        }
    }
    
    public static void d(String tag, String msg)
    {
        if(null != msg && PackageUtil.DEBUG)
        {
            Log.d(tag, msg);
        }
    }

    public static void i(String val)
    {
        if(null != val && PackageUtil.DEBUG)
        {
            Log.i(LOGTAG, val);
        }
    }
    
    public static void e(String val)
    {
        if(null != val && PackageUtil.DEBUG)
        {
            Log.e(LOGTAG, val);
        }
    }
    
    public static void v(String tag, String msg)
    {
        if(null != msg && PackageUtil.DEBUG)
        {
            Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg)
    {
        if(null != msg && PackageUtil.DEBUG)
        {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg)
    {
        if(null != msg && PackageUtil.DEBUG)
        {
            Log.e(tag, msg);
        }
    }
    
    /**
     * Logs when at least one of msg and the throwable is non-null, so a call with only a throwable
     * is still written.
     */
    public static void e(String tag, String msg, Throwable e)
    {
        if((null != msg || null != e) && PackageUtil.DEBUG)
        {
            Log.e(tag, msg, e);
        }
    }
}
