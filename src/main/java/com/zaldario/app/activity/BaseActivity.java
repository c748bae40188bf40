package com.zaldario.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.async.BaseHandler;
import com.zaldario.app.async.CsMessageThread;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.service.ConnectRongService;
import com.zaldario.app.service.ZaldarioRealTimeService;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

/**
 * Base of the app's activities: the title-bar views that subclasses look up from their own
 * layouts, and the server plumbing. Requests go out through CsMessageThread; replies come back
 * through BaseHandler to handleCsMessage, or to handleAccountErrorResp when the session is no
 * longer valid.
 */
public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    protected View mTitleBar;
    protected View mViewBack;
    protected ImageView mImgLeft;
    protected TextView mTxtTitle;
    protected ImageView mImgTitle;
    protected View mViewRight;
    protected TextView mTxtRight;
    protected View mViewChageCity;
    protected TextView mTxtCity;

    /** Takes the replies (and the simple timers) on the main thread. */
    private final BaseHandler mReplyHandler = new BaseHandler(this);
    private final Messenger mReplyMessenger = new Messenger(mReplyHandler);

    /**
     * A request for cmd carrying the logged-in user's id and session key; the caller fills the body.
     */
    public CsProtocol.CsMessage.Builder newCsMessageBuilder(CsProtocol.Command cmd) {
        return ConnectRongService.newCsMessageBuilder(cmd);
    }

    public void sendMessage(CsProtocol.CsMessage.Builder realMsgBuilder) {
        sendMessage(0, 0, realMsgBuilder);
    }

    /**
     * arg1 and arg2 come back unchanged with the reply.
     */
    public void sendMessage(int arg1, int arg2, CsProtocol.CsMessage.Builder realMsgBuilder) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = realMsgBuilder.build();
        msg.replyTo = mReplyMessenger;
        CsMessageThread.sendMessage(msg);
    }

    /**
     * Subclasses handle their replies here.
     */
    public void handleCsMessage(int arg1, int arg2, CsProtocol.CsMessage resp) {
        LogUtil.d(TAG, getClass().getSimpleName() + " handle response " + resp.getCmd());
    }

    /**
     * The session expired or the registration was never finished: the session is dropped, the
     * background services stop as at log out, and the user goes back to the start screen.
     */
    public void handleAccountErrorResp(int arg1, int arg2, CsProtocol.CsMessage resp) {
        LogUtil.i(TAG, "account error " + resp.getCommonResp().getResult() + ", back to start");
        Toast.makeText(this, getErrorString(resp.getCommonResp().getResult()), Toast.LENGTH_SHORT).show();
        LocalData.logOutUserData();
        ConnectRongService.disConnect();
        stopService(new Intent(this, ConnectRongService.class));
        stopService(new Intent(this, ZaldarioRealTimeService.class));
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("exit", true);
        startActivity(intent);
    }

    /**
     * The text of R.string.<error name>, or the generic system/app error text.
     */
    public String getErrorString(CsProtocol.ErrorCode errorCode) {
        return ConnectRongService.getErrorString(this, errorCode);
    }

    public void printLoadFailLog(CsProtocol.CsMessage resp) {
        LogUtil.e(TAG, getClass().getSimpleName() + " load failed. cmd:" + resp.getCmd() + " result:"
                + resp.getCommonResp().getResult() + " error:" + resp.getCommonResp().getError());
    }

    /**
     * Runs task on the main thread after delayMs.
     */
    public void addSimpleTimer(Runnable task, long delayMs) {
        mReplyHandler.postDelayed(task, delayMs);
    }

    public void removeSimpleTimer(Runnable task) {
        mReplyHandler.removeCallbacks(task);
    }
}
