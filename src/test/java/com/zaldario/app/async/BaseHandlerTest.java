/*
 * Feeds hand-built replies straight into BaseHandler.handleMessage and records which BaseActivity
 * callback gets each one. Session errors go to the account path, whose real handling in
 * BaseActivity ends the session and restarts MainActivity with "exit" set. Other results, a
 * success and a timeout here, go to handleCsMessage with the message's two int arguments. Once the
 * handler's weak reference to its activity is cleared, replies are dropped.
 */
package com.zaldario.app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;

import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseHandlerTest {

    /** Records what BaseHandler hands it; the account path still runs BaseActivity's own. */
    public static class RecordingActivity extends BaseActivity {
        /**
         * The list is package-private so the last test can swap in its own.
         */
        List<String> calls = new ArrayList<String>();

        @Override
        public void handleCsMessage(int arg1, int arg2, CsProtocol.CsMessage resp) {
            // Each entry joins the two int arguments and the result code. For example,
            // reply(SUCCEED) records "message 3 7 SUCCEED".
            calls.add("message " + arg1 + " " + arg2 + " " + resp.getCommonResp().getResult());
        }

        @Override
        public void handleAccountErrorResp(int arg1, int arg2, CsProtocol.CsMessage resp) {
            calls.add("account " + resp.getCommonResp().getResult());
            // Calling super keeps BaseActivity's own session handling, which the first test checks
            // through the session flag and the started activity.
            super.handleAccountErrorResp(arg1, arg2, resp);
        }
    }

    private static Message reply(CsProtocol.ErrorCode result) {
        Message msg = Message.obtain();
        // arg1 and arg2 are checked to reach handleCsMessage unchanged.
        msg.arg1 = 3;
        msg.arg2 = 7;
        // Only the common result varies between replies; the command is fixed.
        msg.obj = CsProtocol.CsMessage.newBuilder().setCmd(CsProtocol.Command.GET_PROFILE_RESP)
                .setCommonResp(CsProtocol.CommonResp.newBuilder().setResult(result)).build();
        return msg;
    }

    @Test
    public void sessionErrorsEndTheSessionAndGoBackToTheStart() {
        for (CsProtocol.ErrorCode error : Arrays.asList(CsProtocol.ErrorCode.ERR_INCORRECT_SESSION,
                CsProtocol.ErrorCode.ERR_REGISTER_NOT_FINISH)) {
            // A fresh profile with an id and key is stored on each pass, because the previous pass
            // ended the session.
            UserProfile user = new UserProfile();
            user.setUserId(42);
            user.setSkey("skey");
            LocalData.setUserProfile(user);
            // Only create runs. The handler is called directly, so the reply is handled at once
            // without a looper.
            RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).create().get();

            new BaseHandler(activity).handleMessage(reply(error));

            // For these codes, only the account callback runs; handleCsMessage is not called.
            assertEquals(Arrays.asList("account " + error), activity.calls);
            assertFalse(CommonUtil.isSessionAlive());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("exit", false));
        }
    }

    @Test
    public void otherRepliesGoToHandleCsMessage() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).create().get();
        BaseHandler handler = new BaseHandler(activity);

        handler.handleMessage(reply(CsProtocol.ErrorCode.SUCCEED));
        // A timeout reply still reaches handleCsMessage, and neither reply starts an activity.
        handler.handleMessage(reply(CsProtocol.ErrorCode.ERR_APP_NET_READ_TIMEOUT));

        assertEquals(Arrays.asList("message 3 7 SUCCEED", "message 3 7 ERR_APP_NET_READ_TIMEOUT"), activity.calls);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void repliesAreDroppedOnceTheActivityIsGone() throws Exception {
        List<String> calls = new ArrayList<String>();
        // The activity is built with new, outside the lifecycle, since the handler only needs to
        // hold it.
        RecordingActivity activity = new RecordingActivity();
        activity.calls = calls;
        BaseHandler handler = new BaseHandler(activity);
        // the activity is collected: its weak reference is cleared, as the collector does
        Field held = BaseHandler.class.getDeclaredField("mActivity");
        // mActivity is private, so reflection is needed to reach the weak reference.
        held.setAccessible(true);
        ((WeakReference<?>) held.get(handler)).clear();

        handler.handleMessage(reply(CsProtocol.ErrorCode.SUCCEED));
        // Even a session error, which would otherwise end the session, is dropped with no
        // callback.
        handler.handleMessage(reply(CsProtocol.ErrorCode.ERR_INCORRECT_SESSION));

        assertTrue(calls.isEmpty());
    }
}
