/*
 * Walks the registration flow from the welcome screen under Robolectric against the test backend,
 * checking the profile stored on the server and which step the screen shows. openRegister clicks
 * the welcome screen's register button and builds the activity it started; enterPhoneAndCode types
 * a phone number, waits for the backend to issue a code for it, types that code and waits for the
 * nickname field. Steps that change right after a click are settled by idling the main looper,
 * while steps that wait on the backend are polled with TestSupport.waitUntil.
 */
package com.zaldario.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.protocol.CsProtocol;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Registering from the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /** From the welcome screen of a fresh start to the register flow. */
    private static RegisterActivity openRegister() {
        // A freshly set up MainActivity is clicked, and the intent it started is used to build
        // RegisterActivity.
        MainActivity welcome = Robolectric.buildActivity(MainActivity.class).setup().get();
        welcome.findViewById(R.id.btn_register).performClick();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    /** The phone and code steps, up to the nickname step. */
    private static void enterPhoneAndCode(RegisterActivity reg, ZaldarioServer server, String phone) throws Exception {
        ((EditText) reg.findViewById(R.id.edt_phone_number)).setText(phone);
        reg.findViewById(R.id.phone_commit).performClick();
        // The code is read from the backend's lastCode for this phone, so the test first waits
        // until one has been issued.
        TestSupport.waitUntil(() -> server.lastCode(phone) != null);
        ((EditText) reg.findViewById(R.id.edt_verify_code)).setText(server.lastCode(phone));
        TestSupport.waitUntil(() -> shown(reg, R.id.edt_nick));
    }

    private static boolean shown(Activity activity, int id) {
        // A missing view yields false instead of a NullPointerException, so waits can poll for a
        // step whose views are not inflated yet.
        return activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }

    private static void idle() {
        // Runs queued main-looper tasks so the next step's views are in place before the following
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewPhoneGoesThroughTheSixStepsToTheMainPages() throws Exception {
        ZaldarioServer server = TestSupport.server();
        String phone = "13700000001";
        RegisterActivity reg = openRegister();
        enterPhoneAndCode(reg, server, phone);

        ((EditText) reg.findViewById(R.id.edt_nick)).setText("新人甲");
        reg.findViewById(R.id.submit_nick_commit).performClick();
        TestSupport.waitUntil(() -> shown(reg, R.id.radio_girl));
        reg.findViewById(R.id.radio_girl).performClick();
        idle();
        ((GridView) reg.findViewById(R.id.job_gridview)).performItemClick(null, 0, 0);
        idle();
        GridView interests = (GridView) reg.findViewById(R.id.interest_gridview);
        interests.performItemClick(null, 0, 0);
        interests.performItemClick(null, 2, 2);
        reg.findViewById(R.id.reg_over).performClick();
        TestSupport.waitUntil(reg::isFinishing);

        // The profile is fetched from the server by the user id registered for this phone.
        CsProtocol.GetProfileResp profile = server.profile(server.userId(phone));
        assertEquals("新人甲", profile.getNickname());
        assertEquals(CsProtocol.GenderType.GENDER_FEMALE, profile.getGender());
        assertEquals("学生| ", profile.getTags());
        assertEquals("美食#美女", profile.getInterest());
        Intent toMain = shadowOf(reg).getNextStartedActivity();
        // The main screen must be started with set_from true and show its tab bar.
        assertTrue(toMain.getBooleanExtra("set_from", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertTrue(main.findViewById(R.id.radio_group_main_tab).isShown());
        main.findViewById(R.id.menu_mine).performClick();
        // The mine tab must show the new nickname once its data loads.
        TestSupport.waitUntil(() -> shown(main, R.id.mine_name)
                && "新人甲".equals(((TextView) main.findViewById(R.id.mine_name)).getText().toString()));
    }

    @Test
    public void aTakenNicknameIsRefusedAndTheStepStays() throws Exception {
        ZaldarioServer server = TestSupport.server();
        // A first user holds the nickname; the second login, with an empty nickname, is the one
        // registering.
        TestSupport.login("13700000002", "老用户");
        long userId = TestSupport.login("13700000003", "");
        UserProfile user = LocalData.getUserProfile();
        // The stored profile's reg step is set to the nickname step, so RegisterActivity opens
        // there directly.
        user.setRegStep(RegisterActivity.RegisterStep.STEP_INPUT_NICK.getValue());
        LocalData.setUserProfile(user);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        ((EditText) reg.findViewById(R.id.edt_nick)).setText("老用户");
        reg.findViewById(R.id.submit_nick_commit).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        // The refusal arrives as a toast; the nickname field stays, the screen keeps running and
        // the server nickname stays empty.
        assertEquals("昵称已被使用", ShadowToast.getTextOfLatestToast());
        assertTrue(reg.findViewById(R.id.edt_nick).isShown());
        assertFalse(reg.isFinishing());
        assertEquals("", server.profile(userId).getNickname());
    }

    @Test
    public void leavingAtTheNicknameStepAndComingBackResumesThere() throws Exception {
        ZaldarioServer server = TestSupport.server();
        RegisterActivity reg = openRegister();
        enterPhoneAndCode(reg, server, "13700000004");

        // Backing out finishes the screen; opening it again from the welcome screen must land on
        // the nickname step with no phone field.
        reg.onBackPressed();
        assertTrue(reg.isFinishing());

        RegisterActivity again = openRegister();
        assertTrue(again.findViewById(R.id.edt_nick).isShown());
        assertNull(again.findViewById(R.id.edt_phone_number));
    }
}
