/*
 * Keeps a chat connection open as a started service. On creation it initialises RongIMClient and
 * asks the app server for a chat token through CsMessageThread; the reply comes back to mHandler
 * through mMessenger. A successful reply stores the token and connects, and a successful connect
 * starts ChatPushService and sends a broadcast. Token failures are retried, lost connections are
 * torn down and reconnected, and a kick by another client logs the user out. The static client and
 * token are shared with callers through getRongIMClient and disConnect.
 */
package com.zaldario.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.async.CsMessageThread;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.protocol.CsProtocol;

import io.rong.imlib.RongIMClient;

import java.lang.reflect.Field;

public class ConnectRongService extends Service implements RongIMClient.ConnectionStatusListener{
	private final static int MSG_CONNECT_SUC = 123;
	private final static int MSG_CONNECT_FAIL = 124;
	private final static int MSG_GET_TOKEN_FAIL = 125;
	private final static int MSG_LOGIN_OTHER_DEV = 126;
	public final static String TAG = "ConnectRongService";
	
    /**
     * Static so getRongIMClient can return it without an instance; set by connectRongService and
     * set to null in onDestroy.
     */
    private static RongIMClient mRongIMClient = null;
    /**
     * An empty token makes connectRongService return without connecting; disConnect and onDestroy
     * both reset it to empty.
     */
    private static String token = "";
    private Messenger mMessenger;
    /**
     * Set true only in the connect onSuccess callback and false on any teardown; onStartCommand
     * reads it to decide whether ChatPushService can be started.
     */
    private boolean mConnectedRong = false;

    public static RongIMClient getRongIMClient(){
		return mRongIMClient;
    }
    
    public static void disConnect() {
    	// Clearing the token first means any reconnect that the resulting status change triggers
    	// finds no token and does nothing.
    	token = "";
    	if (mRongIMClient != null) {
    		mRongIMClient.disconnect();
    	}
    }

    /**
     * Carries two kinds of message: replies holding a CsMessage in obj, handled by result code,
     * and internal codes that carry only what; a reply that did not succeed retries the token
     * request after 30000 ms.
     */
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {    		
			if (msg.obj instanceof CsProtocol.CsMessage) {
				CsProtocol.CsMessage resp = (CsProtocol.CsMessage)msg.obj;
				if (resp.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED) {
					// Any successful CsMessage reaching this messenger is read as a chat token
					// reply.
					handleCsMessage(resp);
				} else {
					mHandler.sendEmptyMessageDelayed(MSG_GET_TOKEN_FAIL, 30000);
				}
			} else {
				switch(msg.what) {
				case MSG_CONNECT_SUC:
					startChatService();
					break;
				case MSG_CONNECT_FAIL:
					// The chat service is stopped before reconnecting and is started again only by
					// the next MSG_CONNECT_SUC.
					stopChatService();
					connectRongService();
					break;
				case MSG_GET_TOKEN_FAIL:
					getChatToken();
					break;
				case MSG_LOGIN_OTHER_DEV:
					exitToLogin();
					break;
				}
			}
    	}    	
    };

	@Override
	public void onCreate() {
		super.onCreate();
		mMessenger = new Messenger(mHandler);
		// Init must run before connect; getChatToken is asynchronous, so the connect happens later
		// from the handler.
		RongIMClient.init(this,PackageUtil.APP_KEY,R.drawable.ic_launcher);
		getChatToken();
		RongIMClient.setConnectionStatusListener(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start command while connected starts ChatPushService again and repeats the
		// broadcast.
		if(mRongIMClient != null && mConnectedRong) {
			startChatService();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void exitToLogin() {
		LogUtil.i(TAG, "----exitToLogin()---");
		Toast.makeText(this, "您的账号已经在其它设备登录。", Toast.LENGTH_SHORT).show();;
		LocalData.logOutUserData();
		disConnect();
		mConnectedRong = false;
		stopSelf();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("exit", true);
        startActivity(intent);
	}
	
	private void stopChatService() {
		Intent intent = new Intent(this, ChatPushService.class);
		stopService(intent);
	}

	@Override
	public void onDestroy() {
		LogUtil.i(TAG, "---onDestroy()---");
		mRongIMClient = null;
		token = "";
		// Pending retries are dropped so they do not fire after teardown; MSG_CONNECT_SUC and
		// MSG_LOGIN_OTHER_DEV are not removed.
		mHandler.removeMessages(MSG_CONNECT_FAIL);
		mHandler.removeMessages(MSG_GET_TOKEN_FAIL);
		stopChatService();
		super.onDestroy();
	}
	
	@Override
	public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus arg0) {
		LogUtil.i(TAG, "---onChanged()---arg0 = " + arg0);
		switch (arg0) {  
		case CONNECTED:  
		case CONNECTING:
			break;
		case KICKED_OFFLINE_BY_OTHER_CLIENT:
			// Posted to the handler so the logout runs on the handler's thread, not inside the
			// listener callback.
			mHandler.sendEmptyMessage(MSG_LOGIN_OTHER_DEV);
			break;
		case DISCONNECTED:      
		case NETWORK_UNAVAILABLE:  
		// Every status other than CONNECTED, CONNECTING or a kick tears down the
		// connection and reconnects.
		default:
			mConnectedRong = false;
			if (mRongIMClient != null) {
				mRongIMClient.disconnect();
			}
			LogUtil.e("xuewei", "----连接断开，请重试---");
			mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
            break;   
		}
	}
	
    /**
     * Resolves a message by looking up the R.string field named exactly like the enum constant;
     * when none exists, codes numbered at or below ERR_SYS_MIN_ERROR_CODE get the system fallback
     * and all others get the app fallback.
     */
    public static String getErrorString(Context context, CsProtocol.ErrorCode errorCode) {
        String errorString = "";
        try {
            Field selectError = R.string.class.getDeclaredField(errorCode.name());
            // The field is static, so the instance passed to getInt only satisfies the reflection
            // call.
            int errorID = selectError.getInt(new R.string());
            errorString = context.getString(errorID);
        } catch (Exception e) {
            LogUtil.e(TAG, "Can not find error message for "
                    + errorCode);
            
            if (errorCode.getNumber() <= CsProtocol.ErrorCode.ERR_SYS_MIN_ERROR_CODE.getNumber()) {
                errorString = context.getString(R.string.ERR_SYS_UNKNOWN);
            } else {
                errorString = context.getString(R.string.ERR_APP_UNKNOWN);
            }
        }
        return errorString;
    }
    
    public boolean sendMessage(CsProtocol.CsMessage.Builder realMsgBuilder, Messenger replyMessager) {
    	Message msg = Message.obtain();
    	msg.what = 1;
    	msg.obj = realMsgBuilder.build();
    	// replyTo carries the messenger for the response.
    	msg.replyTo = replyMessager;
    	boolean ret = CsMessageThread.sendMessage(msg);
    	return ret;
    }

    /**
     * Fills in the current user id and session key from LocalData, so a profile must be present
     * before requests are built.
     */
    public static CsProtocol.CsMessage.Builder newCsMessageBuilder(CsProtocol.Command cmd) {
        CsProtocol.CsMessage.Builder builder = CsProtocol.CsMessage.newBuilder();
        builder.clear();
        
        builder.setCmd(cmd);
        
        UserProfile user = LocalData.getUserProfile();
        builder.setUserId(user.getUserId());
        builder.setSessionKey(user.getSkey());
        
        return builder;
    }
    
    public void handleCsMessage(CsProtocol.CsMessage resp) {        
        // Overwrites any earlier token on each successful reply.
        token = resp.getGetChatTokenResp().getToken();
        LogUtil.i("xuewei", "---token = " + token);
        connectRongService();
    }

	/**
	 * 负责与应用服务器交互
	 */
    private void getChatToken() {
		if (!CommonUtil.isNetworkConnected(this)) {
			// While offline this posts immediately and MSG_GET_TOKEN_FAIL calls back here, so the
			// check repeats until the network returns.
			mHandler.sendEmptyMessage(MSG_GET_TOKEN_FAIL);
			return;
		}
		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_CHAT_TOKEN_REQ);
		CsProtocol.GetChatTokenReq.Builder req = reqBuilder.getGetChatTokenReqBuilder();
		req.setForceRefresh(true);		
		sendMessage(reqBuilder, mMessenger);
	}
	
	/**
	 * 负责与融云服务器交互
	 */
    private void connectRongService() {	
    	// With no token nothing is done and no retry is scheduled; a new token arrives only
    	// through handleCsMessage.
    	if (!TextUtils.isEmpty(token)) {	
    		if (!CommonUtil.isNetworkConnected(this)) {
    			mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
    			return;
    		}
	        try {
	        	LogUtil.i(TAG, "---connectRongService()----");
		        // Both callbacks only post to the handler, so starting services and reconnecting
		        // happen on the handler's thread.
		        mRongIMClient = RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
		            @Override  
		            public void  onSuccess(String userId) {  
		                LogUtil.e("xuewei", "---ConnectRongService  connected success !");
		                mConnectedRong = true;
		                mHandler.sendEmptyMessage(MSG_CONNECT_SUC);
		            }  
		  
		            @Override  
		            public void  onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {  
		                LogUtil.e("xuewei", "---ConnectRongService  connected failed ! error = " + errorCode.getMessage());
		                mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);  
		            }  
		        });
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }	        
    	}
	}
	
	private void startChatService() {		
		Intent service = new Intent();
		service.setClass(this, ChatPushService.class);
		startService(service);		
		Intent broadIntent = new Intent("com.zaldario.app.action.CONNECTED_RONG_SERVER");
		sendBroadcast(broadIntent);
	}

}
