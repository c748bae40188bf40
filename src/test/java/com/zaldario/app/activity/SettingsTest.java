/*
 * Drives the settings screens in Robolectric against the in-process test server and checks results
 * both in the server's stored profile and in local state. Each editor page is built from the
 * intent its parent started for a result and run. Its result intent is then fed back to the parent
 * by hand, as the system would return it. The profile test builds on its own earlier steps: the
 * nick held by the first account is what the second half collides with and finally takes. The QR
 * and logout tests each start from a fresh account made through the shared blog helpers.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.activity.setting.SelectedActivity;
import com.zaldario.app.activity.setting.SettingActivity;
import com.zaldario.app.activity.setting.SettingBirthdayActivity;
import com.zaldario.app.activity.setting.SettingEditActivity;
import com.zaldario.app.activity.setting.SettingHeadPicActivity;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.activity.setting.SettingQrcodeActivity;
import com.zaldario.app.activity.setting.SettingUniversityActivity;
import com.zaldario.app.custom.wheel.WheelView;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.GenderType;
import com.zaldario.protocol.CsProtocol.GetProfileResp;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.Consumer;

/** Editing my profile and head picture, my QR code, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps row on the profile editor, runs the editor it opens and hands its result back. */
    private static <T extends Activity> T edit(SettingInfoActivity info, int row, Class<T> editor, Consumer<T> use) {
        // The click must come first, because getNextStartedActivityForResult returns the request
        // the row just started. That same intent is passed back to receiveResult so the parent can
        // match the answer to its request.
        info.findViewById(row).performClick();
        Intent request = shadowOf(info).getNextStartedActivityForResult().intent;
        T page = Robolectric.buildActivity(editor, request).setup().get();
        use.accept(page);
        // RESULT_OK is sent whatever the editor set; only the data intent is taken from the
        // editor.
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        // Returning the editor lets a caller read its result intent afterwards, as the birthday
        // step does.
        return page;
    }

    @Test
    public void profileAndHeadPictureEditsReachTheBackendAndATakenNickShowsItsError() throws Exception {
        ZaldarioServer server = TestSupport.server();
        // The holder account keeps the nick that the second half later tries to take. The account
        // in me is made last, and its server profile is what the assertions read.
        UserProfile holder = user("13960000201", "已有的昵称");
        long me = user("13960000202", "改资料的人").getUserId();
        ActivityController<SettingInfoActivity> controller = Robolectric.buildActivity(SettingInfoActivity.class).setup();
        SettingInfoActivity info = controller.get();

        // The nick's arrival on the server is awaited only after this page is torn down, further
        // below.
        edit(info, R.id.lay_set_nick, SettingEditActivity.class, page -> {
            ((EditText) page.findViewById(R.id.set_edt_nick)).setText("新的昵称");
            page.findViewById(R.id.lay_right).performClick();
        });
        // List position 1 is the one the test expects to be stored as GENDER_FEMALE.
        edit(info, R.id.lay_set_gender, SelectedActivity.class,
                page -> page.<AdapterView<?>>findViewById(R.id.listview_gender).performItemClick(null, 1, 1));
        // The vocation list reuses the listview_gender id; position 0 is expected to come back as
        // the tag text "学生|".
        edit(info, R.id.lay_set_vocation, SelectedActivity.class,
                page -> page.<AdapterView<?>>findViewById(R.id.listview_gender).performItemClick(null, 0, 0));
        SettingBirthdayActivity birthday = edit(info, R.id.lay_set_birthday, SettingBirthdayActivity.class, page -> {
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            // The index is built from the current year, so the test keeps working as years pass.
            // It takes item 0 of the year wheel to be 120 years back, which makes index 1996 -
            // thisYear + 120 land on 1996.
            page.<WheelView>findViewById(R.id.wheel_year).setCurrentItem(1996 - thisYear + 120);
            // The month and day wheels count from zero, so item 1 is February and item 28 is the
            // 29th. That picks February 29, which 1996 has as a leap year.
            page.<WheelView>findViewById(R.id.wheel_month).setCurrentItem(1);
            page.<WheelView>findViewById(R.id.wheel_day).setCurrentItem(28);
            page.findViewById(R.id.lay_right).performClick();
        });
        long picked = shadowOf(birthday).getResultIntent().getLongExtra("regBirthday", 0);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(picked);
        // Both sides are packed as year * 10000 + month * 100 + day, so the expected value is
        // 19960229. Calendar.MONTH counts from zero, hence the + 1.
        assertEquals(1996 * 10000 + 2 * 100 + 29,
                date.get(Calendar.YEAR) * 10000 + (date.get(Calendar.MONTH) + 1) * 100 + date.get(Calendar.DAY_OF_MONTH));
        // Typing "复旦" and taking the first suggestion is expected to store the full name "复旦大学" as
        // the org name.
        edit(info, R.id.lay_set_university, SettingUniversityActivity.class, page -> {
            ((EditText) page.findViewById(R.id.set_edt_university)).setText("复旦");
            page.<AdapterView<?>>findViewById(R.id.search_list).performItemClick(null, 0, 0);
            page.findViewById(R.id.lay_right).performClick();
        });
        // The old URL is read first so the wait below can tell when the upload has replaced it.
        String oldHead = server.profile(me).getHeadPicUrl();
        info.findViewById(R.id.lay_set_head).performClick();
        Intent toPicker = shadowOf(info).getNextStartedActivityForResult().intent;
        SettingHeadPicActivity picker = Robolectric.buildActivity(SettingHeadPicActivity.class, toPicker).setup().get();
        // Taking a picture starts a camera request. The test answers it with an 80 by 60 bitmap in
        // the "data" extra, where a camera puts its thumbnail, then forwards the picker's result
        // to the info page.
        picker.findViewById(R.id.btn_take_picture).performClick();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
        shadowOf(info).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // There are two waits: first the server gets a new head URL, then the locally stored
        // profile's logo catches up to that same URL.
        TestSupport.waitUntil(() -> !oldHead.equals(server.profile(me).getHeadPicUrl()));
        TestSupport.waitUntil(() -> LocalData.getUserProfile().getUserLogo()
                .equals(server.profile(me).getHeadPicUrl()));
        // The remaining field checks are made only after this page has gone through pause, stop
        // and destroy.
        controller.pause().stop().destroy();

        // The other fields are read only once the nick has arrived.
        TestSupport.waitUntil(() -> server.profile(me).getNickname().equals("新的昵称"));
        GetProfileResp profile = server.profile(me);
        assertEquals(GenderType.GENDER_FEMALE, profile.getGender());
        assertEquals(picked, profile.getBirthday());
        assertEquals("复旦大学", profile.getOrgName());
        assertEquals("学生|", profile.getTags());

        // A second info page tries to take the holder's nick.
        ActivityController<SettingInfoActivity> again = Robolectric.buildActivity(SettingInfoActivity.class).setup();
        edit(again.get(), R.id.lay_set_nick, SettingEditActivity.class, page -> {
            ((EditText) page.findViewById(R.id.set_edt_nick)).setText("已有的昵称");
            page.findViewById(R.id.lay_right).performClick();
        });
        // The expected message is looked up on the live page before it is destroyed, since
        // getErrorString is called on the activity.
        String error = again.get().getErrorString(ErrorCode.ERR_USED_NICKNAME);
        again.pause().stop().destroy();
        // The rejection shows up as a toast after the page is gone, and the server keeps the
        // earlier nick.
        TestSupport.waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新的昵称", server.profile(me).getNickname());

        // Once the nick is given up, leaving the page unchanged sends the stored, unconfirmed edit again.
        call(holder, Command.SET_PROFILE_REQ, b -> b.getSetProfileReqBuilder().setNickname("让出的昵称"));
        Robolectric.buildActivity(SettingInfoActivity.class).setup().pause().stop().destroy();
        TestSupport.waitUntil(() -> server.profile(me).getNickname().equals("已有的昵称"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theQrCodeDecodesToMyUserUriAndIsSaved() throws Exception {
        UserProfile me = user("13960000211", "二维码主人");
        SettingQrcodeActivity qr = Robolectric.buildActivity(SettingQrcodeActivity.class).setup().get();
        // The QR image is read straight off the ImageView's drawable, so the page must have built
        // it during setup.
        Bitmap code = ((BitmapDrawable) qr.<ImageView>findViewById(R.id.img_my_qrcode).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // Pixels are handed to RGBLuminanceSource as packed ARGB ints. TRY_HARDER tells ZXing to
        // spend more effort finding the code.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText();
        assertEquals("zaldario://" + me.getUserId(), text);
        // This only checks that the folder holds at least one file, not which one.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "lidynast/pic").list().length > 0);
    }

    @Test
    public void logOutEndsOnTheWelcomeScreenWithNoSession() throws Exception {
        user("13960000221", "要退出的人");
        // The page gets the user's nick through the "regNick" extra.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("regNick", "要退出的人")).setup().get();
        setting.findViewById(R.id.lay_setting_logout).performClick();

        // Logout is checked three ways: the session flag, a LOGOUT_USER broadcast seen by the
        // application, and the next started activity.
        assertFalse(CommonUtil.isSessionAlive());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zaldario.app.action.LOGOUT_USER".equals(i.getAction())));
        Intent exit = shadowOf(setting).getNextStartedActivity();
        // MainActivity started with "exit" set is expected to show the register button and hide
        // the tab bar, which is the logged-out start screen.
        assertTrue(exit.getBooleanExtra("exit", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, exit).setup().get();
        assertTrue(main.findViewById(R.id.btn_register).isShown());
        assertFalse(main.findViewById(R.id.radio_group_main_tab).isShown());
    }
}
