/*
 * Drives the SMS-code login step: on creation, or whenever the fragment is shown again, it clears
 * the code field, asks the server for a code for the phone number stored under "regPhone" in the
 * activity bundle, and starts a countdown. Typing text that passes
 * FieldValidator.isValidVerifycode hides the keyboard and sends a LOGIN_REQ carrying the code,
 * location and device details. Replies come back through handleCsMessage; on success it stores the
 * user id and session key and opens the main screen, and on failure it shows an error on the code
 * field. The shared mCounter field holds the running countdown so that onDestroy can cancel it,
 * and when the countdown ends the resend button takes the timer's place.
 */
package com.zaldario.app.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.zaldario.app.activity.LoginActivity;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.fragment.register.RegisterVcodeFragment;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.FieldValidator;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.MachineUtil;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.protocol.CsProtocol.AccountType;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.GetVerifycodeReq;
import com.zaldario.protocol.CsProtocol.LoginReq;

/**
 * 登陆时短信验证码
 */
public class LoginVcodeFragment extends BaseFragment implements OnClickListener {

    private static final String TAG = RegisterVcodeFragment.class.getCanonicalName();
    /**
     * Number of seconds each new countdown starts from.
     */
    private static final int DEFAULT_GET_VERIFYCODE_COUNTER = 60;
    private EditText mEdtVcode;
    private TextView mTxtShowVcode;
    private TextView mTxtTimer;
    private TextView mTxtShowPhone;
    private LinearLayout mLayGetVcode;
    private Button mBtnSendAgain;
    /**
     * Read from the activity bundle in setVcodeHint and used as the account in both the code
     * request and the login request.
     */
    private String mPhoneNum;

    /**
     * The countdown currently running, or null once it has finished or the fragment has been
     * destroyed.
     */
    private GetVerifycodeCounter mCounter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View newView = inflater.inflate(R.layout.login_input_vcode, container, false);
        initView(newView);
        return newView;
    }


    private void initView(View view) {
        mEdtVcode = (EditText) view.findViewById(R.id.edt_login_vcode);
        mTxtShowVcode = (TextView) view.findViewById(R.id.show_login_vcode);
        mLayGetVcode = (LinearLayout) view.findViewById(R.id.get_vcode_lay);
        mTxtShowPhone = (TextView) view.findViewById(R.id.login_vcode_hint);
        mTxtTimer = (TextView) view.findViewById(R.id.login_timer);
        mBtnSendAgain = (Button) view.findViewById(R.id.btn_login_vcode_again);
        mEdtVcode.requestFocus();
        // The watcher runs on every edit, so login is submitted as soon as the field holds valid
        // text, with no button press needed.
        mEdtVcode.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (FieldValidator.isValidVerifycode(s.toString())) {
                    showOrHideKeyBoard(false);
                    submitVerifyCode();
                }
            }
        });

        mBtnSendAgain.setOnClickListener(this);
        init();
    }

    private void init() {
        // Clears any code left over from an earlier visit before a new code is requested.
        mEdtVcode.setText("");
        mEdtVcode.requestFocus();
        // In debug builds this label stays visible so it can show the code returned by the server;
        // otherwise it is hidden and emptied.
        if (PackageUtil.DEBUG) {
            mTxtShowVcode.setVisibility(View.VISIBLE);
        } else {
            mTxtShowVcode.setVisibility(View.GONE);
            mTxtShowVcode.setText("");
        }
        mLayGetVcode.setVisibility(View.VISIBLE);
        mCounter = new GetVerifycodeCounter();
        // The counter's run re-adds itself with 1000 on each tick, so this call starts that chain.
        mActivity.addSimpleTimer(mCounter, 0);
        mTxtTimer.setEnabled(false);
        setVcodeHint();
    }

    private void setVcodeHint() {
        // Falls back to an empty string when the bundle has no "regPhone" entry.
        mPhoneNum = mActivity.getmBundle().getString("regPhone", "");
        mTxtShowPhone.setText("已将验证码发送到" + mPhoneNum);
        getVerifyCode();
    }

    private void showOrHideKeyBoard(boolean isShow) {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isShow) {
            imm.showSoftInput(mEdtVcode, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(mEdtVcode.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the keyboard up because initView has already given focus to the code field.
        showOrHideKeyBoard(true);
    }

    @Override
    public void onDestroy() {
        if (mCounter != null) {
            mActivity.removeSimpleTimer(mCounter);
            mCounter = null;
        }
        super.onDestroy();
    }

    private void getVerifyCode() {
        LogUtil.e(TAG, "---getVerifyCode()---mPhoneNum = " + mPhoneNum);
        CsMessage.Builder reqBuilder = CsMessage.newBuilder();
        reqBuilder.setCmd(Command.GET_VERIFYCODE_REQ);
        GetVerifycodeReq.Builder getVerifycode = reqBuilder
                .getGetVerifycodeReqBuilder();
        // The account is "+86-" followed by mPhoneNum, the same format submitVerifyCode uses, so
        // both requests name the same account.
        getVerifycode.setAccount(("+86-" + mPhoneNum)).setType(
                AccountType.ACCOUNT_MOBILE)
                .setMachineKey(MachineUtil.getMachineKey());

        sendMessage(reqBuilder);
        // Replaces mCounter with a fresh counter, so every request restarts the countdown at 60.
        mCounter = new GetVerifycodeCounter();
        mActivity.addSimpleTimer(mCounter, 0);
    }


    private void submitVerifyCode() {
        // Trimmed so that stray spaces around the code are not sent.
        String vcode = mEdtVcode.getText().toString().trim();
        CsMessage.Builder reqBuilder = CsMessage.newBuilder();
        reqBuilder.setCmd(Command.LOGIN_REQ);
        LoginReq.Builder loginBuilder = reqBuilder.getLoginReqBuilder();
        loginBuilder.setAccount("+86-" + mPhoneNum).setVerifycode(vcode)
                .setType(AccountType.ACCOUNT_MOBILE);
        BDLocation location = BaiduLocationUtil.getLastKnownLocation();
        if (location != null) {
            // Coordinates are scaled by 10000 and truncated to int, so a latitude of 39.90423 is
            // sent as 399042.
            loginBuilder
                    .setLatitude((int) (location.getLatitude() * 10000))
                    .setLongitude((int) (location.getLongitude() * 10000))
                    .setCityName(location.getCity())
                    .setAddress(location.getAddrStr());
        } else {
            // Without a known location, zeros and empty strings are sent so that every field is
            // still set.
            loginBuilder
                    .setLatitude(0)
                    .setLongitude(0)
                    .setCityName("")
                    .setAddress("");
        }
        loginBuilder.setMachineKey(MachineUtil.getMachineKey()).setOsName(MachineUtil.getOSName())
                .setMachineName(MachineUtil.getMobileModel())
                .setWidth(MachineUtil.getScreenWidth())
                .setHeight(MachineUtil.getScreenHeight());
        sendMessage(reqBuilder);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // Back returns to the phone-input step only after the countdown has ended and the resend
        // button is showing; before that, only the base class handling runs.
        if (mBtnSendAgain.getVisibility() == View.VISIBLE) {
            mActivity.createFragment(LoginActivity.LoginStep.LOGIN_INPUT_PHONE.getValue(), null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_login_vcode_again:
                // Resend requests a new code with a new counter and swaps the button back for the
                // timer layout.
                getVerifyCode();
                mLayGetVcode.setVisibility(View.VISIBLE);
                mBtnSendAgain.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleCsMessage(int originCmd, int optCode, CsMessage resp) {
        super.handleCsMessage(originCmd, optCode, resp);
        // Replies that arrive while the fragment is hidden are logged and then dropped.
        if (!this.isVisible()) {
            LogUtil.d(TAG, "received " + resp.getCmd() + " msg when fragment invisible.");
            return;
        }
        switch (resp.getCmd()) {
            case GET_VERIFYCODE_RESP:
                // On success, the code returned by the server is displayed, but only in debug
                // builds.
                if (ErrorCode.SUCCEED == resp.getCommonResp().getResult()) {
                    String vcode = resp.getGetVerifycodeResp().getVerifyCode();
                    if (PackageUtil.DEBUG) {
                        mTxtShowVcode.setText("接收到的验证码：" + vcode);
                    }
                } else if (ErrorCode.ERR_RECORD_EXIST == resp.getCommonResp().getResult()) {
                    Toast.makeText(mActivity, "帐号已经注册过", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getErrorString(resp.getCommonResp().getResult()), Toast.LENGTH_SHORT).show();
                }
                break;
            case LOGIN_RESP:
                // The session is saved before the main screen opens, and finishing the activity
                // keeps back from returning to this login step.
                if (ErrorCode.SUCCEED == resp.getCommonResp().getResult()) {
                    UserProfile userProfile = new UserProfile();
                    userProfile.setUserId(resp.getUserId());
                    userProfile.setSkey(resp.getSessionKey());
                    LocalData.setUserProfile(userProfile);
                    IntentUtil.gotoMainActivity(mActivity, false);
                    mActivity.finish();
                } else {
                    // A failed login empties the field for another attempt and attaches the
                    // server's error text to that field.
                    mEdtVcode.setText("");
                    LogUtil.d(TAG, "Get " + resp.getCmd() + " result " + resp.getCommonResp().getResult());
                    mEdtVcode.setError(mActivity.getErrorString(resp.getCommonResp().getResult()));
                }
                break;
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again runs init, which resets the field and requests a new code.
        if (!hidden) {
            init();
        }
    }

    /**
     * 获取验证码倒计时
     */
    private class GetVerifycodeCounter implements Runnable {
        /**
         * Starts at 60 and is lowered by one at the end of every run.
         */
        int m_leftSeconds = DEFAULT_GET_VERIFYCODE_COUNTER;

        @Override
        public void run() {
            // While the fragment is hidden, run returns without rescheduling itself, so the
            // countdown chain stops there.
            if (!isVisible()) {
                LogUtil.d(TAG, "skip timer GetVerifycodeCounter when fragment invisible.");
                return;
            }
            // Traced from the start: the first run shows 60 and reschedules itself, each later run
            // shows one less, and the run that finds 0 left swaps the timer for the resend button
            // instead.
            if (m_leftSeconds > 0) {
                String format = getString(R.string.button_get_verifycode_again);
                String text = String.format(format, m_leftSeconds);
                mTxtTimer.setText(text);
                mActivity.addSimpleTimer(this, 1000);
            } else {
                mLayGetVcode.setVisibility(View.GONE);
                mBtnSendAgain.setVisibility(View.VISIBLE);
                mBtnSendAgain.setEnabled(true);
                // Clearing the field leaves onDestroy with no timer to remove.
                mCounter = null;
            }

            m_leftSeconds--;
        }
    }

}
