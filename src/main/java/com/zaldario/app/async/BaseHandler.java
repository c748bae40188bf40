/*
 * Delivers server replies from the message thread to a BaseActivity that is held only weakly, so a
 * pending reply does not keep a finished activity alive. handleMessage expects a CsMessage in obj
 * and passes arg1 and arg2 through. Session and unfinished-registration results go to
 * handleAccountErrorResp, and every other reply goes to handleCsMessage.
 */
package com.zaldario.app.async;

import android.os.Handler;
import android.os.Message;

import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public class BaseHandler extends Handler {

    private static final String TAG = BaseHandler.class.getCanonicalName();
    private WeakReference<BaseActivity> mActivity;

    public BaseHandler(BaseActivity activity) {
        mActivity =  new WeakReference<BaseActivity>(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
        CsProtocol.CsMessage resp = (CsProtocol.CsMessage) msg.obj;
        // Once the activity has been collected, the reply is logged and dropped.
        if (mActivity.get() == null) {
            LogUtil.d(TAG, "received response from looper while activity released.");
            return;
        }
        LogUtil.d(TAG, "received response from looper");
        try {
            if (resp.hasCommonResp()
                    && (resp.getCommonResp().getResult() == CsProtocol.ErrorCode.ERR_INCORRECT_SESSION 
                    || resp.getCommonResp().getResult() == CsProtocol.ErrorCode.ERR_REGISTER_NOT_FINISH)) {
                mActivity.get().handleAccountErrorResp(msg.arg1, msg.arg2, resp);
            } else {
                mActivity.get().handleCsMessage(msg.arg1, msg.arg2, resp);
            }
        }catch (Exception e) {
            // Exceptions thrown by the activity's handlers stop here. They are reported to
            // analytics while the activity is still reachable and then logged, so they do not
            // escape the looper.
            if (mActivity.get()  != null) {MobclickAgent.reportError(mActivity.get(), e);}
            LogUtil.e(TAG, "Caught exception when processing response message.", e);
        }

    }

}
