/*
 * Exercises the topic and user search screens under Robolectric against the test backend, with
 * users and topics set up through TopicActivityTest helpers and result names read with its names
 * helper. search types a key, sends an Enter key-up to the search box and returns the results
 * list; the ActiveInputMethod shadow makes InputMethodManager.isActive report true throughout.
 * Results load asynchronously, so each check polls with TestSupport.waitUntil.
 */
package com.zaldario.app.activity;

import static com.zaldario.app.activity.TopicActivityTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Searching topics, users, or both. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchActivityTest.ActiveInputMethod.class)
public class SearchActivityTest {

    /** The soft keyboard is up while the user types, so the input method is active. */
    @Implements(InputMethodManager.class)
    public static class ActiveInputMethod extends ShadowInputMethodManager {
        /**
         * Replaces Robolectric's default isActive for every InputMethodManager in this class's
         * tests.
         */
        @Implementation
        @Override
        protected boolean isActive() {
            return true;
        }
    }

    private static ListView search(Activity screen, String key) {
        EditText edit = screen.findViewById(R.id.edt_search);
        edit.setText(key);
        // Only an Enter key-up is dispatched, with no matching key-down.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return screen.findViewById(R.id.search_result_list);
    }

    /** Scrolls list to its last row and lets it come to rest there. */
    private static void scrollToTheEnd(ListView list) {
        // The screen's own scroll listener is called directly: onScroll reports first row 0 with
        // all rows visible and a total equal to the count, then an idle state, like a scroll that
        // stopped at the end.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        int shown = list.getAdapter().getCount();
        scroll.onScroll(list, 0, shown, shown);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static int followIcon(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        // The follow icon is identified by the resource id its drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.add_my_fan)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aKeywordFindsTheMatchingTopicsAndUsersOnly() throws Exception {
        TopicActivityTest.login("13900001301", "星空观察员");
        TopicActivityTest.createTopic("星空观测团");
        TopicActivityTest.login("13900001302", "海边散步者");
        TopicActivityTest.createTopic("海边散步团");

        ListView list = search(Robolectric.buildActivity(SearchAllActivity.class).setup().get(), "星空");
        // Both the matching topic and the matching user must appear, while neither entry for the
        // other key may.
        TestSupport.waitUntil(() -> names(list).contains("星空观测团") && names(list).contains("星空观察员"));

        assertFalse(names(list).contains("海边散步团"));
        assertFalse(names(list).contains("海边散步者"));
    }

    @Test
    public void followingAFoundUserReachesTheBackendAndChangesTheRow() throws Exception {
        // The followed user's id is kept to check its fan count on the server afterwards.
        long runner = TestSupport.login("13900001303", "跑步达人戊");
        TopicActivityTest.login("13900001304", "关注者戊");
        ListView list = search(Robolectric.buildActivity(SearchFriendActivity.class).setup().get(), "跑步达人");
        TestSupport.waitUntil(() -> names(list).contains("跑步达人戊"));
        // The list must be laid out before row 0's icon is read.
        TestSupport.waitUntil(() -> list.getHeight() > 0);
        assertEquals(R.drawable.mine_fans_add_icon, followIcon(list));

        list.getAdapter().getView(0, null, list).findViewById(R.id.add_my_fan).performClick();
        TestSupport.waitUntil(() -> followIcon(list) == R.drawable.mine_follow_icon);
        // Following must raise the user's total fan count to 1.
        assertEquals(1, TestSupport.server().profile(runner).getTotalFanCount());
    }

    @Test
    public void aKeywordWithNoMatchSaysNothingWasFound() throws Exception {
        TopicActivityTest.login("13900001305", "搜索者己");
        SearchTopicActivity topics = Robolectric.buildActivity(SearchTopicActivity.class).setup().get();
        // A blank key is searched first, then a key with no match; the no-result text appears in
        // search_more_topic and the list is gone.
        search(topics, "   ");
        ListView list = search(topics, "不存在的团子名");
        TextView none = topics.findViewById(R.id.search_more_topic);
        TestSupport.waitUntil(() -> "很抱歉，没有找到相关的团子~！".equals(none.getText().toString()));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void scrollingToTheEndOfTheResultsLoadsTheNextPage() throws Exception {
        TopicActivityTest.login("13900001306", "团子收藏家");
        // 25 topics are created so the first page shows 20 and scrolling to the end loads the last
        // 5.
        for (int i = 1; i <= 25; i++) TopicActivityTest.createTopic("手工皂同好会" + i);

        SearchTopicActivity topics = Robolectric.buildActivity(SearchTopicActivity.class).setup().get();
        ListView list = search(topics, "手工皂同好会");
        TestSupport.waitUntil(() -> names(list).size() == 20);
        scrollToTheEnd(list);
        TestSupport.waitUntil(() -> names(list).size() == 25);

        for (int i = 1; i <= 25; i++) assertTrue(names(list).contains("手工皂同好会" + i));
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
