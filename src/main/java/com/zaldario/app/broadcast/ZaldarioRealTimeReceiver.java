/*
 * Reacts to boot, package install and removal, user-present, a custom check action, connectivity
 * changes and any other intent it receives by starting ZaldarioRealTimeService, UploadImageService
 * and, when CommonUtil reports a live session, ConnectRongService. A connectivity change with no
 * usable network instead stops ZaldarioRealTimeService and returns before anything else runs.
 * After starting the services it resets an alarm through PendingIntentUtil: the first broadcast in
 * a process uses 60 seconds, and later ones use an interval based on how long ago the last chat
 * message arrived, read from the "setting" preferences.
 */
package com.zaldario.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaldario.app.service.ZaldarioRealTimeService;
import com.zaldario.app.service.ConnectRongService;
import com.zaldario.app.service.UploadImageService;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.PendingIntentUtil;

public class ZaldarioRealTimeReceiver extends BroadcastReceiver {
    private static final String TAG = "ZaldarioRealTimeReceiver";
    /**
     * Process-wide flag that is false after each process start, so the first broadcast handled in
     * a new process installs the fixed 60-second alarm.
     */
    private static boolean startAlarm = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.e("devtag", "---ZaldarioRealTimeReceiver---action = "+intent.getAction());
        // The branches before the connectivity one only log, and every action, listed or not,
        // reaches the service starts below.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            LogUtil.i(TAG, "------ Mobile boot complete.");
        } else if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
            LogUtil.i(TAG, "------ package installed.");
        } else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())){
            LogUtil.i(TAG, "------ package uninstalled.");
        } else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
            LogUtil.i(TAG, "------ User present.");
        } else if("com.zaldario.app.action.CHECK_PUSH_SERVICE".equals(intent.getAction())){
            LogUtil.i(TAG, "------ Program check service.");
        } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
            LogUtil.i(TAG, "------ Net state changed.");
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // Null network info means no connection at all; the realtime service is stopped, and
            // returning skips the service starts and the alarm setup.
            if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
                LogUtil.i(TAG, "None available network!");

                Intent i = new Intent();
                i.setAction("com.zaldario.app.service.ZaldarioRealTimeService");
                i.setClass(context, ZaldarioRealTimeService.class);
                context.stopService(i);
                return;
            }

            String name = activeNetInfo.getTypeName();
            LogUtil.i(TAG, "Current Network："+name);
        }

        // Explicit class plus action; calling startService on a service that is already running
        // delivers another start command to it.
        Intent i = new Intent();
        i.setAction("com.zaldario.app.service.ZaldarioRealTimeService");
        i.setClass(context, ZaldarioRealTimeService.class);
        context.startService(i);

        startUploadService(context);
        startHeartService(context);
        if (!startAlarm) {
            LogUtil.i(TAG, "Setup alarm manager");
            // Stop is called before start here and below, so the alarm is reset to the new
            // interval rather than started next to the old one.
            PendingIntentUtil.getInstace(context).stopAlarmManager();
            PendingIntentUtil.getInstace(context).startAlarmManager(60000L);
            startAlarm = true;
        } else {
            // getAlarmTime returns at least 60000, so every later broadcast reschedules with the
            // chat-based interval.
            long interval = getAlarmTime(context);
            if (interval >= 60000L) {
                LogUtil.i(TAG, "---getAlarmTime() = " + interval);
                PendingIntentUtil.getInstace(context).stopAlarmManager();
                PendingIntentUtil.getInstace(context).startAlarmManager(interval);
            }
        }
    }

    // Picks the alarm interval from the time elapsed since the last chat message
    private long getAlarmTime(Context context){
        SharedPreferences sp = context.getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        long difference;
        long now = System.currentTimeMillis();

        long lastChatMsgTime = sp.getLong("last_chat_msg_time",0);
        // A missing timestamp (default 0) is treated as 180000 ms ago, so with no chat history the
        // interval comes out as 180000.
        if (lastChatMsgTime == 0) {
            lastChatMsgTime = now - 180000L;
        }
        difference = now - lastChatMsgTime;
        long interval;
        // Tiers: up to 2 min gives 1 min, up to 3 gives 3, up to 4 gives 4, up to 5 gives 5,
        // beyond that 10. For example, a message 150000 ms ago yields 180000, and a future
        // timestamp makes the difference negative and lands in the first tier.
        if (difference <= 120000L) {
            interval = 60000L;
        } else if (difference <= 180000L) {
            interval = 180000L;
        } else if(difference <= 240000L){
            interval = 240000L;
        }else if(difference <= 300000L){
            interval = 300000L;
        } else {
            interval = 600000L;
        }
        return interval;
    }

    private void startHeartService(Context context){
        LogUtil.i(TAG, "---startHeartService()---");
        // Only ConnectRongService depends on the session; the other services were already started
        // either way.
        if (CommonUtil.isSessionAlive()) {
            Intent intent2 = new Intent();
            intent2.setClass(context, ConnectRongService.class);
            context.startService(intent2);
        } else {
            LogUtil.e(TAG, "---session is invalide, start ConnectRongService failed !");
        }
    }

    /**
     * Runs on every broadcast that gets past the no-network check.
     */
    private void startUploadService(Context context) {
        Intent i = new Intent(context, UploadImageService.class);
        context.startService(i);
    }



}
