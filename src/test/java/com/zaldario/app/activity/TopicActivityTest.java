/*
 * Tests the topic screens against the test server. Shared helpers log a user in the way
 * MainActivity leaves things and create topics directly through the server's handler as whoever is
 * logged in. Others open a topic page and its title popup, and read names out of any list. Each
 * test logs in the accounts it needs in order, so the last login decides whose session the pages
 * and createTopic use. Lists filled by background loads are polled with waitUntil, and page
 * results are fed back to parents by hand.
 */
package com.zaldario.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.activity.setting.SettingHeadPicActivity;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.TopicDetail;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The topic page, creating a topic, discovering topics and my topics. */
@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {

    /** Logs in with a head picture and the profile cached, as MainActivity leaves it after start. */
    static long login(String phone, String nick) throws Exception {
        long id = TestSupport.login(phone, nick);
        UserProfile user = LocalData.getUserProfile();
        user.setUserLogo("http://127.0.0.1/head.jpg");
        LocalData.setUserProfile(user);
        DBAccesser db = DBAccesser.getInstance(RuntimeEnvironment.getApplication());
        // The server's profile for this id is cached in the local database. The flag passed is
        // true only when no row for the id is cached yet.
        db.cacheUserInfo(TestSupport.server().profile(id), db.getUserInfo(String.valueOf(id)) == null);
        return id;
    }

    static long createTopic(String name) throws Exception {
        UserProfile user = LocalData.getUserProfile();
        // The request uses the id and session key of whoever logged in last, so that account owns
        // the topic. It goes straight to the server's handler without any page.
        CsMessage.Builder req = CsMessage.newBuilder().setCmd(Command.CREATE_TOPIC_REQ)
                .setUserId(user.getUserId()).setSessionKey(user.getSkey());
        // The description is fixed; only the name varies between calls.
        req.getCreateTopicReqBuilder().setTopicName(name).setTopicDesc("一个用来测试的团子的简介");
        return TestSupport.server().handle(req.build()).getCreateTopicResp().getTopicId();
    }

    /** Names of the topics or users an adapter view shows. */
    static List<String> names(View list) {
        AdapterView<?> view = (AdapterView<?>) list;
        List<String> names = new ArrayList<>();
        // A missing adapter gives an empty list instead of an exception, so waits can poll a list
        // that has not loaded yet. Items of any other type add nothing.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof LocalTopicDetail) names.add(((LocalTopicDetail) item).getTopicName());
            if (item instanceof LocalGeneral) names.add(((LocalGeneral) item).getName());
        }
        return names;
    }

    private static TopicDetail serverTopic(String name) throws Exception {
        // The first topic with the exact name wins. A null result means the server holds no such
        // topic, which the delete test relies on.
        for (TopicDetail t : TestSupport.server().topics()) if (t.getTopicName().equals(name)) return t;
        return null;
    }

    private static TopicListActivity openTopic(long topicId) throws Exception {
        // Only the id is set, and the page is expected to load the rest. The title image becoming
        // visible is taken as the sign that it has.
        LocalTopicDetail topic = new LocalTopicDetail();
        topic.setTopicId(topicId);
        TopicListActivity page = Robolectric.buildActivity(TopicListActivity.class,
                new Intent().putExtra("topicDetail", topic)).setup().get();
        TestSupport.waitUntil(() -> page.findViewById(R.id.img_title).getVisibility() == View.VISIBLE);
        return page;
    }

    /** Opens the title popup and returns its view. */
    private static View popup(TopicListActivity page) {
        page.findViewById(R.id.lay_title).performClick();
        // The popup is taken as the application's latest popup window, so it must be read right
        // after the click.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void createdTopicShowsInDiscoveryAndInMyCreatedTopics() throws Exception {
        long owner = login("13900001201", "团主甲");
        PostTopicActivity post = Robolectric.buildActivity(PostTopicActivity.class).setup().get();

        post.findViewById(R.id.lay_topic_type).performClick();
        Intent toType = shadowOf(post).getNextStartedActivityForResult().intent;
        SetTopicTypeActivity type = Robolectric.buildActivity(SetTopicTypeActivity.class, toType).setup().get();
        AdapterView<?> types = type.findViewById(R.id.topic_type_gridview);
        // The name is read from the adapter before the click, so the label check does not depend
        // on the text of any one type.
        String typeName = ((LocalGeneral) types.getAdapter().getItem(2)).getName();
        types.performItemClick(null, 2, 2);
        shadowOf(post).receiveResult(toType, Activity.RESULT_OK, shadowOf(type).getResultIntent());
        assertEquals(typeName, text(post.getWindow().getDecorView(), R.id.txt_topic_type));

        post.findViewById(R.id.topic_image).performClick();
        Intent toPicker = shadowOf(post).getNextStartedActivityForResult().intent;
        SettingHeadPicActivity picker = Robolectric.buildActivity(SettingHeadPicActivity.class, toPicker).setup().get();
        picker.findViewById(R.id.btn_take_picture).performClick();
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The picker must ask for the camera through ACTION_IMAGE_CAPTURE. The test answers with
        // an 80 by 60 bitmap in the "data" extra.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
        // 3 is the head_type the picker is expected to report on the camera path.
        assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("head_type", 0));
        shadowOf(post).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        ((EditText) post.findViewById(R.id.edt_topic_intro)).setText("周末一起去爬山看风景的团子");
        // With an intro but no title, posting is refused with a toast and the page stays open.
        post.findViewById(R.id.btn_post_topic).performClick();
        assertEquals("请认真填写团子名称！", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());

        ((EditText) post.findViewById(R.id.edt_topic_title)).setText("周末爬山团");
        post.findViewById(R.id.btn_post_topic).performClick();
        // Posting finishes the page and starts InviteFriendsActivity, whose title then reads
        // "创建成功". The server topic holds the one picture that was taken.
        TestSupport.waitUntil(post::isFinishing);
        Intent invite = shadowOf(post).getNextStartedActivity();
        assertEquals(InviteFriendsActivity.class.getName(), invite.getComponent().getClassName());
        InviteFriendsActivity created = Robolectric.buildActivity(InviteFriendsActivity.class, invite).setup().get();
        assertEquals("创建成功", text(created.getWindow().getDecorView(), R.id.txt_title));
        assertEquals(1, serverTopic("周末爬山团").getPicUrlCount());

        // The discovery tab is picked through the "position" extra. content_list may still be null
        // when setup returns, so the wait checks it exists before reading names.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("position", MainActivity.MainPage.PAGE_MAIN_DISCOVERY.getValue())).setup().get();
        TestSupport.waitUntil(() -> main.findViewById(R.id.content_list) != null
                && names(main.findViewById(R.id.content_list)).contains("周末爬山团"));

        // The "userId" extra selects whose created topics are listed.
        PostTopicsListActivity mine = Robolectric.buildActivity(PostTopicsListActivity.class,
                new Intent().putExtra("userId", owner)).setup().get();
        TestSupport.waitUntil(() -> names(mine.findViewById(R.id.my_info_list)).contains("周末爬山团"));
        assertEquals("我创建的团子", text(mine.getWindow().getDecorView(), R.id.txt_title));
    }

    @Test
    public void aSecondUserFollowsSeesItInTheirTopicsAndMembersThenUnfollows() throws Exception {
        login("13900001202", "团主乙");
        long topicId = createTopic("读书会乙");
        // This login switches the session, so the topic below is opened and followed as the
        // reader, not the owner.
        login("13900001203", "书友乙");
        TopicListActivity page = openTopic(topicId);
        TextView follow = page.findViewById(R.id.txt_right);
        assertEquals("关注", follow.getText().toString());

        page.findViewById(R.id.lay_right).performClick();
        // The follow label flips only once the server has answered.
        TestSupport.waitUntil(() -> "已关注".equals(follow.getText().toString()));
        MyLikedTopicActivity liked = Robolectric.buildActivity(MyLikedTopicActivity.class).setup().get();
        TestSupport.waitUntil(() -> names(liked.findViewById(R.id.topic_like_gridview)).contains("读书会乙"));

        popup(page).findViewById(R.id.lay_followed).performClick();
        TopicFollowedListActivity members = Robolectric.buildActivity(TopicFollowedListActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        TestSupport.waitUntil(() -> names(members.findViewById(R.id.my_info_list)).contains("书友乙"));
        // The owner is listed among the members too. After unfollowing, the like count is 1, not
        // 0.
        assertTrue(names(members.findViewById(R.id.my_info_list)).contains("团主乙"));

        page.findViewById(R.id.lay_right).performClick();
        TestSupport.waitUntil(() -> "关注".equals(follow.getText().toString()));
        assertEquals(1, serverTopic("读书会乙").getTotalLikeUserCount());

        // Category 7 is set on the server so the category page, opened with the matching long
        // extra "categoryId", lists the topic.
        TestSupport.server().setTopicCategory(topicId, 7);
        TopicCategoryActivity category = Robolectric.buildActivity(TopicCategoryActivity.class,
                new Intent().putExtra("typeName", "读书").putExtra("categoryId", 7L)).setup().get();
        ListView rows = category.findViewById(R.id.topic_type_list);
        TestSupport.waitUntil(() -> names(rows).contains("读书会乙"));
        // names skips non-topic items, so the header count is added to turn a name's index into an
        // adapter position. For example, with one header and the topic first in names, at is 1.
        int at = rows.getHeaderViewsCount() + names(rows).indexOf("读书会乙");
        // getView builds a fresh row from the adapter each time. The click and the later label
        // check both act on rows made from the adapter's current data.
        rows.getAdapter().getView(at, null, rows).findViewById(R.id.btn_topic_follow).performClick();
        TestSupport.waitUntil(() -> "已关注".equals(text(rows.getAdapter().getView(at, null, rows), R.id.btn_topic_follow)));
        // The reader's second follow, made from the category list, brings the count back to 2.
        assertEquals(2, serverTopic("读书会乙").getTotalLikeUserCount());
    }

    @Test
    public void theOwnerEditsTheDescription() throws Exception {
        login("13900001204", "团主丙");
        TopicListActivity page = openTopic(createTopic("摄影团丙"));
        // The popup view is kept across the edit, and its description text is expected to change
        // in place.
        View pop = popup(page);
        pop.findViewById(R.id.lay_topic_desc).performClick();
        Intent toEdit = shadowOf(page).getNextStartedActivityForResult().intent;
        EditTopicActivity edit = Robolectric.buildActivity(EditTopicActivity.class, toEdit).setup().get();

        ((EditText) edit.findViewById(R.id.edit_topic_intro)).setText("每周六早上一起出去拍照");
        edit.findViewById(R.id.btn_sure).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        // The editor's result is forwarded to the page, and the popup opened before the edit is
        // then read for the new text.
        shadowOf(page).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        assertEquals("每周六早上一起出去拍照", serverTopic("摄影团丙").getTopicDesc());
        assertEquals("每周六早上一起出去拍照", text(pop, R.id.topic_desc));
    }

    @Test
    public void anAdminRecommendsTheTopicAndDeletesIt() throws Exception {
        ZaldarioServer server = TestSupport.server();
        login("13900001205", "团主丁");
        long topicId = createTopic("美食团丁");
        // TestSupport.login here only yields the account id for setAdmin. The helper login then
        // runs again after the flag is set, so the session and cached profile are made for an
        // admin.
        long admin = TestSupport.login("13900001206", "管理员丁");
        server.setAdmin(admin, true);
        login("13900001206", "管理员丁");

        View pop = popup(openTopic(topicId));
        assertEquals(View.VISIBLE, pop.findViewById(R.id.admin_btns).getVisibility());
        Button recommend = pop.findViewById(R.id.btn_set_recommend);
        recommend.performClick();
        // The button's text toggles between the two recommend labels, and each wait covers one
        // server round trip.
        TestSupport.waitUntil(() -> "取消列表推荐".equals(recommend.getText().toString()));
        assertTrue(serverTopic("美食团丁").getInRecommend());
        // While the topic is recommended, delete is disabled. Recommending is turned off again
        // before the delete below.
        assertFalse(pop.findViewById(R.id.btn_delete).isEnabled());
        recommend.performClick();
        TestSupport.waitUntil(() -> "设为列表推荐".equals(recommend.getText().toString()));

        // The topic is opened afresh, so a new popup is read after the recommendation is taken
        // back.
        popup(openTopic(topicId)).findViewById(R.id.btn_delete).performClick();
        // In this dialog, the negative button is the one that confirms deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> "删除团子成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, serverTopic("美食团丁"));
        // A new topic is made so the wait below can tell the list has loaded before checking that
        // the deleted one is absent.
        createTopic("美食团丁二");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("position", MainActivity.MainPage.PAGE_MAIN_DISCOVERY.getValue())).setup().get();
        TestSupport.waitUntil(() -> names(main.findViewById(R.id.content_list)).contains("美食团丁二"));
        assertFalse(names(main.findViewById(R.id.content_list)).contains("美食团丁"));
    }
}
