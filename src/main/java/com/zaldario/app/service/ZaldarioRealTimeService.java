/*
 * Polls for new affairs with a task that reposts itself on mHandler; polling starts in onCreate
 * and stops in onDestroy. On each run, when a session is alive and a network is connected, the
 * task sends a GET_AFFAIR_LIST_REQ carrying the last affair id seen, with mMessenger as replyTo. A
 * CsMessage arriving on mHandler goes to handleAffairList, which counts only affairs above the
 * stored id and writes back the newest id, the running count and that affair's sender picture. It
 * then broadcasts these values and may notify. The stored id and count are state shared across
 * runs and with the main process through multi-process preferences.
 */
package com.zaldario.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;

import com.zaldario.app.R;
import com.zaldario.app.activity.NewsActivity;
import com.zaldario.app.async.CsMessageThread;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.ZaldarioConstants;
import com.zaldario.protocol.CsProtocol;

/**
 * Runs in its own process (":realtime") while the network is up. Every GET_AFFAIR_HEART_TIME it
 * asks for the affairs newer than the last one seen, adds them to the unread count and picture
 * kept in the "affair" preferences (which NewsActivity resets), tells the screens with
 * NEW_USER_AFFAIR and, as the "setting" switches allow, shows a notification.
 */
public class ZaldarioRealTimeService extends Service {
	private static final String TAG = "ZaldarioRealTimeService";
	private static final int NOTIFY_ID_AFFAIR = 1;

	/**
	 * Built with no looper argument, so it runs on the looper of the thread that creates the
	 * service. The poll task and incoming replies are both handled there, one at a time.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Anything other than a CsMessage is ignored.
			if (msg.obj instanceof CsProtocol.CsMessage) {
				handleAffairList((CsProtocol.CsMessage) msg.obj);
			}
		}
	};
	private Messenger mMessenger = new Messenger(mHandler);

	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			// The session is written by the main process: reload it before reading.
			getSharedPreferences(ZaldarioConstants.PREF_USER, MODE_MULTI_PROCESS);
			if (CommonUtil.isSessionAlive() && CommonUtil.isNetworkConnected(ZaldarioRealTimeService.this)) {
				CsProtocol.CsMessage.Builder reqBuilder = ConnectRongService
						.newCsMessageBuilder(CsProtocol.Command.GET_AFFAIR_LIST_REQ);
				// The default of 0, before anything has been seen, asks for affairs from the
				// start.
				reqBuilder.getGetAffairListReqBuilder().setLastAffairId(
						getAffairPref().getLong(ZaldarioConstants.LAST_NOTIFY_AFFAIR_ID, 0));
				Message msg = Message.obtain();
				msg.obj = reqBuilder.build();
				msg.replyTo = mMessenger;
				CsMessageThread.sendMessage(msg);
			}
			// Reposted whether or not a request went out, so polling goes on while offline or
			// logged out until onDestroy removes it.
			mHandler.postDelayed(this, ZaldarioConstants.GET_AFFAIR_HEART_TIME);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The first poll runs at once rather than after one interval.
		mHandler.post(mPollTask);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mPollTask);
		super.onDestroy();
	}

	private SharedPreferences getAffairPref() {
		return getSharedPreferences(ZaldarioConstants.PREF_AFFAIR, MODE_MULTI_PROCESS);
	}

	private void handleAffairList(CsProtocol.CsMessage resp) {
		// A failed reply, or one without the list, leaves the stored state untouched.
		if (resp.getCommonResp().getResult() != CsProtocol.ErrorCode.SUCCEED || !resp.hasGetAffairListResp()) {
			LogUtil.e(TAG, "get affair list failed: " + resp.getCommonResp().getResult());
			return;
		}
		SharedPreferences pref = getAffairPref();
		long lastId = pref.getLong(ZaldarioConstants.LAST_NOTIFY_AFFAIR_ID, 0);
		long count = pref.getLong(ZaldarioConstants.NEW_AFFAIR_NUM, 0);
		CsProtocol.Affair newest = null;
		// The settings are written by the main process: reload them.
		SharedPreferences setting = getSharedPreferences(ZaldarioConstants.PREF_SETTING, MODE_MULTI_PROCESS);
		boolean notify = false;
		// Id 0 marks the end of the list and is never counted.
		for (CsProtocol.Affair affair : resp.getGetAffairListResp().getAffairList()) {
			// Example: with stored id 40 and count 2, a list of 41, 43, 40 counts 41 and 43,
			// giving 4. The newest becomes 43, and 40 is skipped. Counting starts from the stored
			// total, so unread affairs accumulate across polls.
			if (affair.getAffairId() > lastId) {
				count++;
				// A single counted affair whose kind switch is on is enough to allow the
				// notification.
				notify |= isNotified(setting, affair.getAffairType());
				if (newest == null || affair.getAffairId() > newest.getAffairId()) {
					newest = affair;
				}
			}
		}
		// When no affair is above the stored id, nothing is written, broadcast or shown.
		if (newest == null) {
			return;
		}
		String picUrl = newest.getFromUserHeadPicUrl();
		// commit writes before returning, so the values are stored before the broadcast goes out.
		pref.edit().putLong(ZaldarioConstants.LAST_NOTIFY_AFFAIR_ID, newest.getAffairId())
				.putLong(ZaldarioConstants.NEW_AFFAIR_NUM, count)
				.putString(ZaldarioConstants.NEW_AFFAIR_PIC, picUrl).commit();
		LogUtil.d(TAG, "New affair count " + count);

		Intent intent = new Intent(ZaldarioConstants.ACTION_NEW_USER_AFFAIR);
		intent.putExtra("count", count);
		intent.putExtra("picUrl", picUrl);
		sendBroadcast(intent);

		// The master new-message switch must also be on; it reads as on when it was never set.
		if (!notify || !setting.getBoolean(ZaldarioConstants.SP_NOTIFY_NEW_MSG, true)) {
			return;
		}
		Intent newsIntent = new Intent(this, NewsActivity.class);
		newsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The text shows the whole stored count, not only this reply's new affairs. Tapping it
		// opens NewsActivity in a new task, since the service has no activity task of its own.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notify)
				.setContentTitle("新消息")
				.setContentText("你有" + count + "条新消息")
				.setAutoCancel(true)
				.setDefaults(ChatPushService.getNotifyDefaults(setting))
				.setContentIntent(PendingIntent.getActivity(this, 0, newsIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			// The fixed id makes each notification replace the previous one.
			manager.notify(NOTIFY_ID_AFFAIR, builder.getNotification());
		}
	}

	/** Whether the 接收的消息 switch of this affair kind is on; kinds with no switch always notify. */
	private static boolean isNotified(SharedPreferences setting, CsProtocol.AffairType type) {
		// A switch that was never written reads as on.
		switch (type) {
		case AFFAIR_TYPE_BLOG_REPLY:
			return setting.getBoolean(ZaldarioConstants.SP_NOTIFY_COMMENT, true);
		case AFFAIR_TYPE_BLOG_LIKE:
			return setting.getBoolean(ZaldarioConstants.SP_NOTIFY_LIKE, true);
		case AFFAIR_TYPE_USER_FOLLOW:
			return setting.getBoolean(ZaldarioConstants.SP_NOTIFY_FOLLOW, true);
		case AFFAIR_TYPE_PLAY_REPLY:
			return setting.getBoolean(ZaldarioConstants.SP_NOTIFY_PLAY_COMMENT, true);
		default:
			return true;
		}
	}
}
