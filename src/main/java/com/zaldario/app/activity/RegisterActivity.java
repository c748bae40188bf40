/*
 * Runs a six-step sign-up wizard inside one activity, with one fragment per step shown in the
 * shared content container. onCreate reads the saved step from the local user profile and calls
 * createFragment. On the first visit to a step, createFragment builds its fragment and caches it
 * in mReferenceMap by step number. Later visits only show it again, and each visit recolors the
 * header. mCurrentPosition records the visible step, and processBack reads it to decide whether to
 * leave, delegate, save progress or step back. RegisterStep maps the step numbers 0 to 5 to names.
 */
package com.zaldario.app.activity;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.fragment.register.RegisterInterestFragment;
import com.zaldario.app.fragment.register.RegisterJobFragment;
import com.zaldario.app.fragment.register.RegisterNickFragment;
import com.zaldario.app.fragment.register.RegisterPhoneFragment;
import com.zaldario.app.fragment.register.RegisterSexFragment;
import com.zaldario.app.fragment.register.RegisterVcodeFragment;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;

/**
 * Implements OnClickListener so that the header back view and the system back key both end in
 * processBack.
 */
public class RegisterActivity extends BaseFragmentActivity implements View.OnClickListener
{

    /**
     * Header bar whose background color createFragment sets for each step.
     */
    private View mViewRegHead;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        initView();
        setFragmentTag("register");

        // 创建注册上次退出之前进行到的界面
        int pos = LocalData.getUserProfile().getRegStep();
        // A stored step outside 0 to 5 makes RegisterStep.valueOf throw UnknownError here, so
        // startup fails unless the profile holds a valid step number.
        createFragment(pos, null);
    }

    private void initView()
    {
        mViewRegHead = findViewById(R.id.reg_head_lay);
        mViewBack = findViewById(R.id.lay_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtTitle.setVisibility(View.GONE);
        // Clicks on the back view reach onClick, which calls processBack.
        mViewBack.setOnClickListener(this);
    }

    @Override
    public void createFragment(int position, Bundle bundle)
    {
        // Null on the first visit to this step; later visits reuse the same instance, because
        // other steps are hidden rather than removed.
        BaseFragment fragment = mReferenceMap.get(position);
        // Hides the other steps so only the target is visible; this runs before the position is
        // checked, so an unknown position throws only after this call.
        hideFragments();
        // Throws UnknownError for a position with no matching step, before any transaction is
        // begun.
        RegisterStep step = RegisterStep.valueOf(position);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (step)
        {
            case STEP_INPUT_PHONE:
                // 第一步页面：注册手机号码
                if (fragment == null)
                {
                    fragment = new RegisterPhoneFragment();
                    transaction.add(R.id.content, fragment);
                    // The key equals position, so the lookup at the top of this method finds this
                    // fragment on the next visit.
                    mReferenceMap.put(RegisterStep.STEP_INPUT_PHONE.getValue(), fragment);
                }
                else
                {
                    transaction.show(fragment);
                }
                // Each step gives the header its own background color; all six branches also force
                // the header visible.
                mViewRegHead.setBackgroundColor(Color.parseColor("#A2E7F3"));
                mViewRegHead.setVisibility(View.VISIBLE);
                break;
            case STEP_INPUT_VCODE:
                // 第二步页面：注册验证码
                if (fragment == null)
                {
                    fragment = new RegisterVcodeFragment();
                    transaction.add(R.id.content, fragment);
                    mReferenceMap.put(RegisterStep.STEP_INPUT_VCODE.getValue(), fragment);
                }
                else
                {
                    transaction.show(fragment);
                }
                mViewRegHead.setBackgroundColor(Color.parseColor("#F1CFFA"));
                mViewRegHead.setVisibility(View.VISIBLE);
                break;
            case STEP_INPUT_NICK:
                // 第三步页面：注册输入昵称
                if (fragment == null)
                {
                    fragment = new RegisterNickFragment();
                    transaction.add(R.id.content, fragment);
                    mReferenceMap.put(RegisterStep.STEP_INPUT_NICK.getValue(), fragment);
                }
                else
                {
                    transaction.show(fragment);
                }
                mViewRegHead.setBackgroundColor(Color.parseColor("#A7F9BE"));
                mViewRegHead.setVisibility(View.VISIBLE);
                break;
            case STEP_SELECT_SEX:
                // 第四步页面：注册选择性别
                if (fragment == null)
                {
                    fragment = new RegisterSexFragment();
                    transaction.add(R.id.content, fragment);
                    mReferenceMap.put(RegisterStep.STEP_SELECT_SEX.getValue(), fragment);
                }
                else
                {
                    transaction.show(fragment);
                }
                mViewRegHead.setBackgroundColor(Color.parseColor("#E2D9F7"));
                mViewRegHead.setVisibility(View.VISIBLE);
                break;
            case STEP_SELECT_JOB:
                // 第五步页面：选择职业
                if (fragment == null)
                {
                    fragment = new RegisterJobFragment();
                    transaction.add(R.id.content, fragment);
                    mReferenceMap.put(RegisterStep.STEP_SELECT_JOB.getValue(), fragment);
                }
                else
                {
                    transaction.show(fragment);
                }
                mViewRegHead.setBackgroundColor(Color.parseColor("#97EbE5"));
                mViewRegHead.setVisibility(View.VISIBLE);
                break;
            case STEP_SET_INTEREST:
                // 第六步页面：设置喜欢的频道
                if (fragment == null)
                {
                    fragment = new RegisterInterestFragment();
                    transaction.add(R.id.content, fragment);
                    mReferenceMap.put(RegisterStep.STEP_SET_INTEREST.getValue(), fragment);
                }
                else
                {
                    transaction.show(fragment);
                }
                mViewRegHead.setBackgroundColor(Color.parseColor("#9BCEF5"));
                mViewRegHead.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Set before commit, which is applied asynchronously, so processBack sees the new step
        // straight away.
        mCurrentPosition = position;
        transaction.commit();
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        switch (id)
        {
            case R.id.lay_back:
                processBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        processBack();
    }

    private void processBack()
    {
        // Always set by createFragment, so it holds a valid step once onCreate has run.
        RegisterStep step = RegisterStep.valueOf(mCurrentPosition);
        switch (step)
        {
            case STEP_INPUT_PHONE:
                // 第一步时直接退出当前Activity
                finish();
                break;
            case STEP_INPUT_VCODE:
                // 交给验证码页面处理返回
                mReferenceMap.get(mCurrentPosition).onBackClick();
                break;
            case STEP_INPUT_NICK:
                // 退出注册流程、记录当前已注册到昵称页面
                UserProfile userProfile = LocalData.getUserProfile();
                // Stores 2, so the next onCreate reopens the nickname page instead of the phone
                // page.
                userProfile.setRegStep(mCurrentPosition);
                LocalData.setUserProfile(userProfile);
                finish();
                break;
            case STEP_SELECT_SEX:
                // 送回注册输入昵称页面
                createFragment(mCurrentPosition - 1, null);
                break;
            case STEP_SELECT_JOB:
                // 送回设置性别页面
                createFragment(mCurrentPosition - 1, null);
                break;
            case STEP_SET_INTEREST:
                // 送回选择职业页面
                createFragment(mCurrentPosition - 1, null);
                break;
            default:
                break;
        }
    }

    /**
     * 注册流程中的每一步：<br>
     * 1、输入手机号码；<br>
     * 2、输入验证码；<br>
     * 3、输入昵称；<br>
     * 4、选择性别；<br>
     * 5、选择职业；<br>
     * 6、设置喜欢的频道；<br>
     * 
     */
    public static enum RegisterStep
    {
        /**
         * These numbers are the positions used as mReferenceMap keys and stored as the profile's
         * reg step; they run one apart, so processBack can step back with position minus one, e.g.
         * job 4 to sex 3.
         */
        STEP_INPUT_PHONE(0), STEP_INPUT_VCODE(1), STEP_INPUT_NICK(2), STEP_SELECT_SEX(3), STEP_SELECT_JOB(4), STEP_SET_INTEREST(
                5);

        RegisterStep(int stepNumber)
        {
            this.mStep = stepNumber;
        }

        public int getValue()
        {
            return mStep;
        }

        /**
         * 获取注册总步数
         * 
         * @return 总步数
         */
        public static int getStepCount()
        {
            // Counts the constants, six as declared.
            return values().length;
        }

        /**
         * Overloads the built-in valueOf(String) by taking the step number instead, found by a
         * linear scan over all constants.
         */
        public static RegisterStep valueOf(int stepNumber)
        {
            for (RegisterStep step : values())
            {
                if (stepNumber == step.getValue())
                {
                    return step;
                }
            }
            // Thrown for any number outside 0 to 5; nothing in this class catches it.
            throw new UnknownError("Unsupported step number " + stepNumber);
        }

        private int mStep;
    }
}
