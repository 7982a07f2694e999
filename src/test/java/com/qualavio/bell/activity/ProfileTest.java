/*
 * Tests the profile screens: the nickname edit and its return path up to the main tab, the phone
 * change with its SMS countdown, feedback, and the about screen's update check and agreement
 * links. Each test signs in as the first user against a reset backend, then walks from screen to
 * screen. `started` takes the intent that a tap launched, and `open` builds the next screen from
 * it. Results are delivered by hand with `receiveResult`, in the same order the app would deliver
 * them. Input is checked locally first, and the tests then confirm what the server kept.
 */
package com.qualavio.bell.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.app.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.Backend;

import static com.qualavio.bell.activity.MainShellTest.login;
import static com.qualavio.bell.activity.MainShellTest.started;
import static com.qualavio.bell.activity.MainShellTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs before each test, so every test starts signed in as 13800000001 with fresh server
     * state.
     */
    @Before
    public void setUp() {
        TestSupport.backend();
        login("13800000001");
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // `setup` runs create, start and resume, so any load started in `onCreate` is already
        // under way.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void nicknameIsCheckedSavedAndShownInPersonalDetail() {
        PersonalDetailActivity detail = open(PersonalDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonalDetailActivity.class));
        tap(detail, R.id.rl_nickname);
        Intent request = started(NickNameActivity.class);
        NickNameActivity nick = open(NickNameActivity.class, request);
        assertEquals("张三", text(nick, R.id.et_nickname));
        // Empty and 21 characters both fail with the same toast, so the rule covers both ends.
        for (String bad : new String[]{"", "一二三四五六七八九十一二三四五六七八九十一"}) {
            type(nick, R.id.et_nickname, bad);
            tap(nick, R.id.btn_save);
            TestSupport.waitForToast("请输入小于20字的昵称");
        }
        type(nick, R.id.et_nickname, "张小三");
        tap(nick, R.id.btn_save);
        TestSupport.waitFor("saved", nick::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(nick).getResultCode());
        // The server keeps the new name in `userName`.
        assertEquals("张小三", Backend.user("13800000001").optString("userName"));
        // Delivers the nickname screen's result to the detail screen, which then shows the saved
        // name.
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, null);
        TestSupport.waitFor("new nickname shown", () -> "张小三".equals(text(detail, R.id.tv_nickname)));
    }

    @Test
    public void nicknameChangedFromTheProfileTabShowsThereOnReturn() {
        MainTabActivity tab = MainShellTest.mainTab("13800000001").get();
        tab.findViewById(R.id.ll_user_info).performClick();
        Intent opened = started(PersonalDetailActivity.class);
        PersonalDetailActivity detail = open(PersonalDetailActivity.class, opened);
        tap(detail, R.id.rl_nickname);
        Intent request = started(NickNameActivity.class);
        NickNameActivity nick = open(NickNameActivity.class, request);
        type(nick, R.id.et_nickname, "张小三");
        tap(nick, R.id.btn_save);
        TestSupport.waitFor("saved", nick::isFinishing);
        // Each result is passed one level up: nickname to detail, then detail's own result to the
        // tab after its back button.
        shadowOf(detail).receiveResult(request, shadowOf(nick).getResultCode(), null);
        tap(detail, R.id.iv_left_btn);
        shadowOf(tab).receiveResult(opened, shadowOf(detail).getResultCode(), null);
        TestSupport.waitFor("new nickname on the tab", () -> "张小三".equals(text(tab, R.id.tv_nickname)));
    }

    @Test
    public void phoneChangeChecksInputSendsCodeWithCountdownAndUpdates() {
        PersonalDetailActivity detail = open(PersonalDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonalDetailActivity.class));
        tap(detail, R.id.rl_phone);
        MobilePhoneActivity m = open(MobilePhoneActivity.class, started(MobilePhoneActivity.class));
        // Columns: password, new phone, SMS code, expected toast. The first three rows each break
        // one local check. The last row passes those checks and is refused by the server for a
        // wrong password.
        String[][] bad = {{"12345", "13900000009", "123456", "请输入正确的原密码"}, {"123456", "1390000", "123456", "请输入正确的手机号"},
                {"123456", "13900000009", "123", "请输入正确的短信验证码"}, {"654321", "13900000009", "123456", "密码错误"}};
        for (String[] b : bad) {
            type(m, R.id.et_pwd, b[0]);
            type(m, R.id.et_mobilePhone, b[1]);
            type(m, R.id.et_smsCode, b[2]);
            tap(m, R.id.btn_save);
            TestSupport.waitForToast(b[3]);
        }
        type(m, R.id.et_mobilePhone, "13800000002");
        tap(m, R.id.tv_sms_code);
        // An already registered number fails to get a code, and the button goes straight back to
        // its retry text.
        TestSupport.waitForToast("短信验证码发送失败(该手机号已注册)");
        assertEquals("重新获取", text(m, R.id.tv_sms_code));
        type(m, R.id.et_mobilePhone, "13900000009");
        tap(m, R.id.tv_sms_code);
        TestSupport.waitForToast("短信验证码已发送");
        // While counting down, the button shows the seconds left and cannot be tapped.
        assertTrue(text(m, R.id.tv_sms_code).matches("\\d+s重新获取"));
        assertFalse(m.findViewById(R.id.tv_sms_code).isClickable());
        // 61 seconds of looper time is enough for the countdown to end and make the button
        // tappable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", text(m, R.id.tv_sms_code));
        type(m, R.id.et_pwd, "123456");
        // Reads the code the server issued to this phone and uses it with the correct password
        // (123456).
        type(m, R.id.et_smsCode, Backend.smsCode("13900000009", "4"));
        tap(m, R.id.btn_save);
        TestSupport.waitForToast("修改成功");
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // The account is now found under the new number with the same id, u1.
        assertEquals("u1", Backend.user("13900000009").optString("id"));
    }

    @Test
    public void feedbackIsCheckedAndKeptByTheServer() throws Exception {
        AboutActivity about = open(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        tap(about, R.id.rl_feedback);
        FeedBackActivity f = open(FeedBackActivity.class, started(FeedBackActivity.class));
        assertEquals("13800000001", text(f, R.id.et_phone));
        assertEquals("应用版本：V 1.1.29", text(f, R.id.tv_app_version));
        StringBuilder tooLong = new StringBuilder();
        // Appends two characters while the length is 200 or less, ending at 202, which is over the
        // limit.
        while (tooLong.length() <= 200) {
            tooLong.append("意见");
        }
        // Columns: message, phone, expected toast. Empty and 202-character messages share one
        // toast. A seven-digit phone fails separately.
        String[][] bad = {{"", "13800000001", "请输入小于200字的意见"}, {tooLong.toString(), "13800000001", "请输入小于200字的意见"},
                {"门口屏幕太暗", "1380000", "请输入正确的手机号"}};
        for (String[] b : bad) {
            type(f, R.id.et_msg, b[0]);
            type(f, R.id.et_phone, b[1]);
            tap(f, R.id.btn_save);
            TestSupport.waitForToast(b[2]);
        }
        // The message field still holds the last row's valid text, so only the phone is changed
        // before saving.
        type(f, R.id.et_phone, "13800000002");
        tap(f, R.id.btn_save);
        TestSupport.waitForToast("提交成功");
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        // The first feedback entry kept is this one, with the user, platform and version added.
        JSONObject kept = Backend.feedback().getJSONObject(0);
        assertEquals("门口屏幕太暗", kept.getString("msg"));
        assertEquals("13800000002", kept.getString("phone"));
        assertEquals("u1", kept.getString("userId"));
        assertEquals("Android", kept.getString("platform"));
        assertEquals("V 1.1.29", kept.getString("appVersion"));
        // with no session (the main screen opened by a push tap after a logout) the screen asks to log in and closes
        App.instance.setUser(null);
        tap(about, R.id.rl_feedback);
        FeedBackActivity out = open(FeedBackActivity.class, started(FeedBackActivity.class));
        TestSupport.waitForToast("请先登录");
        assertTrue(out.isFinishing());
    }

    @Test
    public void aboutShowsVersionChecksUpdateAndOpensAgreements() {
        AboutActivity about = open(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        assertEquals("V 1.1.29", text(about, R.id.tv_version));
        tap(about, R.id.rl_update);
        // Checking for updates first asks for write storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(about).getLastRequestedPermission().requestedPermissions[0]);
        about.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("暂无读写SD卡权限\n是否前往设置？", shadowOf(prompt).getMessage().toString());
        // The positive button leads to this app's details page in system settings.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        // Drains earlier started intents until the settings one is found.
        do {
            settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        assertEquals("package:com.qualavio.bell", settings.getDataString());

        // With permission granted, the check reaches the server: first no update, then a newer
        // version that the update dialog names in its title.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(about, R.id.rl_update);
        TestSupport.waitForToast("当前已是最新版本");
        Backend.setUpdate(66, "1.1.30", "http://api.example/files/bell-66.apk", "新功能");
        tap(about, R.id.rl_update);
        TestSupport.waitFor("update dialog", () -> "发现新版本 1.1.30".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        int[] links = {R.id.tv_privacy_policy, R.id.tv_platform_agreement, R.id.tv_access_control_agreement};
        // Indexed in step with `links`: the `type` extra each link passes to the web page screen.
        String[] types = {"privacyPolicy", "platformAgreement", "accessontrolAgreement"};
        for (int i = 0; i < links.length; i++) {
            tap(about, links[i]);
            Intent page = started(WebCommonActivity.class);
            assertEquals(types[i], page.getStringExtra("type"));
            assertFalse(open(WebCommonActivity.class, page).isFinishing());
        }
    }
}
