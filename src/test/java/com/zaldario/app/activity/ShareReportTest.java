/*
 * Exercises the blog menu against the test server. A helper posts a blog for a new author, fetches
 * it back from the server and converts it to the LocalBlogDetail the screens pass around, then
 * opens the menu with it. The report test follows the menu through ReportActivity to the stored
 * report and back. The share test follows it to the share screen and its failure toast.
 */
package com.zaldario.app.activity;

import static com.zaldario.app.activity.BlogsTestSupport.call;
import static com.zaldario.app.activity.BlogsTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.ShareContent;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.ReportType;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The blog menu's share and report. */
@RunWith(RobolectricTestRunner.class)
public class ShareReportTest {

    /** The blog menu for a new blog with text, opened as the blog screens open it. */
    private static ShareOrReportPopMenu menu(String phone, String nick, String text) throws Exception {
        UserProfile author = user(phone, nick);
        // The blog is found in the author's server list by the id that POST_BLOG_REQ returned.
        // get() throws if it is missing, so the test fails early.
        long blogId = call(author, Command.POST_BLOG_REQ, r -> r.getPostBlogReqBuilder().setBlogContent(text))
                .getPostBlogResp().getBlogId();
        LocalBlogDetail blog = ClassTransFormUtil.registerBlogDetail(TestSupport.server().blogs(author.getUserId()).stream()
                .filter(b -> b.getBlogId() == blogId).findFirst().get());
        return Robolectric.buildActivity(ShareOrReportPopMenu.class,
                new Intent().putExtra("blogDetail", blog).putExtra("set_from", 2)).setup().get();
    }

    @Test
    public void aReportWithAReasonReachesTheBackendAndNoReasonSendsNothing() throws Exception {
        ZaldarioServer server = TestSupport.server();
        ShareOrReportPopMenu menu = menu("13960000301", "被举报的人", "一篇要被举报的博客");
        // The id is read back from the menu's own intent, the same blog the menu reports on.
        long blogId = ((LocalBlogDetail) menu.getIntent().getSerializableExtra("blogDetail")).getBlogId();
        // A second account is made after the blog is posted.
        user("13960000302", "举报的人");
        // The count is taken first so the checks below look only at the change.
        int before = server.reports().size();

        menu.findViewById(R.id.btn_report).performClick();
        Intent toReport = shadowOf(menu).getNextStartedActivityForResult().intent;
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
        // performClick returns false when no click listener ran. With no reason picked, the button
        // does nothing and the server's report count stays the same.
        assertFalse(report.findViewById(R.id.button_report).performClick());
        assertEquals(before, server.reports().size());

        // Picking the cheat reason is expected to send the reason text "欺诈".
        report.findViewById(R.id.radio_cheat).performClick();
        report.findViewById(R.id.button_report).performClick();
        TestSupport.waitUntil(report::isFinishing);
        // The newest report is the last one in the server's list.
        ZaldarioServer.Report last = server.reports().get(server.reports().size() - 1);
        assertEquals(ReportType.REPORT_TYPE_BLOG, last.req().getReportType());
        assertEquals(blogId, last.req().getMainId());
        assertEquals("欺诈", last.req().getReportReason());
        // Handing the menu RESULT_OK with no data intent makes it finish.
        shadowOf(menu).receiveResult(toReport, Activity.RESULT_OK, null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void shareOpensTheShareScreenWithTheBlogTextAndSaysItWasNotDone() throws Exception {
        ShareOrReportPopMenu menu = menu("13960000311", "分享博客的人", "一篇要分享出去的博客");
        menu.findViewById(R.id.btn_top).performClick();
        Intent toShare = shadowOf(menu).getNextStartedActivity();
        // The share screen gets the blog text inside a ShareContent stored under "set_key".
        assertEquals("一篇要分享出去的博客", ((ShareContent) toShare.getSerializableExtra("set_key")).getContent());

        ShareToFriendActivity share = Robolectric.buildActivity(ShareToFriendActivity.class, toShare).setup().get();
        share.findViewById(R.id.share_to_weixin).performClick();
        // Sharing cannot complete in the test environment. The exact toast text, error code
        // included, is compared.
        assertEquals("分享失败[-101] 没有授权", ShadowToast.getTextOfLatestToast());
    }
}
