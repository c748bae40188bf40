/*
 * Schedules and cancels a repeating wake-up broadcast of one fixed action through AlarmManager. A
 * single lazily created instance holds the AlarmManager and the PendingIntent, so
 * startAlarmManager and stopAlarmManager always act on the same alarm.
 */
package com.zaldario.app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 定时格式控制
 * 
 */
public class PendingIntentUtil {
    private static String TAG = "PendingIntentUtil";
    //alarm管理
    private AlarmManager am;
    
    private static PendingIntentUtil mPendingUtil;
    
    private PendingIntent mPendingIntent;

    /**
     * Only the context passed on the first getInstace call is used; contexts passed later are
     * ignored.
     */
    private PendingIntentUtil(Context context) {
        // 获取AlarmManager系统服务
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent("com.zaldario.app.action.CHECK_PUSH_SERVICE"); // 创建Intent对象
        mPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    
    /**
     * Double-checked locking creates the instance once; the lock is taken only while it is still
     * null.
     */
    public static PendingIntentUtil getInstace(Context context) {
    	if(mPendingUtil == null) {
		    synchronized (PendingIntentUtil.class) {
		        if (mPendingUtil == null) {
		            mPendingUtil = new PendingIntentUtil(context);
		        }
		    }
    	}
         
        return mPendingUtil;
    }
    
    /**
     * The first broadcast comes about intervalTime ms from now and then repeats at that spacing,
     * not exactly, because the system may batch it; for example 60000 gives roughly one broadcast
     * a minute. Calling again with the same PendingIntent replaces the earlier schedule.
     */
    public void startAlarmManager(long intervalTime){
    	LogUtil.i(TAG, "---startAlarmManager()");
    	
        // 每隔一段时间执行一次PendingIntent对应的操作
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalTime, intervalTime, mPendingIntent);
    }
    
    //停止闹钟
    public void stopAlarmManager(){
    	LogUtil.i(TAG, "---stopAlarmManager()");
    	
    	// Cancels the alarm scheduled with the same PendingIntent; it does nothing if none is set.
    	am.cancel(mPendingIntent);
    }
}
