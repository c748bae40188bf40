/*
 * Drives the verification-code step of phone registration. When the step is shown, it reads the
 * phone number from the activity's shared bundle, asks the server for a code over the CS protocol,
 * and starts a 60-second countdown that runs on the activity's simple timer. Typing a code that
 * passes FieldValidator hides the keyboard and sends a register-verify request carrying location,
 * channel and device data. Server replies reach handleCsMessage, which updates the hint texts,
 * stores the returned user id and session key, and then moves on to the nickname step, or to
 * MainActivity when registration turns into login. The countdown and the resend button take turns:
 * at zero the timer layout is hidden and the button shown, and pressing the button requests a new
 * code and swaps them back.
 */
package com.zaldario.app.fragment.register;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.activity.RegisterActivity;
import com.zaldario.app.activity.setting.AboutActivity;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.FieldValidator;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.MachineUtil;
import com.zaldario.protocol.CsProtocol.AccountType;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.RegisterVerifyReq;

/**
 * Relies on mActivity from BaseFragment for the shared bundle, scheduling of timer runnables,
 * error strings and switching between register steps.
 */
public class RegisterVcodeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = RegisterVcodeFragment.class.getCanonicalName();

    /**
     * Seconds shown before the resend button appears. Ticks are scheduled 1000 ms apart, so the
     * wait is about one minute.
     */
    private static final int DEFAULT_GET_VERIFYCODE_COUNTER = 60;

    private EditText mEdtVcode;

    private TextView mTxtReceiveVcode;

    private TextView mTxtVcodeHint;

    private TextView mTxtTimer;

    private Button mBtnSendVcode;

    /** 设置获得验证码的时候定时器 */
    private GetVerifycodeCounter mCounter;

    private LinearLayout mLayTimer;

    /**
     * Bare number read from the bundle key "regPhone", or empty if the key is absent. "+86-" is
     * prefixed only when request accounts are built.
     */
    private String mPhoneNum;

    /**
     * Stays empty until a verify response succeeds. It is then handed to the nickname step under
     * the bundle key "regVcode".
     */
    private String mVcode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View newView = inflater.inflate(R.layout.reg_input_verify_code, container, false);
        initView(newView);

        return newView;
    }

    private void initView(View view) {
        mEdtVcode = (EditText) view.findViewById(R.id.edt_verify_code);
        mTxtReceiveVcode = (TextView) view.findViewById(R.id.txt_receive_vcode);
        mLayTimer = (LinearLayout) view.findViewById(R.id.verify_code_lay);
        mTxtVcodeHint = (TextView) view.findViewById(R.id.verify_code_hint);
        mTxtTimer = (TextView) view.findViewById(R.id.txt_timer);
        mBtnSendVcode = (Button) view.findViewById(R.id.btn_vcode_again);
        mEdtVcode.requestFocus();

        // The check runs on every edit, so the request goes out as soon as the text becomes a
        // valid code, with no submit button.
        mEdtVcode.addTextChangedListener(new DefaultTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (FieldValidator.isValidVerifycode(s.toString())) {
                    showOrHideKeyBoard(false);
                    submitVerifyCode();
                }
            }

        });
        mBtnSendVcode.setOnClickListener(this);
        init();
    }

    /**
     * Called from initView and again from onHiddenChanged each time the fragment is shown. Every
     * showing therefore clears the field and sends a fresh code request.
     */
    private void init(){
    	mLayTimer.setVisibility(View.VISIBLE);
        mEdtVcode.setVisibility(View.VISIBLE);
        mEdtVcode.setText("");
		mCounter = new GetVerifycodeCounter();
        mActivity.addSimpleTimer(mCounter, 0);
        // Reading the number here, and not once, lets a number changed in the phone step take
        // effect when this step is shown again.
        mPhoneNum = mActivity.getmBundle().getString("regPhone","");
        mTxtVcodeHint.setText("正在发送验证码到 " + mPhoneNum);
        getVerifyCode();
    }

    /**
     * 显示或者隐藏软键盘
     *
     * @param islShow true 显示, false 隐藏
     */
    private void showOrHideKeyBoard(boolean islShow) {

        // Hiding needs the edit field's window token, so it must run while the field is attached.
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (islShow) {
            imm.showSoftInput(mEdtVcode, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(mEdtVcode.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackClick() {

        super.onBackClick();
		// The phone-input step is recreated only once the resend button is visible, that is, after
		// a countdown has finished. While the timer still shows, only the base back handling runs.
		if(mBtnSendVcode.getVisibility() == View.VISIBLE){
			mActivity.createFragment(RegisterActivity.RegisterStep.STEP_INPUT_PHONE.getValue(), null);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Forces the keyboard open on every resume so the code can be typed at once.
        showOrHideKeyBoard(true);
    }

    @Override
    public void onDestroy() {

        // Removing the runnable keeps it from firing after destruction. The null check is needed
        // because the runnable clears mCounter itself when it reaches zero.
        if (null != mCounter) {
            mActivity.removeSimpleTimer(mCounter);
            mCounter = null;
        }
        super.onDestroy();
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {

    	LogUtil.e(TAG, "---getVerifyCode()---mPhoneNum = " + mPhoneNum);
    	
		CsMessage.Builder reqBuilder = CsMessage.newBuilder();
        reqBuilder.setCmd(Command.GET_VERIFYCODE_REQ);

        com.zaldario.protocol.CsProtocol.GetVerifycodeReq.Builder getVerifycode = reqBuilder
                .getGetVerifycodeReqBuilder();

        // The account string is the country prefix plus the bare number, so "12345" is sent as
        // "+86-12345".
        getVerifycode.setAccount("+86-" + mPhoneNum).
        setType(AccountType.ACCOUNT_MOBILE).setMachineKey(MachineUtil.getMachineKey());

        sendMessage(reqBuilder);
        
        //初始化定时器
        mCounter = new GetVerifycodeCounter();
        // The countdown starts when the request is sent, without waiting for the server's reply.
        mActivity.addSimpleTimer(mCounter, 0);
    }

    /**
     * 提交验证码
     */
    private void submitVerifyCode() {

		String vcode = mEdtVcode.getText().toString().trim();
        CsMessage.Builder reqBuilder = CsMessage.newBuilder();
        reqBuilder.setCmd(Command.REGISTER_VERIFY_REQ);

        // Only the verify request carries the app's version code as its protocol version.
        reqBuilder.setProtocolVersion(AboutActivity.getVersionCode(getActivity()));

        RegisterVerifyReq.Builder registerBuilder = reqBuilder.getRegisterVerifyReqBuilder();
        registerBuilder.setAccount("+86-" + mPhoneNum)
                .setVerifycode(vcode).setType(AccountType.ACCOUNT_MOBILE);

        BDLocation location = BaiduLocationUtil.getLastKnownLocation();
        if (null != location) {
            // Degrees are scaled by 10000 and truncated, so a latitude of 39.91234 is sent as
            // 399123. With no known location, zeros and empty strings are sent.
            registerBuilder.setLatitude((int) (location.getLatitude() * 10000))
                    .setLongitude((int) (location.getLongitude() * 10000))
                    .setCityName(location.getCity()).setAddress(location.getAddrStr());
        } else {
        	 registerBuilder.setLatitude(0)
             .setLongitude(0)
             .setCityName("").setAddress("");
        }
        
        try {
			ApplicationInfo appInfo = getActivity().getPackageManager()
					.getApplicationInfo(getActivity().getPackageName(),
							PackageManager.GET_META_DATA);
			// The channel comes from the manifest meta-data key UMENG_CHANNEL. If the package
			// lookup throws, the channel field is left unset.
			String channel = appInfo.metaData.getString("UMENG_CHANNEL");
			registerBuilder.setChannel(channel);
		} catch (PackageManager.NameNotFoundException e) {
			//ignore exception
		}

        registerBuilder.setMachineKey(MachineUtil.getMachineKey()).setOsName(MachineUtil.getOSName())
                .setMachineName(MachineUtil.getMobileModel()).setWidth(MachineUtil.getScreenWidth())
                .setHeight(MachineUtil.getScreenHeight());

        sendMessage(reqBuilder);
    }

    private void showViewAfterVerified() {

            gotoRegNickFragment();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_vcode_again:
            	// Requests a new code and restarts the countdown. The button is then hidden until
            	// the counter reaches zero again.
            	getVerifyCode();
                mLayTimer.setVisibility(View.VISIBLE);
                mBtnSendVcode.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    
    private void gotoRegNickFragment(){
		mActivity.getmBundle().putString("regVcode", mVcode);
    	mActivity.createFragment(RegisterActivity.RegisterStep.STEP_INPUT_NICK.getValue(), null);
    }
    

    @Override
    public void handleCsMessage(int arg1, int arg2, CsMessage resp) {
        super.handleCsMessage(arg1, arg2, resp);
        // Replies that arrive while the fragment is hidden or detached are dropped, so a late
        // response cannot change the views of an inactive step.
        if (!isVisible()) {
            LogUtil.d(TAG, "received " + resp.getCmd() + " msg when fragment invisible.");
            return;
        }

        switch (resp.getCmd()) {
            case GET_VERIFYCODE_RESP: {
                if (ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
                    //验证码请求错误，需要用户重新获取
                	if(ErrorCode.ERR_RECORD_EXIST == resp.getCommonResp().getResult()) {
                        // An already-registered account gets fixed text. Every other error shows
                        // the activity's error string, both in the hint and in a toast.
                        mTxtVcodeHint.setText("该账号已经注册过年糕");
                        Toast.makeText(mActivity, "帐号已经注册过", Toast.LENGTH_SHORT).show();
                        break;
                    }else{
                        mTxtVcodeHint.setText(
                                mActivity.getErrorString(resp.getCommonResp().getResult()));
                        Toast.makeText(mActivity, mActivity.getErrorString(resp.getCommonResp().getResult()),
                                Toast.LENGTH_SHORT	).show();
                	}

                } else {
                    //验证码请求成功
                    String vcode = resp.getGetVerifycodeResp().getVerifyCode();
                    // If the server returns the code itself, it is displayed. Otherwise only the
                    // hint confirms that the code was sent.
                    if (!TextUtils.isEmpty(vcode)) {
                        mTxtReceiveVcode.setVisibility(View.VISIBLE);
                        mTxtReceiveVcode.setText("接收到的验证码：" + vcode);
                    } else {
                        mTxtVcodeHint.setText("已成功发送验证码到" + mPhoneNum);
                    }
                }
                break;
            }
            case REGISTER_VERIFY_RESP: {
                if (ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
                    // Clearing the field on any failure lets the user type the code again, which
                    // triggers another automatic submit.
                    mEdtVcode.setText("");
                    if(ErrorCode.ERR_RECORD_EXIST == resp.getCommonResp().getResult()) {
                        Toast.makeText(mActivity, "帐号已经注册过", Toast.LENGTH_SHORT).show();
                    }else if(ErrorCode.ERR_APP_REG_AS_LOGIN == resp.getCommonResp().getResult()) {
                    	//注册变成登录
                    	gotoLoginActivity(resp);
                    }else {
                        LogUtil.d(TAG, "Get " + resp.getCmd() + " result "
                                + resp.getCommonResp().getResult());
                        mEdtVcode.setError(mActivity.getErrorString(resp.getCommonResp().getResult()));
                    }
                    break;
                }

                // On success, the returned id and session key become the stored profile before the
                // nickname step opens. mVcode is taken from the field at this point.
                UserProfile userProfile = new UserProfile();
        		userProfile.setUserId(resp.getUserId());
        		userProfile.setSkey(resp.getSessionKey());
        		LocalData.setUserProfile(userProfile);
                //验证码正确，进入设置昵称
                mVcode = mEdtVcode.getText().toString().trim();
                showViewAfterVerified();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the returned identity the same way a successful verify does, then opens MainActivity
     * and finishes the hosting activity so that back does not return to registration.
     */
    private void gotoLoginActivity(CsMessage resp) {
		
		UserProfile userProfile = new UserProfile();
		userProfile.setUserId(resp.getUserId());
		userProfile.setSkey(resp.getSessionKey());
		LocalData.setUserProfile(userProfile);
		
		Intent intent = new Intent(mActivity, MainActivity.class);
		startActivity(intent);
		mActivity.finish();
	}

	/**
     * 设置获得验证码的时候定时器
     */
    private class GetVerifycodeCounter implements Runnable {

        /**
         * Each run shows the current value and then decrements it. The text reads 60, 59 … 1, and
         * the run at 0 swaps in the button: 61 runs, the first immediate and the rest 1000 ms
         * apart.
         */
        int m_leftSeconds = DEFAULT_GET_VERIFYCODE_COUNTER;

        @Override
        public void run() {
            // Returning here neither reschedules nor decrements, so a counter that fires while the
            // fragment is invisible stops for good. init creates a new counter the next time the
            // fragment is shown.
            if (!isVisible()) {
                LogUtil.d(TAG, "skip timer GetVerifycodeCounter when fragment invisible.");
                return;
            }

            if (m_leftSeconds > 0) {
                String format = RegisterVcodeFragment.this.getString(R.string.button_get_verifycode_again);
                String text = String.format(format, m_leftSeconds);
                mTxtTimer.setText(text);
                mActivity.addSimpleTimer(this, 1000);
            } else {
                mLayTimer.setVisibility(View.GONE);
                mBtnSendVcode.setVisibility(View.VISIBLE);
                mBtnSendVcode.setEnabled(true);
                // Clearing the field here signals onDestroy that there is nothing left to remove
                // from the activity's timers.
                mCounter = null;
            }
            m_leftSeconds--;
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-running init on every show resets the views, rereads the phone number and requests
        // another code.
        if (!hidden) {
        	init();
        }
    }
}
