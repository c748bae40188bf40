/*
 * Receives incoming Rong IM chat messages and makes sure each sender's name and picture are cached
 * before a message is passed on. For an unknown sender, the message is parked in mMsgMap under its
 * message id while a GET_USER_GENERAL_REQ goes out through CsMessageThread. The reply reaches
 * mHandler with that id in arg1, the user info is cached, and the parked message is released.
 * Released or already known messages go to the static listener, then a RECEIVED_CHAT_MSG
 * broadcast, then a status bar notification.
 */
package com.zaldario.app.service;

import android.app.Notification;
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
import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.async.CsMessageThread;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.ReceiveChatMsgListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.InitDataUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.app.util.ZaldarioConstants;
import com.zaldario.protocol.CsProtocol;

import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatPushService extends Service implements
        RongIMClient.OnReceiveMessageListener {
    private static final String TAG = "ChatPushService";

    /**
     * Static, so a screen can register without a reference to the service. It is shared by all
     * instances and cleared in onDestroy.
     */
    private static ReceiveChatMsgListener mReceiveListener;
    private Messenger mMessenger;
    /**
     * Messages waiting for sender info, keyed by Rong message id. It is created lazily on the
     * first unknown sender and dropped in onDestroy.
     */
    private Map<Integer, RongIMClient.Message> mMsgMap;
    /**
     * 300 is only the what code; the one-minute delay is applied where recordReceivedTime posts
     * it.
     */
    private static final int MSG_SEND_BROAD = 300; // 收到消息60秒后检测推送服务是否存活
    /**
     * Replies from CsMessageThread are recognised by a CsMessage in obj rather than by what. The
     * switch therefore only sees messages that carry no such object.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.obj instanceof CsProtocol.CsMessage) {
                CsProtocol.CsMessage resp = (CsProtocol.CsMessage) msg.obj;
                if (resp.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED) {
                    handleCsMessage(resp, msg.arg1);
                } else if (mMsgMap != null) {
                    // A failed lookup drops the parked message, so it gets no broadcast and no
                    // notification.
                    mMsgMap.remove(msg.arg1);
                }
            } else {
                switch (msg.what) {

                    case MSG_SEND_BROAD:// 发送广播
                        checkPushService();
                        break;

                    default:
                        break;
                }

            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mMessenger = new Messenger(mHandler);
        LogUtil.i(TAG, "---ChatPushService-->onCreat()---");
        // If the Rong client is not ready yet, the service stays up but receives nothing, since
        // this is the only place the listener is registered.
        if (ConnectRongService.getRongIMClient() != null) {

            ConnectRongService.getRongIMClient().setOnReceiveMessageListener(
                    this);
        } else {
            LogUtil.e(TAG,
                    "ConnectRongService.getRongIMClient() return null!!!");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.i(TAG, "----onStartCommand()----");
        return super.onStartCommand(intent, flags, startId);
    }

    public static ReceiveChatMsgListener getReceiveListener() {

        return mReceiveListener;
    }

    public static void setReceiveListener(
            ReceiveChatMsgListener mReceiveListener) {
        ChatPushService.mReceiveListener = mReceiveListener;
    }

    /**
     * Returning null makes the service start-only, so nothing can bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 发送广播，检查推送服务是否存活
    private void checkPushService() {
        Intent intent = new Intent(
                "com.zaldario.app.action.CHECK_PUSH_SERVICE");
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "---ChatPushService---onDestory()--");
        // Both listeners are unregistered, so a stopped service neither gets Rong callbacks nor
        // calls into a screen.
        mReceiveListener = null;
        if (ConnectRongService.getRongIMClient() != null) {
            ConnectRongService.getRongIMClient().setOnReceiveMessageListener(null);
        }
        if (mMsgMap != null) {
            mMsgMap.clear();
            mMsgMap = null;
        }
        super.onDestroy();
    }

    /**
     * 此处只是封装了CsMessage的Builder,制造出一个request基本内容
     *
     * @param cmd
     * @return CsMessage.Builder cmd->CsProtocol.Command
     */
    public CsProtocol.CsMessage.Builder newCsMessageBuilder(CsProtocol.Command cmd) {
        CsProtocol.CsMessage.Builder builder = CsProtocol.CsMessage.newBuilder();
        builder.clear();
        builder.setCmd(cmd);
        // Uses the ordinary user profile, not the admin one, for the user id and session key.
        UserProfile user = LocalData.getUserProfile();
        builder.setUserId(user.getUserId());
        builder.setSessionKey(user.getSkey());

        return builder;
    }

    /**
     * 发送最终的request到MessageQueue中，至于如何处理这个Request，让Handler处理
     *
     * @param realMsgBuilder Request到底哪些内容
     * @param replyMessager  绑定到Looper的Handler
     * @param messageId      当前请求消息的身份标识
     * @return boolean 最终判断是否发送成功
     */
    public boolean sendMessage(CsProtocol.CsMessage.Builder realMsgBuilder,
                               Messenger replyMessager, int messageId) {
        android.os.Message msg = android.os.Message.obtain();
        msg.what = 1;
        // mHandler reads the reply's arg1 as this id to find the parked message, and replyTo says
        // where the reply goes.
        msg.arg1 = messageId;
        msg.obj = realMsgBuilder.build();
        msg.replyTo = replyMessager;

        boolean ret = CsMessageThread.sendMessage(msg);
        LogUtil.e(TAG, "sent request to looper. ret:" + ret);
        return ret;
    }

    public void handleCsMessage(CsProtocol.CsMessage resp, int messageId) {
        addNewUserInfo(resp, messageId);
    }

    /**
     * 组装消息，向服务器发送请求用户信息
     *
     * @param msg
     */
    private void getUserInfo(RongIMClient.Message msg) {
        // The sender id needs a numeric part before the first underscore: "123_idc" gives 123, and
        // an id without an underscore makes substring throw.
        String userId = msg.getSenderUserId();
        int index = userId.indexOf("_");
        long sendId = Long.parseLong(userId.substring(0, index));

        CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_USER_GENERAL_REQ);
        CsProtocol.GetUserGeneralReq.Builder getUserGeneralReq = reqBuilder.getGetUserGeneralReqBuilder();
        List<Long> list = new ArrayList<Long>();
        list.add(sendId);
        if (list != null && list.size() > 0) {
            getUserGeneralReq.addAllUserId(list);
            // The Rong message id doubles as the request id, which ties the reply to its mMsgMap
            // entry. The send result is not checked.
            sendMessage(reqBuilder, mMessenger, msg.getMessageId());
        }
    }

    /**
     * 将新的用户信息加入通信录列表中
     *
     * @param resp
     * @param messageId
     */
    private void addNewUserInfo(CsProtocol.CsMessage resp, int messageId) {

        // The parked message is released only when the reply has a user-general part, even if its
        // list is empty.
        if (resp.hasGetUserGeneralResp()) {
            List<CsProtocol.General> list = resp.getGetUserGeneralResp().getUserList();
            if (list != null && list.size() > 0) {
                InitDataUtil.getInstance(this).setUserInfoMap(list);

                for (CsProtocol.General general : list) {
                    String s;
                    // Rebuilds the Rong-style id by adding the environment suffix. For example, id
                    // 123 becomes "123_idc" outside the dev chat setup, matching the sender ids
                    // that onReceived looks up.
                    if (PackageUtil.CHAT_DEV) {
                        s = general.getId() + "_dev";
                    } else {
                        s = general.getId() + "_idc";
                    }
                    RongIMClient.UserInfo userInfo = new RongIMClient.UserInfo(
                            s,
                            general.getName(), general.getPicUrl());
                    // Each entry is cached under the current user's id, the same key onReceived
                    // uses for its lookup.
                    DBAccesser.getInstance(this).cacheChatUserInfo(userInfo,
                            LocalData.getUserProfile().getUserId());
                }
            }
            RongIMClient.Message msg = mMsgMap != null ? mMsgMap.remove(messageId) : null;
            if (msg != null) {
                afterReceivedMsg(msg);
            }
        }
    }

    @Override
    public void onReceived(RongIMClient.Message message, int left) {

        LogUtil.i(TAG, "----ChatPushService-->onReceived()---"
                + message.getObjectName());

        // Only text content is logged here.
        if (message.getContent() instanceof TextMessage) {
            LogUtil.i(TAG, "---textMessage = " + ((TextMessage) message.getContent()).getContent());
        }
        // Runs before the sender lookup, so the time is stamped even for messages still waiting
        // for sender info.
        recordReceivedTime();
        RongIMClient.UserInfo userInfo = DBAccesser.getInstance(this)
                .getChatUserInfo(message.getSenderUserId(),
                        LocalData.getUserProfile().getUserId());

        // A cache miss defers the message until the user info reply arrives, and a hit delivers it
        // at once.
        if (userInfo == null) {
            if (mMsgMap == null) {
                mMsgMap = new HashMap<Integer, RongIMClient.Message>();
            }
            LogUtil.e(TAG, "-----get new userinfo!!!");
            mMsgMap.put(message.getMessageId(), message);
            getUserInfo(message);
        } else {
            afterReceivedMsg(message);
        }

    }

    private void afterReceivedMsg(RongIMClient.Message message) {

        // The listener runs first and synchronously, before the broadcast and the notification.
        if (mReceiveListener != null) {
            mReceiveListener.onReceiveChatMsg(message);
        }

        Intent intent = new Intent("com.zaldario.app.action.RECEIVED_CHAT_MSG");
        intent.putExtra("sendUserId", message.getSenderUserId());
        intent.putExtra("messageId", message.getMessageId());
        sendBroadcast(intent);

        notifyStatusBar(message);
    }

    /**
     * 纪录接收消息的时间
     */
    private void recordReceivedTime() {
        LogUtil.i(TAG, "---recordReceivedTime()---");
        SharedPreferences pref = getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("last_chat_msg_time", now);
        editor.commit();
        // Each call posts its own delayed message without removing earlier ones. Three messages in
        // a burst therefore lead to three CHECK_PUSH_SERVICE broadcasts about a minute later.
        mHandler.sendEmptyMessageDelayed(MSG_SEND_BROAD, 60 * 1000);
    }

    /**
     * 收到消息时在状态栏中提醒
     */
    private void notifyStatusBar(RongIMClient.Message message) {
        SharedPreferences setting = getSharedPreferences(ZaldarioConstants.PREF_SETTING, Context.MODE_PRIVATE);
        // 关闭了新消息通知，或仅我关注的人可以私聊我而发送者不是我关注的人时不提醒
        if (!setting.getBoolean(ZaldarioConstants.SP_NOTIFY_NEW_MSG, true)
                || setting.getBoolean(ZaldarioConstants.SP_CHAT_ONLY_FOLLOW, false) && !isFollowed(message)) {
            return;
        }
        TextMessage textMessage = message.getContent() instanceof TextMessage
                ? (TextMessage) message.getContent() : null;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_notify)
                .setTicker("聊天新消息来啦！")
                .setContentTitle("新消息")
                .setContentText(textMessage != null ? textMessage.getContent() : null).setAutoCancel(true)
                .setDefaults(getNotifyDefaults(setting));

        Intent resultIntent = new Intent(this, MainActivity.class);

        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            LogUtil.e(TAG, "-----notify status bat!!!");
            // With the fixed id 0, each new message replaces the previous notification rather than
            // adding another.
            manager.notify(0, mBuilder.getNotification());
        }

    }

    /** 发送者（id如"123_idc"）是否是我关注的人 */
    private boolean isFollowed(RongIMClient.Message message) {
        String userId = message.getSenderUserId();
        // Uses the same underscore rule as getUserInfo. With no stored relation, the sender counts
        // as not followed.
        LocalUserRelation relation = UserRelationManager.getInstance().getRelationByUserId(
                Long.parseLong(userId.substring(0, userId.indexOf("_"))));
        return relation != null && relation.isFollow();
    }

    /** 通知的提醒方式：声音（常规选项中关闭声音时没有）和震动按新消息提醒中的开关 */
    static int getNotifyDefaults(SharedPreferences setting) {
        // Lights are always on, and sound and vibration are ORed in. For example, with the
        // sound-off switch set and vibration on, the result is DEFAULT_LIGHTS | DEFAULT_VIBRATE, 4
        // | 2 = 6.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (setting.getBoolean(ZaldarioConstants.SP_NOTIFY_SOUND, true)
                && !setting.getBoolean(ZaldarioConstants.SP_SOUND_OFF, false)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (setting.getBoolean(ZaldarioConstants.SP_NOTIFY_SHAKE, true)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        return defaults;
    }

}
