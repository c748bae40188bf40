/*
 * Two-step login: the phone fragment sits at position 0 and the code fragment at position 1. Each
 * fragment is created on its first visit, kept in mReferenceMap, and afterwards only shown or
 * hidden. mCurrentPosition tracks the visible step; back on step 0 closes the activity, and on
 * step 1 back is handed to that fragment.
 */
package com.zaldario.app.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.fragment.login.LoginPhoneFragment;
import com.zaldario.app.fragment.login.LoginVcodeFragment;

/**
 * 登录：输入手机号，再输入短信验证码
 */
public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        setFragmentTag("login");
        mViewBack = findViewById(R.id.lay_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtTitle.setText(R.string.title_activity_login);
        mViewBack.setOnClickListener(this);
        // After a restore, super.onCreate has already put the saved fragments back in
        // mReferenceMap, so this call shows the existing phone fragment instead of adding a second
        // one.
        createFragment(LoginStep.LOGIN_INPUT_PHONE.getValue(), null);
    }

    @Override
    public void createFragment(int position, Bundle bundle)
    {
        BaseFragment fragment = mReferenceMap.get(position);
        // Every known step is hidden first, so only the requested fragment stays visible.
        hideFragments();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment == null)
        {
            // Any position other than 0 gets the verification code fragment.
            fragment = position == LoginStep.LOGIN_INPUT_PHONE.getValue() ? new LoginPhoneFragment()
                    : new LoginVcodeFragment();
            transaction.add(R.id.login_content, fragment);
            mReferenceMap.put(position, fragment);
        }
        else
        {
            transaction.show(fragment);
        }
        // Fragments tag their requests with this position, so replies come back to the step that
        // is showing.
        mCurrentPosition = position;
        transaction.commit();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.lay_back)
        {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed()
    {
        // 第一步直接退出，验证码页面交给页面自己处理返回
        if (mCurrentPosition == LoginStep.LOGIN_INPUT_PHONE.getValue())
        {
            finish();
        }
        else
        {
            // The fragment exists, because createFragment stored it before setting
            // mCurrentPosition.
            mReferenceMap.get(mCurrentPosition).onBackClick();
        }
    }

    public static enum LoginStep
    {
        LOGIN_INPUT_PHONE(0), LOGIN_INPUT_VCODE(1);

        private int mStep;

        LoginStep(int step)
        {
            mStep = step;
        }

        public int getValue()
        {
            return mStep;
        }
    }
}
