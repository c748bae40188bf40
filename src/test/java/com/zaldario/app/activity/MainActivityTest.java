/*
 * Drives the welcome and login screens under Robolectric against the test backend. A fresh
 * MainActivity with no session shows the register and login entries. The login screen asks the
 * backend for a code for a phone number and accepts only that code. An invalid number keeps the
 * commit button hidden, and a recreated login screen still works. The askForCode helper, used by
 * three tests, waits on the backend's last issued code rather than on the UI, so the code must be
 * requested before it is typed.
 */
package com.zaldario.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.fragment.main.MainHomeFragment;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Opening the app and logging in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Types the phone, taps commit, then blocks until the backend holds a new code for that phone,
     * and returns the same screen so the caller can go on with it.
     */
    private static LoginActivity askForCode(ZaldarioServer server, LoginActivity login, String phone)
            throws Exception {
        // String.valueOf turns a missing earlier code into the text "null", so the first request
        // for a phone still counts as changed once any code exists.
        String old = String.valueOf(server.lastCode(phone));
        ((EditText) login.findViewById(R.id.edt_login_phone)).setText(phone);
        login.findViewById(R.id.login_phone_commit).performClick();
        // Waiting for a value different from the earlier one makes sure this tap produced the
        // code, not an earlier request for the same phone.
        TestSupport.waitUntil(() -> server.lastCode(phone) != null && !old.equals(server.lastCode(phone)));
        return login;
    }

    @Test
    public void withoutSessionTheWelcomeScreenShows() {
        // No login is done first, so the activity starts in its logged-out state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.findViewById(R.id.btn_register).isShown());
        assertTrue(main.findViewById(R.id.txt_login).isShown());
        // The hidden tab bar is what tells the welcome state apart from the main pages.
        assertFalse(main.findViewById(R.id.radio_group_main_tab).isShown());
    }

    @Test
    public void logInWithTheBackendsCodeOpensTheMainPages() throws Exception {
        ZaldarioServer server = TestSupport.server();
        String phone = "13800000001";
        // Logging in through TestSupport creates the user with this name on the backend; the id is
        // kept to check that the UI login maps to the same user.
        long userId = TestSupport.login(phone, "登录者");
        // Clearing the local session makes MainActivity open on the welcome screen instead of the
        // main pages.
        LocalData.logOutUserData();
        MainActivity welcome = Robolectric.buildActivity(MainActivity.class).setup().get();
        welcome.findViewById(R.id.txt_login).performClick();
        // The tap only records a started intent; the test builds LoginActivity from that intent
        // itself.
        Intent toLogin = shadowOf(welcome).getNextStartedActivity();
        LoginActivity login = askForCode(server,
                Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get(), phone);

        ((EditText) login.findViewById(R.id.edt_login_vcode)).setText(server.lastCode(phone));
        // No submit tap follows typing the code; the test relies on the entered code alone leading
        // the screen to finish.
        TestSupport.waitUntil(login::isFinishing);

        Intent toMain = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // The stored profile and live session show that the login took effect locally, not only on
        // screen.
        assertEquals(userId, LocalData.getUserProfile().getUserId());
        assertTrue(CommonUtil.isSessionAlive());
        assertTrue(main.findViewById(R.id.radio_group_main_tab).isShown());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content) instanceof MainHomeFragment);
        // The user name comes in after the main page opens, so it is polled rather than asserted
        // at once.
        TestSupport.waitUntil(() -> "登录者".equals(LocalData.getUserProfile().getUserName()));
    }

    @Test
    public void aWrongCodeShowsTheErrorAndStays() throws Exception {
        ZaldarioServer server = TestSupport.server();
        String phone = "13800000002";
        LoginActivity login = askForCode(server, Robolectric.buildActivity(LoginActivity.class).setup().get(), phone);
        EditText vcode = (EditText) login.findViewById(R.id.edt_login_vcode);

        // Picks a code that can't match the issued one: if the backend issued 000000 the test
        // types 111111, otherwise 000000.
        vcode.setText("000000".equals(server.lastCode(phone)) ? "111111" : "000000");
        // The error is set only after the backend replies, hence the wait.
        TestSupport.waitUntil(() -> vcode.getError() != null);

        assertEquals(login.getString(R.string.ERR_INVALID_VERIFYCODE), vcode.getError().toString());
        // A failed code keeps the user on the login screen with no session started.
        assertFalse(login.isFinishing());
        assertFalse(CommonUtil.isSessionAlive());
    }

    @Test
    public void anInvalidPhoneKeepsTheCommitButtonHidden() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = (EditText) login.findViewById(R.id.edt_login_phone);

        // Only the first digit differs between the two numbers, so the hidden button comes from
        // the number's content, not its length.
        phone.setText("23800000000");
        assertEquals(View.GONE, login.findViewById(R.id.login_phone_commit).getVisibility());
        phone.setText("13800000000");
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_phone_commit).getVisibility());
    }

    @Test
    public void afterARotationTheLoginScreenShowsOneStepThatStillAsksForTheCode() throws Exception {
        ZaldarioServer server = TestSupport.server();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // recreate runs the activity through a configuration-change restart, as a rotation would.
        controller.recreate();
        // Draining the main looper runs anything the restart posted before the view tree is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        LoginActivity login = controller.get();
        // Exactly one child under login_content means the restart didn't stack a second step on
        // top of the restored one.
        assertEquals(1, ((ViewGroup) login.findViewById(R.id.login_content)).getChildCount());
        // Requesting a code on the recreated screen proves the restored step still works end to
        // end.
        askForCode(server, login, "13800000003");
    }
}
