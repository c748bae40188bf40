/*
 * Tests of the blog detail screen, run under Robolectric against the in-process backend that
 * BlogsTestSupport reaches. Each test builds its data with direct backend requests, opens
 * BlogDetailActivity with a blogId extra, and waits for the list adapter to fill, since the screen
 * loads asynchronously. It then acts on views and checks three things: the screen, what the
 * backend stored when read back through detail(), and the broadcasts the app sent. Since user()
 * makes each newly logged-in user the current one, the last user() call before open() decides who
 * acts in the screen.
 */
package com.zaldario.app.activity;

import static com.zaldario.app.activity.BlogsTestSupport.call;
import static com.zaldario.app.activity.BlogsTestSupport.rowText;
import static com.zaldario.app.activity.BlogsTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.local.UserProfile;
import com.zaldario.protocol.CsProtocol.BlogDetail;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.PicPurpose;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** One blog with its pictures, comments and likes, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class BlogDetailActivityTest {

    /** A blog of a new author with two pictures and the given comments (by a second user). */
    private static long blog(String phone, String... comments) throws Exception {
        // The nick suffix is the last two digits of the phone, e.g. "13920000001".substring(9)
        // gives "01".
        UserProfile author = user(phone, "作者" + phone.substring(9));
        // The two pictures differ in colour and shape (30x20 and 20x30), and only their picture
        // ids are kept; the array order is the order they are attached to the blog.
        long[] pics = {BlogsTestSupport.upload(author, PicPurpose.PIC_FOR_BLOG, BlogsTestSupport.png(0xFF0000, 30, 20))
                .getUploadPicResp().getPicId(), BlogsTestSupport.upload(author, PicPurpose.PIC_FOR_BLOG,
                BlogsTestSupport.png(0x0000FF, 20, 30)).getUploadPicResp().getPicId()};
        long blogId = call(author, Command.POST_BLOG_REQ, r -> r.getPostBlogReqBuilder().setBlogContent("两张照片")
                .addBlogPicId(pics[0]).addBlogPicId(pics[1])).getPostBlogResp().getBlogId();
        // The commenter's phone swaps the prefix, so "13920000002" becomes "13921000002" with
        // suffix "02"; that is the name the reply row in
        // aNewCommentAndAReplyReachTheListAndTheBackend expects.
        UserProfile other = user(phone.replace("13920", "13921"), "评论者" + phone.substring(9));
        // Each comment is a separate reply to the author, sent in argument order; with no comments
        // the blog starts with zero replies.
        for (String c : comments) {
            call(other, Command.REPLY_BLOG_REQ, r -> r.getReplyBlogReqBuilder().setBlogId(blogId).setReplyContent(c)
                    .setToUserId(author.getUserId()));
        }
        // The commenter is left as the current user, so tests call user() again to pick who views
        // the screen.
        return blogId;
    }

    /**
     * setup() runs the whole lifecycle but does not wait for the blog to load, so callers wait on
     * the adapter themselves.
     */
    private static BlogDetailActivity open(long blogId) {
        Intent intent = new Intent(ZaldarioApplication.getGlobalContext(), BlogDetailActivity.class);
        return Robolectric.buildActivity(BlogDetailActivity.class, intent.putExtra("blogId", blogId)).setup().get();
    }

    /**
     * Reads the stored blog straight from the backend as who, independent of what the screen
     * shows.
     */
    private static BlogDetail detail(UserProfile who, long blogId) throws Exception {
        return call(who, Command.GET_BLOG_DETAIL_REQ, r -> r.getGetBlogDetailReqBuilder().setBlogId(blogId))
                .getGetBlogDetailResp().getBlogDetail();
    }

    @Test
    public void aBlogWithTwoPicturesAndThreeCommentsShowsThem() throws Exception {
        long blogId = blog("13920000001", "一", "二", "三");
        // A third user becomes current, so the viewer is neither the author nor the commenter.
        user("13920000011", "读者");
        BlogDetailActivity activity = open(blogId);
        ListView list = activity.findViewById(R.id.blog_content_list);
        // The list holds one row for the blog itself plus one per comment, hence 1 + 3.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 3);

        GridView pictures = activity.findViewById(R.id.blog_image_grid);
        assertEquals(2, pictures.getAdapter().getCount());
        assertEquals("两张照片", ((TextView) activity.findViewById(R.id.blog_content)).getText().toString());
        // Loaded comments come newest first: the last one sent ("三") is at position 1 and the
        // first at position 3.
        assertEquals("三", rowText(list.getAdapter(), 1, R.id.blog_review));
        assertEquals("一", rowText(list.getAdapter(), 3, R.id.blog_review));
    }

    @Test
    public void aNewCommentAndAReplyReachTheListAndTheBackend() throws Exception {
        long blogId = blog("13920000002", "沙发");
        UserProfile me = user("13920000012", "路过");
        BlogDetailActivity activity = open(blogId);
        ListView list = activity.findViewById(R.id.blog_content_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        EditText edit = activity.findViewById(R.id.comment_edit);

        // A text of spaces only is sent first; the test just waits for the send button to be
        // clickable again before going on.
        edit.setText("   ");
        activity.findViewById(R.id.btn_send).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.btn_send).isClickable());
        edit.setText("拍得真好");
        activity.findViewById(R.id.btn_send).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        // A fresh row view for position 1, the commenter's existing comment, is clicked, so the
        // next send becomes a reply to that comment.
        list.getAdapter().getView(1, null, list).performClick();
        edit.setText("谢谢捧场");
        activity.findViewById(R.id.btn_send).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 4);

        // Comments sent from the screen are appended after the loaded ones: position 2 is the new
        // comment and position 3 is the reply.
        assertEquals("拍得真好", rowText(list.getAdapter(), 2, R.id.blog_review));
        assertEquals("路过 回复 评论者02", rowText(list.getAdapter(), 3, R.id.reviewer_name));
        BlogDetail saved = detail(me, blogId);
        // The total is three: the original comment, the new one and the reply. The spaces-only
        // send added nothing.
        assertEquals(3, saved.getTotalReplyCount());
        assertEquals("谢谢捧场", saved.getStaticReply(0).getReplyContent());
        // The backend lists replies newest first, so index 0 is the reply and index 2 is the
        // original comment it answers.
        assertEquals(saved.getStaticReply(2).getReplyId(), saved.getStaticReply(0).getToReplyId());
        assertTrue(shadowOf((Application) ZaldarioApplication.getGlobalContext()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zaldario.app.action.BLOG_REPLY".equals(i.getAction())));
    }

    @Test
    public void twoCommentsInARowTellOtherScreensTheGrowingCount() throws Exception {
        long blogId = blog("13920000004", "沙发");
        user("13920000015", "连评两条");
        BlogDetailActivity activity = open(blogId);
        ListView list = activity.findViewById(R.id.blog_content_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        EditText edit = activity.findViewById(R.id.comment_edit);

        edit.setText("第一条");
        activity.findViewById(R.id.btn_send).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        edit.setText("第二条");
        activity.findViewById(R.id.btn_send).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 4);

        // The intents are filtered by this blog's id; the defaults 0 and -1 only apply to intents
        // lacking the extras.
        List<Integer> counts = shadowOf((Application) ZaldarioApplication.getGlobalContext()).getBroadcastIntents()
                .stream().filter(i -> "com.zaldario.app.action.BLOG_REPLY".equals(i.getAction())
                        && i.getLongExtra("blogId", 0) == blogId)
                .map(i -> i.getIntExtra("blogReplyNum", -1)).collect(Collectors.toList());
        // The blog starts with one reply, so the two sends broadcast the growing totals 2 and 3.
        assertEquals(List.of(2, 3), counts);
    }

    @Test
    public void sendingBeforeTheBlogHasArrivedSendsNothing() throws Exception {
        ZaldarioServer server = TestSupport.server();
        long blogId = blog("13920000005");
        UserProfile me = user("13920000016", "手快的人");
        // With the backend down the blog detail never arrives. The finally block brings it back
        // up, because the shared server is still used by the check below and by later tests.
        server.setDown(true);
        try {
            BlogDetailActivity activity = open(blogId);
            ((EditText) activity.findViewById(R.id.comment_edit)).setText("抢个沙发");
            activity.findViewById(R.id.btn_send).performClick();
            // The send is ignored and the button stays clickable.
            assertTrue(activity.findViewById(R.id.btn_send).isClickable());
        } finally {
            server.setDown(false);
        }
        // Zero replies are stored, since the blog was created without comments.
        assertEquals(0, detail(me, blogId).getTotalReplyCount());
    }

    @Test
    public void aLikeShowsTheLikerAmongTheBlogsLikers() throws Exception {
        long blogId = blog("13920000003");
        UserProfile me = user("13920000013", "点赞的人");
        BlogDetailActivity activity = open(blogId);
        ListView list = activity.findViewById(R.id.blog_content_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null);

        // The window is laid out and drawn before and after the click, so the like area has a size
        // and any animation the click queues is started.
        BlogsTestSupport.frame(activity);
        activity.findViewById(R.id.area_like).performClick();
        BlogsTestSupport.frame(activity);
        TestSupport.waitUntil(() -> activity.findViewById(R.id.liked_people_lay).getVisibility() == View.VISIBLE);
        assertEquals(1, detail(me, blogId).getTotalLikeCount());
        activity.findViewById(R.id.liked_people_lay).performClick();
        // Robolectric does not launch the started activity itself, so the likers screen is built
        // from the intent the detail screen started.
        LikedMoreActivity likers = Robolectric.buildActivity(LikedMoreActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView rows = likers.findViewById(R.id.my_info_list);
        TestSupport.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        assertEquals("点赞的人", rowText(rows.getAdapter(), 0, R.id.my_fan_name));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void onADenseScreenTheLikeCountTileFitsAfterTheLikers() throws Exception {
        long blogId = blog("13920000006");
        // The phones run from "13920000030" to "13920000039", giving ten distinct likers; the last
        // one stays the current user.
        for (int i = 0; i < 10; i++) {
            call(user("1392000003" + i, "赞的人" + i), Command.LIKE_BLOG_REQ,
                    r -> r.getLikeBlogReqBuilder().setBlogId(blogId).setLike(true));
        }
        BlogDetailActivity activity = open(blogId);
        ViewGroup likers = activity.findViewById(R.id.liked_people_lay);
        TestSupport.waitUntil(() -> likers.getChildCount() > 0);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured at the real pixel size of the xxhdpi screen, not the fixed
        // 720x1280 of frame(), so density affects how the likers row fits.
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        // The last child of the likers row is the count tile; it must show all ten likes and stay
        // visible.
        TextView tile = (TextView) likers.getChildAt(likers.getChildCount() - 1);
        assertEquals("10", tile.getText().toString());
        assertEquals(View.VISIBLE, tile.getVisibility());
    }

    @Test
    public void sendingBeforeTheBlogHasAnIdIsRefused() throws Exception {
        user("13920000014", "心急的人");
        // An id of -1 stands for a blog that has no id yet; sending then only raises the toast
        // checked below.
        BlogDetailActivity activity = open(-1);
        ((EditText) activity.findViewById(R.id.comment_edit)).setText("先评论");
        activity.findViewById(R.id.btn_send).performClick();

        assertEquals("年糕正在努力上传中,请稍后再试！", ShadowToast.getTextOfLatestToast());
    }
}
