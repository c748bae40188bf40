/*
 * A single scenario test of chat between two accounts. Robolectric does not create services the
 * app asks to start, so start() takes the start intents from the shadow application and builds the
 * services, and destroyStopped() tears down the ones the app stopped. Both keep their controllers
 * in mServices. The flow runs in this order: A follows B, opens a chat with B from the friend
 * picker and sends a face plus text. A's session is then ended by a second login. B switches
 * message notices off, logs in, reads and answers the conversation, and deletes it. Finally B
 * switches notices back on, and a further message from A posts a notification that opens
 * MainActivity.
 */
package com.zaldario.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.activity.setting.NewMsgNotifyActivity;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.service.ChatPushService;
import com.zaldario.app.service.ConnectRongService;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.app.util.ZaldarioConstants;
import com.zaldario.protocol.CsProtocol.Command;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat: A writes to B; A's session ends; B logs in, reads it in the chats tab, replies, and deletes
 * the conversation; B's chat notice follows 接收新消息通知.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    /**
     * Controllers of the services this test created, in creation order. start() reuses an entry of
     * the same class, and destroyStopped() removes the entries it destroys.
     */
    private final List<ServiceController<?>> mServices = new ArrayList<>();

    /** Opens the app as the logged-in user and creates the chat services its start asks for. */
    private MainActivity openApp() throws Exception {
        // The app asks for its chat services while it starts up; openApp then creates them one
        // after the other, each waiting for its own start intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        start(ConnectRongService.class);
        start(ChatPushService.class);
        return main;
    }

    /**
     * Waits until the app asks to start cls (through the receiver or a service) and creates it; one
     * that is still running only takes the new start, as on a device.
     */
    private void start(Class<? extends Service> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The one-element array lets the waiting lambda record the match. Start intents for other
        // classes that are met first are taken off the queue and not kept.
        Intent[] found = new Intent[1];
        TestSupport.waitUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        // A service of that class already running gets only another start command, with start id
        // 2, instead of a second instance.
        for (ServiceController<?> running : mServices) {
            if (cls.isInstance(running.get())) {
                running.startCommand(0, 2);
                return;
            }
        }
        // A new service is created and given its first start command, start id 1.
        mServices.add(Robolectric.buildService(cls, found[0]).create().startCommand(0, 1));
    }

    /** Destroys the services that the app stopped, as the device does. */
    private void destroyStopped() {
        Application app = RuntimeEnvironment.getApplication();
        // Each stopped-service intent is matched by class name to the controllers. A match is
        // destroyed and dropped from the list, so a later start() builds a fresh instance. A
        // stopped service without a controller is passed over.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            for (Iterator<ServiceController<?>> it = mServices.iterator(); it.hasNext(); ) {
                ServiceController<?> service = it.next();
                if (service.get().getClass().getName().equals(i.getComponent().getClassName())) {
                    service.destroy();
                    it.remove();
                }
            }
        }
    }

    private static String text(ListAdapter adapter, int position, int id) {
        return BlogsTestSupport.rowText(adapter, position, id);
    }

    /** The rows of a list without its pull header and load-more footer. */
    private static int rows(ListView list) {
        // For example, an adapter count of 3 with one pull header and one load-more footer leaves
        // 1 message row.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void aTextWithEmojiReachesTheOtherUserWhoRepliesAndDeletesTheConversation() throws Exception {
        // Both accounts are registered, and A logs in again last so that A is the current user.
        long a = TestSupport.login("13900000151", "阿甲");
        long b = TestSupport.login("13900000152", "阿乙");
        TestSupport.login("13900000151", "阿甲");
        // A follows B, which puts B among A's friends.
        BlogsTestSupport.call(LocalData.getUserProfile(), Command.FOLLOW_USER_REQ,
                r -> r.getFollowUserReqBuilder().setUserId(b).setFollow(true));
        MainActivity mainA = openApp();
        mainA.findViewById(R.id.menu_chats).performClick();
        // Pending fragment transactions are run so the chats tab's views exist before its button
        // is used.
        mainA.getFragmentManager().executePendingTransactions();
        // the chats tab's right button lists my friends, loaded at start
        TestSupport.waitUntil(() -> UserRelationManager.getInstance().getRelationByUserId(b) != null);
        // The picker is built from the intent that clicking the tab's right button started.
        SelectFriendActivity friends = Robolectric.buildActivity(SelectFriendActivity.class,
                NewsActivityTest.opened(mainA.findViewById(R.id.lay_right)::performClick)).setup().get();
        ListView friendList = friends.findViewById(R.id.friend_list);
        // The row for B is found by user id, because the friends list can hold other users.
        int row = 0;
        while (((LocalUserRelation) friendList.getAdapter().getItem(row)).getUserId() != b) row++;
        assertEquals("阿乙", text(friendList.getAdapter(), row, R.id.friend_name));
        int friendRow = row;
        Intent toB = NewsActivityTest.opened(() -> friendList.performItemClick(null, friendRow, 0));
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, toB).setup().get();
        // The face panel appears after the click. Its first face is inserted, and then the text is
        // appended after it.
        chat.findViewById(R.id.img_face).performClick();
        TestSupport.waitUntil(() -> chat.findViewById(R.id.face_gridview) != null);
        ((GridView) chat.findViewById(R.id.face_gridview)).performItemClick(null, 0, 0);
        EditText edit = chat.findViewById(R.id.comment_edit);
        edit.append("你好");
        chat.findViewById(R.id.btn_send).performClick();
        // An emptied input field shows the message was sent.
        TestSupport.waitUntil(() -> edit.length() == 0);
        // A's account logs in elsewhere, so the phone's next request ends its session
        UserProfile phoneA = LocalData.getUserProfile();
        TestSupport.login("13900000151", "阿甲");
        LocalData.setUserProfile(phoneA);
        mainA.sendMessage(mainA.newCsMessageBuilder(Command.GET_PROFILE_REQ));
        // The request with the old key ends the app's session.
        TestSupport.waitUntil(() -> !CommonUtil.isSessionAlive());
        // Services the app stopped on the ended session are destroyed here, so openApp for B
        // creates them anew.
        destroyStopped();

        TestSupport.login("13900000152", "阿乙");
        // B turns 接收新消息通知 off (我的 → 设置 → 新消息提醒): A's message arrives with no notice
        Robolectric.buildActivity(NewMsgNotifyActivity.class).setup().get().findViewById(R.id.check_new_msg)
                .performClick();
        // Now logged in as B, the app starts its services, and A's pending message is delivered.
        MainActivity main = openApp();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Application app = RuntimeEnvironment.getApplication();
        // The received-chat broadcast shows A's message arrived; with notices off, no notification
        // may be posted.
        TestSupport.waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ZaldarioConstants.ACTION_RECEIVED_CHAT_MSG.equals(i.getAction())));
        assertEquals(0, shadowOf(notifications).size());
        main.findViewById(R.id.menu_chats).performClick();
        main.getFragmentManager().executePendingTransactions();
        ListView list = main.findViewById(R.id.chat_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("阿甲", text(list.getAdapter(), 0, R.id.conversation_title));
        // The conversation shows one unread message, and its preview starts with the inserted
        // face's text form.
        assertEquals("1", text(list.getAdapter(), 0, R.id.txt_unread_num));
        assertEquals("[微笑]你好", text(list.getAdapter(), 0, R.id.conversation_content));

        ConversationActivity reply = Robolectric.buildActivity(ConversationActivity.class,
                NewsActivityTest.opened(() -> list.performItemClick(null, 0, 0))).setup().get();
        ListView messages = reply.findViewById(R.id.conversation_list);
        assertEquals(1, rows(messages));
        // The first message row comes after the list's header rows.
        assertEquals("[微笑]你好", text(messages.getAdapter(), messages.getHeaderViewsCount(), R.id.other_user_content));
        // A send with an empty field only raises a toast and adds no message.
        reply.findViewById(R.id.btn_send).performClick();
        assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) reply.findViewById(R.id.comment_edit)).setText("收到");
        reply.findViewById(R.id.btn_send).performClick();
        TestSupport.waitUntil(() -> rows(messages) == 2);

        // A's side of the chat is opened with the same id forms the app uses, to read what B sent.
        RongIMClient asA = RongIMClient.connect("uid:" + a + "_idc", new RongIMClient.ConnectCallback() {
            @Override public void onSuccess(String userId) { }
            @Override public void onError(ErrorCode errorCode) { }
        });
        List<RongIMClient.Message> history = asA.getHistoryMessages(RongIMClient.ConversationType.PRIVATE,
                b + "_idc", -1, 10);
        // The history holds A's message and B's reply, newest first, so index 0 is the reply.
        assertEquals(2, history.size());
        assertEquals("收到", ((io.rong.message.TextMessage) history.get(0).getContent()).getContent());

        // The long-click listener is called directly for row 0, and the confirm dialog's button
        // deletes the conversation; the empty-state view then shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.lay_no_data).getVisibility());

        // the page shows the switch off; turned on, A's next message posts the notice, which opens the app
        CheckBox notice = Robolectric.buildActivity(NewMsgNotifyActivity.class).setup().get()
                .findViewById(R.id.check_new_msg);
        // The switch is stored, so a newly built settings page still shows it off.
        assertFalse(notice.isChecked());
        notice.performClick();
        // With notices on again, a message from A must post exactly one notification, whose
        // content intent opens MainActivity.
        asA.sendMessage(RongIMClient.ConversationType.PRIVATE, b + "_idc", new io.rong.message.TextMessage("在吗"),
                new RongIMClient.SendMessageCallback() {
                    @Override public void onSuccess(int messageId) { }
                    @Override public void onError(int messageId, ErrorCode errorCode) { }
                    @Override public void onProgress(int messageId, int percent) { }
                });
        TestSupport.waitUntil(() -> shadowOf(notifications).size() == 1);
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(notifications).getAllNotifications().get(0)
                .contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
