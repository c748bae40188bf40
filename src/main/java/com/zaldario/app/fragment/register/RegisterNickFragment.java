/*
 * Registration step that asks for a nickname and confirms it with the server before moving on.
 * Each edit is passed through FieldValidator, and the text then decides whether the hint or the
 * submit button is visible. Submitting sends a SET_PROFILE_REQ carrying the trimmed nickname.
 * handleCsMessage either saves the accepted name in LocalData's UserProfile and moves to the
 * sex-selection step, or clears the field and shows the error. init() returns the views to their
 * empty state when the view is built and each time the fragment is shown again.
 */
package com.zaldario.app.fragment.register;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.RegisterActivity;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.FieldValidator;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

/**
 * the class of input my nick fragment.
 *
 */
public class RegisterNickFragment extends BaseFragment implements View.OnClickListener {


    private EditText mEdtNick;
    private Button mBtnSubmitNick;
    private TextView mTxtNickHint;

    /**
     * Set only when the server accepts the nickname, from the trimmed text in the field at that
     * moment.
     */
    private String mStrNick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View newView = inflater.inflate(R.layout.reg_input_nick, container, false);
        initView(newView);
        return newView;
    }

    private void initView(View view){
        mEdtNick = (EditText)view.findViewById(R.id.edt_nick);
        mTxtNickHint = (TextView)view.findViewById(R.id.txt_nick_hint);
        mBtnSubmitNick = (Button)view.findViewById(R.id.submit_nick_commit);

        mEdtNick.requestFocus();
        mEdtNick.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calling setText here fires this watcher again; on that second pass the text
                // already equals the filtered string, so the recursion stops.
                String editable = mEdtNick.getText().toString();
                String str = FieldValidator.replaceUnInvisibleChar(editable);
                if (!editable.equals(str)) {
                    mEdtNick.setText(str);
                    // setText moves the cursor, so it is put back at the end of the filtered text.
                    mEdtNick.setSelection(str.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtil.e("jdoe", "----s = " + s.toString());
                // The hint and submit button always swap: typing "a" hides the hint and shows the
                // button, and deleting back to "" reverses that.
                if (!TextUtils.isEmpty(s)) {
                    mTxtNickHint.setVisibility(View.GONE);
                    mBtnSubmitNick.setVisibility(View.VISIBLE);
                } else {
                    mTxtNickHint.setVisibility(View.VISIBLE);
                    mBtnSubmitNick.setVisibility(View.GONE);
                }
            }
        });

        mBtnSubmitNick.setOnClickListener(this);

        // Runs last, after the listener is attached, so the setText("") in init goes through the
        // watcher as well.
        this.init();
    }


    private void init() {
        mEdtNick.setVisibility(View.VISIBLE);
        mEdtNick.setText("");
        mTxtNickHint.setVisibility(View.VISIBLE);
        mBtnSubmitNick.setVisibility(View.GONE);
    }

    private void showOrHideKeyBoard(boolean open)
    {
        InputMethodManager im = ((InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
        if(open){
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which
            // showViewAfterVerified does after a successful check.
            im.showSoftInput(mEdtNick, InputMethodManager.SHOW_FORCED);
        } else {
            im.hideSoftInputFromWindow(mEdtNick.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showOrHideKeyBoard(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The input is hidden and the keyboard closed before switching fragments, so the keyboard does
     * not stay over the next step.
     */
    private void showViewAfterVerified(){
        mBtnSubmitNick.setVisibility(View.GONE);
        mEdtNick.setVisibility(View.GONE);
        showOrHideKeyBoard(false);

        gotoNextFragment();
    }

    private void checkNickUnique(){
        CsProtocol.CsMessage.Builder reqBuilder = mActivity.newCsMessageBuilder(CsProtocol.Command.SET_PROFILE_REQ);
        CsProtocol.SetProfileReq.Builder setProfileBuilder = reqBuilder.getSetProfileReqBuilder();

        // The nickname is trimmed before sending, so " bob " goes out as "bob".
        setProfileBuilder.setNickname(mEdtNick.getText().toString().trim());

        sendMessage(reqBuilder);

    }

    @Override
    public void handleCsMessage(int what, int arg, CsProtocol.CsMessage resp) {
        super.handleCsMessage(what, arg, resp);
        // Only SET_PROFILE_RESP is handled here; every other command is left to the base class
        // call above.
        switch (resp.getCmd()) {
            case SET_PROFILE_RESP:
                if (CsProtocol.ErrorCode.SUCCEED == resp.getCommonResp().getResult()) {
                    mStrNick = mEdtNick.getText().toString().trim();
                    UserProfile userProfile = LocalData.getUserProfile();
                    userProfile.setUserName(mStrNick);
                    LocalData.setUserProfile(userProfile);
                    showViewAfterVerified();
                }else {
                    // Clearing the field runs the watcher, which shows the hint again and hides
                    // the submit button.
                    mEdtNick.setText("");
                    // A nickname that is already taken gets a toast; any other error code is shown
                    // inline on the field with setError.
                    if (CsProtocol.ErrorCode.ERR_USED_NICKNAME == resp.getCommonResp().getResult())
                    {
                        Toast.makeText(mActivity,mActivity.getErrorString(resp.getCommonResp().getResult()),Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        LogUtil.d("Get " + resp.getCmd() + " result " + resp.getCommonResp().getResult());
                        mEdtNick.setError(mActivity.getErrorString(resp.getCommonResp().getResult()));
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.submit_nick_commit:
                checkNickUnique();
                break;
            // This id skips the server check and moves on with whatever text is in the field.
            case R.id.nick_commit:
                gotoNextFragment();
                break;
            default:
                break;
        }
    }

    private void gotoNextFragment(){
        String nick = mEdtNick.getText().toString().trim();
        // The trimmed nickname is stored under "regNick" in the activity's shared bundle before
        // the next step is created.
        mActivity.getmBundle().putString("regNick", nick);
        mActivity.createFragment(RegisterActivity.RegisterStep.STEP_SELECT_SEX.getValue(), null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again it starts from an empty field, with the
        // hint shown and the button hidden.
        if (!hidden){
            init();
        }
    }
}
