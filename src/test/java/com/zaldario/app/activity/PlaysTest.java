/*
 * Walks the play features through the UI against the test backend. It posts a play step by step in
 * PostActActivity and finds it by type, city and poster. It attends and comments on a play, and
 * loads the next page of comments by scrolling. It also covers picking a city, the discovery
 * adapter's layout for a single play, and the interest channels on the main plays page. Helpers
 * set a location fix, read names from adapter items, wait for a list's header, advance the post
 * flow, and create plays directly with an uploaded picture. Most checks poll asynchronous backend
 * replies with TestSupport.waitUntil.
 */
package com.zaldario.app.activity;

import static com.zaldario.app.activity.BlogsTestSupport.call;
import static com.zaldario.app.activity.BlogsTestSupport.png;
import static com.zaldario.app.activity.BlogsTestSupport.upload;
import static com.zaldario.app.activity.BlogsTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.activity.setting.SettingHeadPicActivity;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalPlayDetail;
import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.custom.adapter.DiscoveryAdapter;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.PicPurpose;
import com.zaldario.protocol.CsProtocol.PlayDetail;
import com.zaldario.protocol.CsProtocol.PlayType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Plays, interest channels and city selection. */
@RunWith(RobolectricTestRunner.class)
public class PlaysTest {

    /** The device is at a place in Beijing; the Baidu stand-in reports it when the location service starts. */
    private static void inBeijing() {
        Application app = (Application) ZaldarioApplication.getGlobalContext();
        // The fine-location permission lets the app's location code read the last known fix set
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9331);
        here.setLongitude(116.3921);
        // Stamping the fix with the current time keeps it from looking stale.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(
                LocationManager.GPS_PROVIDER, here);
        // Stopping any running location service makes its next start report this fix.
        BaiduLocationUtil.stopLocationService();
    }

    /** Names of the plays, blogs' texts or people an adapter view shows. */
    private static List<String> names(View view) {
        // The unchecked cast works for ListView, GridView and the other adapter views the tests
        // pass in.
        ListAdapter adapter = ((AdapterView<ListAdapter>) view).getAdapter();
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list, so callers can poll before data arrives; items of
        // other types, such as header entries, add nothing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof LocalPlayDetail) names.add(((LocalPlayDetail) item).getPlayName());
            if (item instanceof PlayDetail) names.add(((PlayDetail) item).getPlayName());
            if (item instanceof LocalGeneral) names.add(((LocalGeneral) item).getName());
            if (item instanceof LocalBlogDetail) names.add(((LocalBlogDetail) item).getBlogContent());
        }
        return names;
    }

    /** The header row of a list, once its first page is in. */
    private static View header(View list) throws Exception {
        ListView view = (ListView) list;
        // Building view 0 before the adapter is set would fail, so this waits for the first page.
        TestSupport.waitUntil(() -> view.getAdapter() != null);
        // getView builds a fresh view for position 0, which these lists use for the header.
        return view.getAdapter().getView(0, null, view);
    }

    private static void next(PostActActivity post) {
        // The right-hand button advances the post flow one step.
        post.findViewById(R.id.lay_right).performClick();
        // Idling the main looper lets the step change finish before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A play posted on the backend by user, with a picture. */
    private static long play(UserProfile user, String name, PlayType type, String city) throws Exception {
        // The picture is uploaded first because the play request needs its pic id; the address is
        // fixed and the limit set to 10 people.
        long pic = upload(user, PicPurpose.PIC_FOR_PLAY, png(0x66BB6A, 8, 8)).getUploadPicResp().getPicId();
        return call(user, Command.POST_PLAY_REQ, b -> b.getPostPlayReqBuilder().setPlayName(name).setPlayType(type)
                .setCityName(city).setAddress("某地").setMaxNum(10).setPicId(pic)).getPostPlayResp().getPlayId();
    }

    @Test
    public void aPlayPostedThroughTheEightStepsIsListedUnderItsTypeAndCityAndInThePostersPlays() throws Exception {
        UserProfile me = user("13940000001", "咖啡局长");
        inBeijing();
        PostActActivity post = Robolectric.buildActivity(PostActActivity.class).setup().get();

        ((GridView) post.findViewById(R.id.act_type_gridview)).performItemClick(null, 5, 5);
        // Item 5 of the type grid is the coffee type, as the summary and the stored play type
        // confirm later.
        shadowOf(Looper.getMainLooper()).idle();
        next(post);
        ((TimePicker) post.findViewById(R.id.time_picker)).setCurrentHour(20);
        // The hour set to 20 is checked later in the listed play's time.
        next(post);

        // The address field is still empty, so this tap shows the address toast and leaves the
        // flow on the address step.
        next(post);
        assertEquals("请输入活动地址！", ShadowToast.getTextOfLatestToast());
        assertEquals(PostActActivity.PostActStep.STEP_ACT_ADDRESS.getValue(), post.getCurrentPostion());
        ((EditText) post.findViewById(R.id.edt_act_address)).setText("北海公园东门咖啡馆");
        // The city picker is started for a result, which the test answers directly with 上海市
        // without building the picker screen.
        post.findViewById(R.id.txt_city_name).performClick();
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("cityName", "上海市"));
        // Two taps move past the address step and the one after it.
        next(post);
        next(post);

        ((EditText) post.findViewById(R.id.edt_act_title)).setText("周五咖啡聊天会");
        // The picture comes from SettingHeadPicActivity, opened for a result, and that activity in
        // turn opens the camera for a result.
        post.findViewById(R.id.act_take_picture).performClick();
        Intent toPicker = shadowOf(post).getNextStartedActivityForResult().intent;
        SettingHeadPicActivity picker = Robolectric.buildActivity(SettingHeadPicActivity.class, toPicker).setup().get();
        picker.findViewById(R.id.btn_take_picture).performClick();
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The camera's answer is an 80 by 60 bitmap in the "data" extra; the picker's result
        // intent is then passed back to the post screen.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
        shadowOf(post).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        next(post);

        // The summary step shows the chosen type and a person limit of 10.
        assertEquals("咖啡", ((TextView) post.findViewById(R.id.act_type)).getText().toString());
        assertEquals("10", ((TextView) post.findViewById(R.id.act_person_num)).getText().toString());
        // Tapping the image opens the delete-image step, and back returns to the summary without
        // deleting it.
        post.findViewById(R.id.img_edt_lay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PostActActivity.PostActStep.STEP_ACT_DEL_IMG.getValue(), post.getCurrentPostion());
        post.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The test waits for the location fix to arrive before the final submit.
        TestSupport.waitUntil(() -> BaiduLocationUtil.getLastKnownLocation() != null);
        next(post);
        // The screen finishing means the post was sent.
        TestSupport.waitUntil(post::isFinishing);

        PlayDetail posted = null;
        // Searches the backend's plays by name, and the last match wins.
        for (PlayDetail p : TestSupport.server().plays()) if (p.getPlayName().equals("周五咖啡聊天会")) posted = p;
        assertEquals(PlayType.PLAY_TYPE_COFFEE, posted.getPlayType());
        assertEquals("上海市", posted.getCityName());
        assertEquals(10, posted.getMaxNum());
        // A non-empty picture URL shows the camera image was uploaded with the play.
        assertFalse(posted.getPicUrl().isEmpty());

        AllActsActivity all = Robolectric.buildActivity(AllActsActivity.class).setup().get();
        // The list opens on the device's city, Beijing, although the play was posted under 上海市.
        assertEquals("北京市", ((TextView) all.findViewById(R.id.txt_city)).getText().toString());
        all.findViewById(R.id.city_lay).performClick();
        // The result switches the list to 上海市, the city the play was posted under.
        shadowOf(all).receiveResult(shadowOf(all).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("cityName", "上海市"));
        GridView types = header(all.findViewById(R.id.all_acts_list)).findViewById(R.id.act_gridview);
        // Item 2 of the header's type grid leaves the coffee play out; item 6 below brings it
        // back.
        types.performItemClick(null, 2, 2);
        TestSupport.waitUntil(() -> !names(all.findViewById(R.id.all_acts_list)).contains("周五咖啡聊天会"));
        types.performItemClick(null, 6, 6);
        ListView acts = all.findViewById(R.id.all_acts_list);
        TestSupport.waitUntil(() -> names(acts).contains("周五咖啡聊天会"));
        // names skips the header rows, so the adapter position is the header count plus the name's
        // index.
        View row = acts.getAdapter().getView(acts.getHeaderViewsCount() + names(acts).indexOf("周五咖啡聊天会"), null, acts);
        // The hour set in the time step shows up as " 20:" in the row.
        assertTrue(((TextView) row.findViewById(R.id.act_time)).getText().toString().contains(" 20:"));

        // The poster's play list, chosen by userId, also holds the new play.
        PlayListActivity mine = Robolectric.buildActivity(PlayListActivity.class,
                new Intent().putExtra("userId", me.getUserId())).setup().get();
        TestSupport.waitUntil(() -> names(mine.findViewById(R.id.my_info_list)).contains("周五咖啡聊天会"));
    }

    @Test
    public void anotherUserAttendsCommentsAndIsAmongTheAttendees() throws Exception {
        UserProfile sponsor = user("13940000002", "羽毛球队长");
        long playId = play(sponsor, "周日羽毛球", PlayType.PLAY_TYPE_SPORT, "北京市");
        // The second user is created last, so the detail screen below is used as them.
        UserProfile me = user("13940000003", "球友小王");

        ActDetailActivity detail = Robolectric.buildActivity(ActDetailActivity.class,
                new Intent().putExtra("playId", playId)).setup().get();
        View head = header(detail.findViewById(R.id.act_msg_list));
        assertEquals("周日羽毛球", ((TextView) head.findViewById(R.id.act_img_title)).getText().toString());
        TextView attend = detail.findViewById(R.id.txt_join_in);
        assertEquals("我要参加", attend.getText().toString());
        detail.findViewById(R.id.layout_join).performClick();
        // After joining, the button's label changes from 我要参加 to 退出活动.
        TestSupport.waitUntil(() -> "退出活动".equals(attend.getText().toString()));

        detail.findViewById(R.id.layout_comment).performClick();
        // Tapping comment shows the input bar.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.send_comment_lay).getVisibility());
        ((EditText) detail.findViewById(R.id.comment_edit)).setText("算我一个，自带球拍");
        detail.findViewById(R.id.btn_send).performClick();
        TextView replies = head.findViewById(R.id.act_msg_num);
        // The header's message count turns to "1条留言" once the reply is stored.
        TestSupport.waitUntil(() -> "1条留言".equals(replies.getText().toString()));
        PlayDetail onServer = null;
        for (PlayDetail p : TestSupport.server().plays()) if (p.getPlayId() == playId) onServer = p;
        assertEquals("算我一个，自带球拍", onServer.getReply(0).getReplyContent());
        // The backend records the reply text and one attendee.
        assertEquals(1, onServer.getTotalAttendNum());

        // The more-attendees link starts AttendListActivity, built from the recorded intent.
        head.findViewById(R.id.more_joind_people).performClick();
        AttendListActivity attendees = Robolectric.buildActivity(AttendListActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        AdapterView<ListAdapter> list = attendees.findViewById(R.id.my_info_list);
        TestSupport.waitUntil(() -> names(list).contains("球友小王"));
    }

    @Test
    public void scrollingToTheBottomOfAPlaysCommentsLoadsTheNextPage() throws Exception {
        UserProfile sponsor = user("13940000009", "夜跑团长");
        long playId = play(sponsor, "周三夜跑", PlayType.PLAY_TYPE_SPORT, "北京市");
        UserProfile runner = user("13940000010", "跑友");
        // Twenty-five replies are posted straight to the backend so that they span more than one
        // page.
        for (int i = 0; i < 25; i++) {
            // A new text per pass keeps the value captured by the lambda fixed for that call.
            String text = "第" + i + "条留言";
            call(runner, Command.REPLY_PLAY_REQ, b -> b.getReplyPlayReqBuilder().setPlayId(playId).setReplyContent(text));
        }

        ActDetailActivity detail = Robolectric.buildActivity(ActDetailActivity.class,
                new Intent().putExtra("playId", playId)).setup().get();
        ListView comments = detail.findViewById(R.id.act_msg_list);
        header(comments);
        // The count of the first page, header and footer rows included, is kept to detect growth.
        int rows = comments.getAdapter().getCount();
        AbsListView.OnScrollListener scroll = shadowOf(comments).getOnScrollListener();
        // Reporting first visible 0 with all rows visible, then an idle state, stands for a scroll
        // to the bottom, which is what triggers the next page load.
        scroll.onScroll(comments, 0, rows, rows);
        scroll.onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitUntil(() -> comments.getAdapter().getCount() > rows);
        // With header and footer rows taken off, exactly the 25 replies are shown.
        assertEquals(25, comments.getAdapter().getCount() - comments.getHeaderViewsCount()
                - comments.getFooterViewsCount());
    }

    @Test
    public void theTappedCityIsReturnedAndTheListShowsOnlyItsPlays() throws Exception {
        UserProfile me = user("13940000004", "城市玩家");
        play(me, "外滩夜跑", PlayType.PLAY_TYPE_SPORT, "上海市");
        play(me, "后海夜跑", PlayType.PLAY_TYPE_SPORT, "北京市");
        AllActsActivity all = Robolectric.buildActivity(AllActsActivity.class).setup().get();

        all.findViewById(R.id.city_lay).performClick();
        Intent toCities = shadowOf(all).getNextStartedActivityForResult().intent;
        SelectCityActivity cities = Robolectric.buildActivity(SelectCityActivity.class, toCities).setup().get();
        AdapterView<ListAdapter> list = cities.findViewById(R.id.city_list);
        // Position 1 of the city list is 上海市, checked in the result extra.
        list.performItemClick(null, 1, 1);
        assertEquals("上海市", shadowOf(cities).getResultIntent().getStringExtra("cityName"));
        // Tapping a city also finishes the picker.
        assertTrue(cities.isFinishing());

        // Feeding the picker's result back sets the list's city and reloads it.
        shadowOf(all).receiveResult(toCities, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertEquals("上海市", ((TextView) all.findViewById(R.id.txt_city)).getText().toString());
        View plays = all.findViewById(R.id.all_acts_list);
        // Only the Shanghai play shows; the Beijing one is filtered out.
        TestSupport.waitUntil(() -> names(plays).contains("外滩夜跑") && !names(plays).contains("后海夜跑"));
    }

    @Test
    public void aSingleSuggestedPlayIsShownBetweenTheViewAllRows() {
        LocalPlayDetail only = new LocalPlayDetail();
        only.setPlayName("唯一的活动");
        List<LocalPlayDetail> list = new ArrayList<>();
        list.add(only);
        DiscoveryAdapter adapter = new DiscoveryAdapter(ZaldarioApplication.getGlobalContext(), list, 1);
        // One play with the argument 1 gives three rows, and the play sits at position 1, between
        // the other two.
        assertEquals(3, adapter.getCount());
        assertEquals("唯一的活动", ((LocalPlayDetail) adapter.getItem(1)).getPlayName());
    }

    @Test
    public void anInterestChannelListsOnlyBlogsOfThatInterest() throws Exception {
        UserProfile traveller = user("13940000005", "背包客");
        // Each user sets an interest and then posts, so each blog falls under its author's
        // interest.
        call(traveller, Command.SET_PROFILE_REQ, b -> b.getSetProfileReqBuilder().setInterest("旅行"));
        call(traveller, Command.POST_BLOG_REQ, b -> b.getPostBlogReqBuilder().setBlogContent("洱海边骑车一整天"));
        UserProfile cook = user("13940000006", "厨房达人");
        call(cook, Command.SET_PROFILE_REQ, b -> b.getSetProfileReqBuilder().setInterest("美食"));
        call(cook, Command.POST_BLOG_REQ, b -> b.getPostBlogReqBuilder().setBlogContent("今天做了红烧肉"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("position", MainActivity.MainPage.PAGE_MAIN_PLAYS.getValue())).setup().get();
        // The plays page loads its content later, so the test waits for multi_column_list to
        // exist.
        TestSupport.waitUntil(() -> main.findViewById(R.id.multi_column_list) != null);
        GridView channels = main.findViewById(R.id.gridview);
        // Channel 6 of the grid is 旅行, as the next line checks.
        View travel = channels.getAdapter().getView(6, null, channels);
        assertEquals("旅行", ((TextView) travel.findViewById(R.id.act_cate_name)).getText().toString());
        travel.performClick();
        BlogInterestListActivity channel = Robolectric.buildActivity(BlogInterestListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("旅行", ((TextView) channel.findViewById(R.id.txt_title)).getText().toString());
        View blogs = channel.findViewById(R.id.blog_interest_list);
        TestSupport.waitUntil(() -> names(blogs).contains("洱海边骑车一整天"));
        // The food blog stays out of the travel channel.
        assertFalse(names(blogs).contains("今天做了红烧肉"));

        // The last grid cell opens MoreInterestActivity; its item 0 then opens
        // OtherInterestActivity, which here shows the 美食 blogs.
        channels.getAdapter().getView(channels.getCount() - 1, null, channels).performClick();
        MoreInterestActivity more = Robolectric.buildActivity(MoreInterestActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((AdapterView<?>) more.findViewById(R.id.blog_interest_list)).performItemClick(null, 0, 0);
        OtherInterestActivity food = Robolectric.buildActivity(OtherInterestActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        View foodBlogs = food.findViewById(R.id.blog_interest_list);
        TestSupport.waitUntil(() -> names(foodBlogs).contains("今天做了红烧肉"));
        // The travel blog stays out of the food channel.
        assertFalse(names(foodBlogs).contains("洱海边骑车一整天"));
    }
}
