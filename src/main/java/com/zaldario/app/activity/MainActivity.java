/*
 * Entry screen. It shows a welcome fragment when there is no live session or registration is
 * unfinished; otherwise it shows tab pages keyed by MainPage value. Pages are created on their
 * first visit in createFragment and then shown or hidden. Profile and relation requests go out at
 * start-up and on every visit to Mine. Their replies are handled here, and all other replies go to
 * the page that sent them. Intents carrying "exit" restart the activity, and "position" chooses
 * which page to open.
 */
package com.zaldario.app.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.fragment.main.FindFragment;
import com.zaldario.app.fragment.main.MainBlogsFragment;
import com.zaldario.app.fragment.main.MainChatsFragment;
import com.zaldario.app.fragment.main.MainDiscoveryFragment;
import com.zaldario.app.fragment.main.MainHomeFragment;
import com.zaldario.app.fragment.main.MainMineFragment;
import com.zaldario.app.fragment.register.RegisterWelcomeFragment;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.app.util.ZaldarioConstants;
import com.zaldario.protocol.CsProtocol;

/**
 * 启动页面：没有登录时显示欢迎页（注册/登录），登录后显示主页面的各个标签页
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener
{
    private RadioGroup mRadioGroup;

    /** 正在显示欢迎页 */
    private boolean mWelcome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setFragmentTag("main");
        initView();
        UserProfile profile = LocalData.getUserProfile();
        // "set_from" marks a finished registration, so the saved step is cleared before the check
        // below.
        if (getIntent().getBooleanExtra("set_from", false))
        {
            // 注册已完成，不再回到注册流程
            profile.setRegStep(0);
            LocalData.setUserProfile(profile);
        }
        // The early return skips the service broadcast, the profile requests and page creation, so
        // no tab page exists in welcome mode.
        if (!CommonUtil.isSessionAlive() || profile.getRegStep() != 0)
        {
            showWelcome();
            return;
        }
        // 登录后像开机一样检查后台服务，并缓存我的资料
        sendBroadcast(new Intent(ZaldarioConstants.ACTION_CHECK_PUSH_SERVICE));
        getMyProfile();
        // With no "position" extra, the page is mCurrentPosition, which is 0 (Home) on a fresh
        // start, or Discovery (1) after registration.
        handleIntent(getIntent());
    }

    private void initView()
    {
        mViewBack = findViewById(R.id.lay_back);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mViewRight = findViewById(R.id.lay_right);
        mTxtRight = (TextView) findViewById(R.id.txt_right);
        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group_main_tab);
        // All of these views are handled in onClick, including the four tab buttons.
        int[] ids = {R.id.lay_back, R.id.txt_title, R.id.lay_right, R.id.menu_blogs, R.id.menu_discovery,
                R.id.menu_chats, R.id.menu_mine};
        for (int id : ids)
        {
            findViewById(id).setOnClickListener(this);
        }
    }

    private void showWelcome()
    {
        mWelcome = true;
        findViewById(R.id.main_head).setVisibility(View.GONE);
        mRadioGroup.setVisibility(View.GONE);
        // The welcome fragment is not put in mReferenceMap, so hideFragments never hides it.
        fragmentManager.beginTransaction().add(R.id.main_content, new RegisterWelcomeFragment()).commit();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest extras.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        if (intent.getBooleanExtra("exit", false))
        {
            // 退出登录或被踢下线：重新进入，回到欢迎页
            UserRelationManager.getInstance().onExit();
            // A new instance runs onCreate again and decides afresh between the welcome screen and
            // the main pages.
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
        else if (!mWelcome)
        {
            // For example, an intent with set_from and no position opens Discovery. An intent with
            // neither extra re-shows the current page.
            int page = intent.getBooleanExtra("set_from", false) ? MainPage.PAGE_MAIN_DISCOVERY.getValue()
                    : mCurrentPosition;
            createFragment(intent.getIntExtra("position", page), null);
        }
    }

    private void getMyProfile()
    {
        CsProtocol.CsMessage.Builder req = newCsMessageBuilder(CsProtocol.Command.GET_PROFILE_REQ);
        req.getGetProfileReqBuilder().setUserId(0);
        // Sent through BaseActivity with arg1 0, so the replies would reach the Home page if
        // handleCsMessage did not catch them first.
        sendMessage(req);
        // 我的关注和粉丝：选择好友、关注按钮等从 UserRelationManager 读取
        req = newCsMessageBuilder(CsProtocol.Command.GET_RELATION_LIST_REQ);
        req.getGetRelationListReqBuilder().setUserId(0).setNeedFollows(true).setNeedFans(true);
        sendMessage(req);
    }

    @Override
    public void handleCsMessage(int arg1, int arg2, CsProtocol.CsMessage resp)
    {
        // Only successful profile replies are consumed here; a failed one falls through to the
        // page at arg1.
        if (resp.getCmd() == CsProtocol.Command.GET_PROFILE_RESP
                && resp.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED)
        {
            DBAccesser db = DBAccesser.getInstance(this);
            String userId = String.valueOf(resp.getGetProfileResp().getUserId());
            // The second argument tells the cache whether this user had no stored record yet.
            db.cacheUserInfo(resp.getGetProfileResp(), null == db.getUserInfo(userId));
            // 登录只保存了会话：昵称和头像（各页面据此判断是否已设置头像）取自资料
            UserProfile user = LocalData.getUserProfile();
            user.setUserName(resp.getGetProfileResp().getNickname());
            user.setUserLogo(resp.getGetProfileResp().getHeadPicUrl());
            LocalData.setUserProfile(user);
            // Mine is refreshed only if it has already been created.
            BaseFragment mine = mReferenceMap.get(MainPage.PAGE_MAIN_MINE.getValue());
            if (mine != null)
            {
                mine.onRefresh(null);
            }
            return;
        }
        // A relation reply without a body is routed to the page like any other reply.
        if (resp.getCmd() == CsProtocol.Command.GET_RELATION_LIST_RESP && resp.hasGetRelationListResp())
        {
            UserRelationManager.getInstance().register(resp.getGetRelationListResp().getRelationList());
            return;
        }
        // Every other reply goes to the fragment at arg1, the position that sent it.
        super.handleCsMessage(arg1, arg2, resp);
    }

    @Override
    public void createFragment(int position, Bundle bundle)
    {
        // While the welcome screen is up, any page request opens registration and closes this
        // screen instead.
        if (mWelcome)
        {
            // 欢迎页的“注册”：进入注册流程（从上次退出的步骤继续）
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }
        // An unknown position falls back to Home, for example 7 gives PAGE_MAIN_HOME.
        MainPage page = MainPage.valueOf(position);
        BaseFragment fragment = mReferenceMap.get(page.getValue());
        hideFragments();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment == null)
        {
            fragment = newPage(page);
            transaction.add(R.id.main_content, fragment);
            mReferenceMap.put(page.getValue(), fragment);
        }
        else
        {
            transaction.show(fragment);
        }
        mCurrentPosition = page.getValue();
        transaction.commit();
        // Blogs and Plays use Mine's tab id, so the Mine tab stays checked while they show.
        mRadioGroup.check(page.mTabId);
        // 右上角按钮交给当前页面的 onRightClick：首页搜索/加好友，发现页创建团子，聊天页发起私聊，全部博客页找朋友
        mViewRight.setVisibility(page == MainPage.PAGE_MAIN_MINE || page == MainPage.PAGE_MAIN_PLAYS ? View.GONE
                : View.VISIBLE);
        mTxtRight.setText(page == MainPage.PAGE_MAIN_CHATS ? R.string.private_chat
                : page == MainPage.PAGE_MAIN_DISCOVERY ? R.string.btn_post_topic : R.string.search_hint);
        // Back is shown only on pages above Mine (Blogs and Plays); back there returns to Mine.
        mViewBack.setVisibility(page.getValue() > MainPage.PAGE_MAIN_MINE.getValue() ? View.VISIBLE : View.GONE);
        if (page == MainPage.PAGE_MAIN_MINE)
        {
            // Each visit to Mine asks for fresh profile and relation data, and the profile reply
            // then refreshes Mine.
            getMyProfile();
        }
    }

    private BaseFragment newPage(MainPage page)
    {
        switch (page)
        {
            case PAGE_MAIN_DISCOVERY:
                return new FindFragment();
            case PAGE_MAIN_CHATS:
                return new MainChatsFragment();
            case PAGE_MAIN_MINE:
                return new MainMineFragment();
            case PAGE_MAIN_BLOGS:
                return new MainBlogsFragment();
            case PAGE_MAIN_PLAYS:
                return new MainDiscoveryFragment();
            default:
                return new MainHomeFragment();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.lay_back:
                onBackPressed();
                break;
            case R.id.txt_title:
                // Title and right-button taps are forwarded to the page at mCurrentPosition.
                mReferenceMap.get(mCurrentPosition).onClickTitleBar();
                break;
            case R.id.lay_right:
                mReferenceMap.get(mCurrentPosition).onRightClick(v);
                break;
            case R.id.menu_blogs:
                createFragment(MainPage.PAGE_MAIN_HOME.getValue(), null);
                break;
            case R.id.menu_discovery:
                createFragment(MainPage.PAGE_MAIN_DISCOVERY.getValue(), null);
                break;
            case R.id.menu_chats:
                createFragment(MainPage.PAGE_MAIN_CHATS.getValue(), null);
                break;
            case R.id.menu_mine:
                createFragment(MainPage.PAGE_MAIN_MINE.getValue(), null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // 从“我的”进入的页面返回“我的”
        if (!mWelcome && mCurrentPosition > MainPage.PAGE_MAIN_MINE.getValue())
        {
            createFragment(MainPage.PAGE_MAIN_MINE.getValue(), null);
        }
        else
        {
            // On the four tab pages, and on the welcome screen, back keeps the default behavior of
            // closing the activity.
            super.onBackPressed();
        }
    }

    /**
     * 主页面：四个标签页，以及从“我的”进入的全部博客和活动页
     */
    public static enum MainPage
    {
        /**
         * The first number is the page's key in mReferenceMap and in mCurrentPosition; the second
         * is the radio button checked when the page shows.
         */
        PAGE_MAIN_HOME(0, R.id.menu_blogs), PAGE_MAIN_DISCOVERY(1, R.id.menu_discovery), PAGE_MAIN_CHATS(2,
                R.id.menu_chats), PAGE_MAIN_MINE(3, R.id.menu_mine), PAGE_MAIN_BLOGS(4, R.id.menu_mine), PAGE_MAIN_PLAYS(
                5, R.id.menu_mine);

        private int mValue;
        private int mTabId;

        MainPage(int value, int tabId)
        {
            mValue = value;
            mTabId = tabId;
        }

        public int getValue()
        {
            return mValue;
        }

        /**
         * An int overload beside the enum's built-in valueOf(String). It searches values() in
         * order and returns Home when nothing matches.
         */
        public static MainPage valueOf(int value)
        {
            for (MainPage page : values())
            {
                if (page.mValue == value)
                {
                    return page;
                }
            }
            return PAGE_MAIN_HOME;
        }
    }
}
