/*
 * Tests profile pages and the follow relation through the UI against the test backend. It covers
 * following from another user's profile, seeing each side in the follows and fans lists, and
 * unfollowing through a confirm dialog. It also checks a profile that lists its owner's blogs
 * newest first, together with the friends and topics the owner shares with the viewer. Users and
 * data come from BlogsTestSupport calls. Calling user(...) again with the same phone and name acts
 * as that user, so which user is current depends on the order of those calls.
 */
package com.zaldario.app.activity;

import static com.zaldario.app.activity.BlogsTestSupport.call;
import static com.zaldario.app.activity.BlogsTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Profiles, follow and unfollow, fans and follows, common friends and topics. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /** Blog texts or user names of the rows a list shows (header and footer skipped). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter yields an empty list instead of failing, which lets waitUntil poll the
        // list while it is still loading.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Items of any other type add nothing, so only blog and user rows are collected.
            Object item = adapter.getItem(i);
            if (item instanceof LocalBlogDetail) rows.add(((LocalBlogDetail) item).getBlogContent());
            if (item instanceof LocalUserRelation) rows.add(((LocalUserRelation) item).getUserName());
        }
        return rows;
    }

    /** Opens userId's profile and returns its list once the header and the blogs are in. */
    private static ListView profile(long userId) throws Exception {
        OtherInfoActivity page = Robolectric.buildActivity(OtherInfoActivity.class,
                new Intent().putExtra("userId", userId)).setup().get();
        ListView list = page.findViewById(R.id.my_info_list);
        // Both conditions are needed: the header carries the profile counts and the adapter
        // carries the blogs.
        TestSupport.waitUntil(() -> list.getHeaderViewsCount() == 1 && list.getAdapter() != null);
        return list;
    }

    @Test
    public void followFromProfileShowsInFansAndFollowsAndUnfollowRemovesIt() throws Exception {
        ZaldarioServer server = TestSupport.server();
        UserProfile b = user("13960000101", "被关注的人");
        // a is created after b, so the profile of b below is opened and followed as a.
        UserProfile a = user("13960000102", "去关注的人");
        ListView list = profile(b.getUserId());
        View header = list.getAdapter().getView(0, null, list);
        TextView follow = header.findViewById(R.id.other_follow_txt);
        assertEquals("0篇发表", ((TextView) header.findViewById(R.id.other_post_blog_num)).getText().toString());
        // A count of 1 is the header alone, since b has posted nothing.
        assertEquals(1, list.getCount());

        header.findViewById(R.id.other_follow).performClick();
        // The backend count is checked first, then the button label, which updates after the
        // reply.
        TestSupport.waitUntil(() -> server.profile(b.getUserId()).getTotalFanCount() == 1);
        TestSupport.waitUntil(() -> "已关注".equals(follow.getText().toString()));

        MyFollowListActivity follows = Robolectric.buildActivity(MyFollowListActivity.class,
                new Intent().putExtra("set_key", 1)).setup().get();
        ListView followList = follows.findViewById(R.id.my_info_list);
        TestSupport.waitUntil(() -> rows(followList).equals(Arrays.asList("被关注的人")));

        // Acting as b again makes the fans list below b's own list.
        user("13960000101", "被关注的人");
        MyFansListActivity fans = Robolectric.buildActivity(MyFansListActivity.class).setup().get();
        ListView fanList = fans.findViewById(R.id.my_info_list);
        TestSupport.waitUntil(() -> rows(fanList).equals(Arrays.asList("去关注的人")));

        // Back to a, whose follows list holds the row whose button is tapped to unfollow.
        user("13960000102", "去关注的人");
        followList.getAdapter().getView(0, null, followList).findViewById(R.id.add_my_fan).performClick();
        // Unfollowing asks for confirmation; btn_sure on the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        TestSupport.waitUntil(() -> rows(followList).isEmpty());
        // Both sides are reset: b loses the fan and a loses the follow.
        assertEquals(0, server.profile(b.getUserId()).getTotalFanCount());
        assertEquals(0, server.profile(a.getUserId()).getTotalFollowCount());
    }

    @Test
    public void profileListsBlogsNewestFirstAndTheCommonFriendAndTopic() throws Exception {
        UserProfile friend = user("13960000111", "共同的朋友");
        UserProfile owner = user("13960000112", "主页的主人");
        // The owner follows the friend and likes the topic; the viewer does the same below, which
        // is what makes them common to both.
        call(owner, Command.FOLLOW_USER_REQ, r -> r.getFollowUserReqBuilder().setUserId(friend.getUserId()).setFollow(true));
        // Two blogs are posted in this order so the profile can be checked for newest first.
        call(owner, Command.POST_BLOG_REQ, r -> r.getPostBlogReqBuilder().setBlogContent("先发的一篇"));
        call(owner, Command.POST_BLOG_REQ, r -> r.getPostBlogReqBuilder().setBlogContent("后发的一篇"));
        long topicId = call(owner, Command.CREATE_TOPIC_REQ, r -> r.getCreateTopicReqBuilder().setTopicName("共同团子")
                .setTopicDesc("两个人都关注的团子")).getCreateTopicResp().getTopicId();
        call(owner, Command.LIKE_TOPIC_REQ, r -> r.getLikeTopicReqBuilder().setTopicId(topicId).setLike(true));
        UserProfile viewer = user("13960000113", "来访的人");
        call(viewer, Command.FOLLOW_USER_REQ, r -> r.getFollowUserReqBuilder().setUserId(friend.getUserId()).setFollow(true));
        call(viewer, Command.LIKE_TOPIC_REQ, r -> r.getLikeTopicReqBuilder().setTopicId(topicId).setLike(true));

        ListView list = profile(owner.getUserId());
        // The later post is listed first.
        assertEquals(Arrays.asList("后发的一篇", "先发的一篇"), rows(list));
        View header = list.getAdapter().getView(0, null, list);
        // One child under the common-friends layout, matching the single friend both users follow.
        assertEquals(1, ((LinearLayout) header.findViewById(R.id.other_same_friends_lay)).getChildCount());
        LinearLayout topics = header.findViewById(R.id.other_same_topic_lay);
        assertEquals("共同团子", ((TextView) topics.getChildAt(0)).getText().toString());

        // The list's context is the profile activity, whose started intents are read to open the
        // next screens.
        OtherInfoActivity page = (OtherInfoActivity) list.getContext();
        header.findViewById(R.id.more_friends).performClick();
        SameFriendsActivity friends = Robolectric.buildActivity(SameFriendsActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // TopicActivityTest.names reads the user names shown by the common-friends list.
        assertEquals(Arrays.asList("共同的朋友"), TopicActivityTest.names(friends.findViewById(R.id.my_info_list)));
        header.findViewById(R.id.same_topic_layout).performClick();
        SameTopicsActivity same = Robolectric.buildActivity(SameTopicsActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // The common-topics screen lists the one topic both users like.
        assertEquals(Arrays.asList("共同团子"), TopicActivityTest.names(same.findViewById(R.id.my_info_list)));
    }
}
