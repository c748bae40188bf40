/*
 * Tests of the home page's two tabs and the all-blogs feed in MainActivity, driven under
 * Robolectric against the shared backend. Each test builds users, topics, blogs, follows and likes
 * with direct requests, then builds MainActivity and waits for a list or grid adapter to show the
 * data. Paging is driven by simulated scrolls or direct calls until the footer shows its end text,
 * and the result is checked against the set of posted blog ids. One test first replaces the
 * backend with an empty one through emptyBackend() so the all-blogs feed starts with no blogs.
 */
package com.zaldario.app.activity;

import static com.zaldario.app.activity.BlogsTestSupport.call;
import static com.zaldario.app.activity.BlogsTestSupport.rowText;
import static com.zaldario.app.activity.BlogsTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.fragment.main.MainBlogsFragment;
import com.zaldario.app.local.UserProfile;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The home page (topic home, friends' feed) and the all-blogs feed, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * Creates a topic owned by owner and returns its id; call() fails the test unless the backend
     * accepts it.
     */
    private static long topic(UserProfile owner, String name) throws Exception {
        return call(owner, Command.CREATE_TOPIC_REQ, r -> r.getCreateTopicReqBuilder().setTopicName(name)
                .setTopicDesc(name + "的团子，欢迎大家来玩")).getCreateTopicResp().getTopicId();
    }

    /**
     * Posts a text-only blog into topicId and returns the new blog id.
     */
    private static long post(UserProfile user, long topicId, String text) throws Exception {
        return call(user, Command.POST_BLOG_REQ, r -> r.getPostBlogReqBuilder().setBlogContent(text)
                .setTopicId(topicId)).getPostBlogResp().getBlogId();
    }

    /** The feed's list: each data row of the ListView's adapter, by position. */
    private static int indexOf(ListAdapter adapter, long blogId) {
        // Items that are not LocalBlogDetail, such as header or footer entries, are skipped; -1
        // means the blog is not in the list.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof LocalBlogDetail && ((LocalBlogDetail) item).getBlogId() == blogId) return i;
        }
        return -1;
    }

    /** Stops the shared backend and waits until its ports are free, so the next one starts empty on them. */
    private static void emptyBackend() throws Exception {
        ZaldarioServer old = TestSupport.server();
        // The ports are read before stop() so they can be probed once the old server has closed
        // them.
        int[] ports = {old.mainPort(), old.picPort(), old.httpPort()};
        old.stop();
        TestSupport.waitUntil(() -> Arrays.stream(ports).allMatch(port -> {
            try (ServerSocket probe = new ServerSocket()) {
                // Address reuse lets the probe bind while old connections on the port are still
                // closing. The probe socket is closed right away by try-with-resources, leaving
                // the port free.
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                return true;
            } catch (IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void friendsFeedListsTheFollowedUsersBlogAndALikeReachesTheBackend() throws Exception {
        UserProfile friend = user("13910000001", "山野");
        long blogId = post(friend, topic(friend, "周末爬山"), "山顶的日出");
        UserProfile me = user("13910000002", "看山的人");
        // The viewer follows the blog's author, which is what puts the blog in the friends' feed.
        call(me, Command.FOLLOW_USER_REQ, r -> r.getFollowUserReqBuilder().setUserId(friend.getUserId()).setFollow(true));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.home_viewPager);
        pager.setCurrentItem(1);
        // The friends' page is whichever pager child lacks the topic grid, since the child order
        // is not fixed.
        View friendsPage = pager.getChildAt(0).findViewById(R.id.topic_gridview) == null ? pager.getChildAt(0)
                : pager.getChildAt(1);
        ListView list = friendsPage.findViewById(R.id.content_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null && indexOf(list.getAdapter(), blogId) >= 0);
        int row = indexOf(list.getAdapter(), blogId);
        assertEquals("山顶的日出", rowText(list.getAdapter(), row, R.id.blog_content));
        assertEquals("山野", rowText(list.getAdapter(), row, R.id.blog_user_name));

        BlogsTestSupport.frame(main);
        // A laid-out list only has children for visible rows, so the adapter position is shifted
        // by the first visible position; e.g. row 3 with first visible 0 is child 3.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.area_like).performClick();
        BlogsTestSupport.frame(main);
        // The row's like count turns to "1" once the like is handled.
        TestSupport.waitUntil(() -> "1".equals(rowText(list.getAdapter(), row, R.id.blog_like_num)));
        CsMessage detail = call(me, Command.GET_BLOG_DETAIL_REQ, r -> r.getGetBlogDetailReqBuilder().setBlogId(blogId));
        assertEquals(1, detail.getGetBlogDetailResp().getBlogDetail().getTotalLikeCount());
        assertTrue(detail.getGetBlogDetailResp().getBlogDetail().getInLikeList());
    }

    @Test
    public void topicHomeListsMyFollowedTopics() throws Exception {
        UserProfile owner = user("13910000003", "书虫");
        long topicId = topic(owner, "城南读书会");
        UserProfile me = user("13910000004", "读者");
        // Liking the topic is what makes it one of the viewer's followed topics on the topic home
        // grid.
        call(me, Command.LIKE_TOPIC_REQ, r -> r.getLikeTopicReqBuilder().setTopicId(topicId).setLike(true));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.topic_gridview);
        TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 2
                && "城南读书会".equals(rowText(grid.getAdapter(), 0, R.id.item_topic_name)));
    }

    @Test
    public void topicHomeRecommendedBlogsPageToTheEnd() throws Exception {
        UserProfile writer = user("13910000007", "段子手");
        long topicId = topic(writer, "每日段子");
        Set<Long> mine = new HashSet<>();
        for (int i = 0; i < 25; i++) mine.add(post(writer, topicId, "段子" + i));
        // The writer is made an admin so the recommend request succeeds; call() throws on any
        // other result.
        TestSupport.server().setAdmin(writer.getUserId(), true);
        call(writer, Command.RECOMMEND_TOPIC_REQ, r -> r.getOperateTopicReqBuilder().setTopicId(topicId).setSetFlag(true));
        user("13910000008", "看段子的人");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.home_viewPager);
        View topicsPage = pager.getChildAt(0).findViewById(R.id.topic_gridview) != null ? pager.getChildAt(0)
                : pager.getChildAt(1);
        PullRefreshListView list = topicsPage.findViewById(R.id.content_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 20);
        ListAdapter rows = list.getAdapter();
        // For a footer position the wrapping list adapter returns the footer view itself, so this
        // one TextView shows the footer's changing text.
        TextView footer = rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.btn_loadmore);
        while (!"木有数据啦. . .".equals(footer.getText().toString())) {
            int shown = rows.getCount();
            // The scroll reports every row as visible and the end of the list in view; going idle
            // then asks for the next page. Each wait ends when rows grow or the footer shows its
            // end text.
            list.onScroll(list, 0, shown, shown);
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            TestSupport.waitUntil(() -> rows.getCount() > shown || "木有数据啦. . .".equals(footer.getText().toString()));
        }
        // All 25 posted blogs must have arrived across the pages.
        for (long id : mine) assertTrue(indexOf(rows, id) >= 0);
    }

    @Test
    public void allBlogsFeedPagesToTheEndAndARefreshShowsANewBlog() throws Exception {
        UserProfile writer = user("13910000005", "话痨");
        long topicId = topic(writer, "每日一句");
        Set<Long> mine = new HashSet<>();
        for (int i = 0; i < 25; i++) mine.add(post(writer, topicId, "第" + i + "句"));
        user("13910000006", "路人");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The all-blogs page is created directly instead of through its menu.
        main.createFragment(MainActivity.MainPage.PAGE_MAIN_BLOGS.getValue(), null);
        TestSupport.waitUntil(() -> main.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MainBlogsFragment && f.getView() != null));
        MainBlogsFragment feed = (MainBlogsFragment) main.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainBlogsFragment).findFirst().get();
        PullRefreshListView list = feed.getView().findViewById(R.id.content_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        ListAdapter rows = list.getAdapter();
        TextView footer = rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.btn_loadmore);
        while (!"木有数据啦. . .".equals(footer.getText().toString())) {
            int shown = rows.getCount();
            // Loading more is triggered directly on the fragment, and each round must add rows
            // before the footer text is checked again.
            feed.onLoadMore();
            TestSupport.waitUntil(() -> rows.getCount() > shown);
        }
        for (long id : mine) assertTrue(indexOf(rows, id) >= 0);
        // No item carries blog id 0.
        assertEquals(-1, indexOf(rows, 0));

        long fresh = post(writer, topicId, "刷新后的新句子");
        feed.onRefresh();
        TestSupport.waitUntil(() -> indexOf(list.getAdapter(), fresh) >= 0);
        // After the refresh the newest blog is expected at adapter position 1, right after
        // position 0.
        assertEquals(1, indexOf(list.getAdapter(), fresh));
    }

    @Test
    public void aLikeOnABlogElsewhereLeavesTheEmptyAllBlogsFeedStanding() throws Exception {
        // With an empty backend the feed loads successfully but has no blogs yet.
        emptyBackend();
        UserProfile writer = user("13910000009", "后来的作者");
        UserProfile me = user("13910000010", "新用户");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.createFragment(MainActivity.MainPage.PAGE_MAIN_BLOGS.getValue(), null);
        TestSupport.waitUntil(() -> main.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MainBlogsFragment && ((MainBlogsFragment) f).isLoadSuccess));
        MainBlogsFragment feed = (MainBlogsFragment) main.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainBlogsFragment).findFirst().get();

        // The blog is posted after the feed has loaded, then liked from its detail screen, whose
        // window is drawn around the click.
        long blogId = post(writer, topic(writer, "刚开的团子"), "全站第一条");
        Intent open = new Intent(ZaldarioApplication.getGlobalContext(), BlogDetailActivity.class);
        BlogDetailActivity detail = Robolectric.buildActivity(BlogDetailActivity.class, open.putExtra("blogId", blogId))
                .setup().get();
        TestSupport.waitUntil(() -> ((ListView) detail.findViewById(R.id.blog_content_list)).getAdapter() != null);
        BlogsTestSupport.frame(detail);
        detail.findViewById(R.id.area_like).performClick();
        BlogsTestSupport.frame(detail);
        TestSupport.waitUntil(() -> detail.findViewById(R.id.liked_people_lay).getVisibility() == View.VISIBLE);
        // Pending main-thread work, such as broadcasts sent after the like, is run before the feed
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter rows = ((ListView) feed.getView().findViewById(R.id.content_list)).getAdapter();
        // The feed has either no adapter or one without the liked blog.
        assertTrue(rows == null || indexOf(rows, blogId) < 0);
        CsMessage liked = call(me, Command.GET_BLOG_DETAIL_REQ, r -> r.getGetBlogDetailReqBuilder().setBlogId(blogId));
        assertTrue(liked.getGetBlogDetailResp().getBlogDetail().getInLikeList());
    }
}
