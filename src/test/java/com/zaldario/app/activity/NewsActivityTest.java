/*
 * Checks that follow, like and reply actions by one user reach the other user as a banner count on
 * the blogs page and as rows of the news screen, and that each row opens its target. It also
 * checks that a user with no notifications sees an empty news screen. openNews waits until the
 * title image is gone, which the tests take as the sign that loading ended. opened drains
 * Robolectric's record of started activities before a tap, so it returns only the intent that tap
 * started.
 */
package com.zaldario.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.fragment.main.MainBlogsFragment;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.service.ZaldarioRealTimeService;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Notifications: others' actions on my blog and me reach the banner and the news list. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    private static NewsActivity openNews(Intent intent) throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        // The title image turning GONE is the signal the test waits for before reading the list.
        TestSupport.waitUntil(() -> news.findViewById(R.id.img_title).getVisibility() == View.GONE);
        return news;
    }

    /** The screen a tap opens. */
    static Intent opened(Runnable tap) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The empty loop discards every intent started earlier, such as by activity setup; without
        // it the next call could return an older intent instead of the one from the tap.
        while (app.getNextStartedActivity() != null) { }
        tap.run();
        // Returns null if the tap started nothing.
        return app.getNextStartedActivity();
    }

    @Test
    public void followLikeAndCommentAreListedNewestFirstAndOpenTheirTargets() throws Exception {
        ZaldarioServer server = TestSupport.server();
        // The author's id a and the reader's id b are kept to check the follow-back and the
        // profile intent at the end.
        long a = TestSupport.login("13900000161", "作者");
        UserProfile author = LocalData.getUserProfile();
        long blogId = BlogsTestSupport.call(author, Command.POST_BLOG_REQ,
                r -> r.getPostBlogReqBuilder().setBlogContent("今天的晚霞")).getPostBlogResp().getBlogId();
        long b = TestSupport.login("13900000162", "读者");
        UserProfile reader = LocalData.getUserProfile();
        // Three actions by the reader, in this order: follow, like, reply; the news list is
        // expected to show them in reverse.
        BlogsTestSupport.call(reader, Command.FOLLOW_USER_REQ, r -> r.getFollowUserReqBuilder().setUserId(a).setFollow(true));
        BlogsTestSupport.call(reader, Command.LIKE_BLOG_REQ, r -> r.getLikeBlogReqBuilder().setBlogId(blogId).setLike(true));
        BlogsTestSupport.call(reader, Command.REPLY_BLOG_REQ,
                r -> r.getReplyBlogReqBuilder().setBlogId(blogId).setReplyContent("真好看"));
        // Switching the stored profile back to the author makes the app below run as the author,
        // who receives the three notifications.
        LocalData.setUserProfile(author);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating the real-time service is part of the setup the banner check relies on.
        Robolectric.buildService(ZaldarioRealTimeService.class).create();
        main.createFragment(MainActivity.MainPage.PAGE_MAIN_BLOGS.getValue(), null);
        // Running pending transactions makes the blogs fragment and its view exist before they are
        // looked up.
        main.getFragmentManager().executePendingTransactions();
        View blogs = main.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainBlogsFragment).findFirst().get().getView();
        TextView banner = blogs.findViewById(R.id.txt_home_new);
        // The three actions give the banner text "3条新消息", and it must also be visible.
        TestSupport.waitUntil(() -> "3条新消息".equals(banner.getText().toString()) && banner.isShown());

        NewsActivity news = openNews(opened(blogs.findViewById(R.id.home_top_lay)::performClick));
        ListView list = news.findViewById(R.id.my_info_list);
        ListAdapter rows = list.getAdapter();
        // One row for each action: the reply is newest so it comes first and the follow is last.
        assertEquals(3, rows.getCount());
        assertEquals("读者 评论：真好看", BlogsTestSupport.rowText(rows, 0, R.id.reply_content));
        assertEquals("读者 赞了你的内容", BlogsTestSupport.rowText(rows, 1, R.id.reply_content));
        assertEquals("读者 关注了你", BlogsTestSupport.rowText(rows, 2, R.id.follow_content));
        // Rows 0 and 1 come from the reply and the like, so both open BlogDetailActivity with the
        // blog's id.
        for (int i = 0; i < 2; i++) {
            Intent blog = opened(rows.getView(i, null, list)::performClick);
            assertEquals(BlogDetailActivity.class.getName(), blog.getComponent().getClassName());
            assertEquals(blogId, blog.getLongExtra("blogId", 0));
        }
        View follow = rows.getView(2, null, list);
        Intent profile = opened(follow::performClick);
        // The follow row opens the follower's profile, carrying the reader's id b.
        assertEquals(OtherInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(b, profile.getLongExtra("userId", 0));

        // Opening the news screen clears the banner and sets the stored count to zero; the default
        // of -1 makes the assertion fail if the key was never written.
        TestSupport.waitUntil(() -> !banner.isShown());
        assertEquals(0, main.getSharedPreferences("affair", Context.MODE_MULTI_PROCESS).getLong("new_affair_num", -1));
        // The follow button in the follow row follows back, so the author's follow count on the
        // backend becomes 1.
        follow.findViewById(R.id.btn_follow).performClick();
        TestSupport.waitUntil(() -> server.profile(a).getTotalFollowCount() == 1);
    }

    @Test
    public void withoutNotificationsTheListStaysEmpty() throws Exception {
        TestSupport.login("13900000163", "新人");
        NewsActivity news = openNews(new Intent());

        // With no notifications no adapter is set at all, rather than an empty one.
        assertNull(((ListView) news.findViewById(R.id.my_info_list)).getAdapter());
        assertEquals("最新消息", ((TextView) news.findViewById(R.id.txt_title)).getText().toString());
    }
}
