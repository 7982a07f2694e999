package com.qualavio.bell.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.LoginUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account: logging in, registering and passwords, through the app's own screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Runs before each test, so one test's registrations and password changes never carry into
        // the next.
        TestSupport.backend();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so its views and
        // listeners are in place.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The login screen as the guide's start button opens it. */
    private static LoginSynthesizeActivity loginScreen() {
        return open(LoginSynthesizeActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginSynthesizeActivity.class));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** xUtils drops a click that comes within 300 ms of the one before, as a double tap. */
    private static void click(Activity screen, int id) {
        // Each call therefore costs about 310 ms of wall time.
        TestSupport.click(screen.findViewById(id));
    }

    /** The class name of the screen this one opened next. */
    private static String next(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so calling it again gives the
        // following one or null.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private static LoginSynthesizeActivity pwdLogin(String phone, String pwd) {
        LoginSynthesizeActivity login = loginScreen();
        type(login, R.id.et_by_pwd_phone, phone);
        type(login, R.id.et_by_pwd_pwd, pwd);
        // The agreement box must be ticked, or the login screen stops at its privacy-policy toast,
        // as the first test shows.
        click(login, R.id.cb_agree);
        click(login, R.id.btn_login);
        return login;
    }

    private static void assertLoggedIn(LoginSynthesizeActivity login, String phone) {
        // The login answer comes on an xUtils thread, so this polls rather than checking once.
        TestSupport.waitFor("login of " + phone, () -> App.instance.getLoginUser() != null);
        assertEquals(phone, App.instance.getLoginUser().getMobilePhone());
        assertEquals(MainTabActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
    }

    /** The screen's own check showed this toast. */
    private static void assertToast(String text) {
        // Idles the main looper so any queued work has run before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Clearing the record means the next assertToast cannot pass on this same toast if the
        // screen shows nothing new.
        ShadowToast.reset();
    }

    /** Taps the screen's SMS button and returns the code the backend "sent". */
    private static String smsCode(Activity screen, String phone, String codeType, String toast) {
        click(screen, R.id.tv_sms_code);
        TestSupport.waitForToast(toast);
        assertTrue(((TextView) screen.findViewById(R.id.tv_sms_code)).getText().toString().endsWith("s重新获取"));
        // The backend keeps the code it "sent" for each phone and purpose; these tests use "1" for
        // registering, "2" for SMS login and "3" for password resets.
        return Backend.smsCode(phone, codeType);
    }

    @Test
    public void loginWithPhoneAndPasswordAfterTheAgreementAndInputChecks() throws Exception {
        LoginSynthesizeActivity login = loginScreen();
        // This phone has ten digits, one short, but the agreement check runs first, so the phone
        // error only shows once the box is ticked.
        type(login, R.id.et_by_pwd_phone, "1380000000");
        type(login, R.id.et_by_pwd_pwd, "12345");
        click(login, R.id.btn_login);
        assertToast("请阅读并同意隐私政策及协议");
        click(login, R.id.cb_agree);
        click(login, R.id.btn_login);
        assertToast("请输入正确的手机号");
        type(login, R.id.et_by_pwd_phone, "13800000001");
        click(login, R.id.btn_login);
        // Both 5 and 16 characters are refused, while 6 passes below.
        assertToast("请输入正确的密码");
        type(login, R.id.et_by_pwd_pwd, "1234567890123456");
        click(login, R.id.btn_login);
        assertToast("请输入正确的密码");
        type(login, R.id.et_by_pwd_pwd, "123456");
        click(login, R.id.btn_login);
        assertLoggedIn(login, "13800000001");
        LoginUser user = App.instance.getLoginUser();
        assertEquals("u1", user.getId());
        assertEquals("h1", user.getHouseId());
        assertEquals("张三", user.getUserName());
        assertTrue(Backend.state().getJSONObject("tokens").has(user.getToken()));
    }

    @Test
    public void smsLoginCreatesTheAccountOfANewPhone() throws Exception {
        String phone = "13900000009";
        LoginSynthesizeActivity login = loginScreen();
        TabLayout tabs = login.findViewById(R.id.tl_main);
        // Tab 1 switches the form to phone-and-code login, which uses the et_by_code fields.
        tabs.getTabAt(1).select();
        type(login, R.id.et_by_code_phone, phone);
        String code = smsCode(login, phone, "2", "短信验证码已发送");
        type(login, R.id.et_by_code_code, code);
        click(login, R.id.cb_agree);
        click(login, R.id.btn_login);
        assertLoggedIn(login, phone);
        assertEquals(Backend.user(phone).getString("id"), App.instance.getLoginUser().getId());
    }

    @Test
    public void registerWithSmsCodeThenLogIn() throws Exception {
        String phone = "13900000008";
        RegistActivity regist = open(RegistActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class));
        type(regist, R.id.et_phone, phone);
        type(regist, R.id.et_login_code, smsCode(regist, phone, "1", "验证码已发送"));
        type(regist, R.id.et_new_pwd, "abc12345");
        click(regist, R.id.btn_regist);
        TestSupport.waitForToast("注册成功");
        // Registering leads back to the login screen without logging in, so the test logs in by
        // password itself.
        assertEquals(LoginSynthesizeActivity.class.getName(), next(regist));
        assertLoggedIn(pwdLogin(phone, "abc12345"), phone);
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() {
        String phone = "13800000002";
        LoginSynthesizeActivity login = loginScreen();
        click(login, R.id.tv_forget_pwd);
        // The forget screen is built from the very intent the login screen fired, so it gets what
        // the app really passes.
        ForgetpwdActivity forget = open(ForgetpwdActivity.class, shadowOf(login).getNextStartedActivity());
        type(forget, R.id.et_login_name, phone);
        type(forget, R.id.et_login_code, smsCode(forget, phone, "3", "验证码已发送"));
        type(forget, R.id.et_new_pwd, "654321");
        click(forget, R.id.btn_sure);
        TestSupport.waitForToast("重置密码成功");
        assertEquals(LoginSynthesizeActivity.class.getName(), next(forget));
        assertLoggedIn(pwdLogin(phone, "654321"), phone);
    }

    @Test
    public void loggedInUserResetsPasswordBySmsCode() {
        TestSupport.login("13800000001");
        ResetPwdBySmsCodeActivity reset = open(ResetPwdBySmsCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResetPwdBySmsCodeActivity.class));
        assertTrue(((TextView) reset.findViewById(R.id.tv_phone)).getText().toString().contains("13800000001"));
        type(reset, R.id.et_smsCode, smsCode(reset, "13800000001", "3", "验证码已发送"));
        type(reset, R.id.et_newpwd, "654321");
        type(reset, R.id.et_newpwd2, "654320");
        click(reset, R.id.btn_sure);
        // The mismatch is caught on the screen, so assertToast reads it without waiting for the
        // server.
        assertToast("两次密码输入不一致，请重新输入");
        type(reset, R.id.et_newpwd2, "654321");
        click(reset, R.id.btn_sure);
        TestSupport.waitForToast("重置密码成功");
        assertEquals(LoginSynthesizeActivity.class.getName(), next(reset));
        // assertLoggedIn waits for a non-null user, so the old session is cleared first; otherwise
        // the wait would end before the new login answered.
        App.instance.setUser(null);
        assertLoggedIn(pwdLogin("13800000001", "654321"), "13800000001");
    }

    @Test
    public void passwordChangedWithTheOldOneClosesEveryScreen() {
        TestSupport.login("13800000001");
        // About stands for another open screen, which the password change must finish as well.
        AboutActivity about = open(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        ResetPwdActivity reset = open(ResetPwdActivity.class, new Intent(RuntimeEnvironment.getApplication(), ResetPwdActivity.class));
        type(reset, R.id.et_oldpwd, "123456");
        type(reset, R.id.et_newpwd, "abcdefg");
        type(reset, R.id.et_newpwd2, "abcdefg");
        click(reset, R.id.btn_sure);
        TestSupport.waitForToast("密码修改成功");
        assertNull(App.instance.getLoginUser());
        assertTrue(about.isFinishing());
        assertTrue(reset.isFinishing());
        assertEquals(LoginSynthesizeActivity.class.getName(), next(reset));
        assertLoggedIn(pwdLogin("13800000001", "abcdefg"), "13800000001");
    }

    @Test
    public void wrongPasswordOrCodeShowsTheServerMessageAndBadPhonesStayLocal() {
        // A seven-character password passes the screen's length check, so the server rejects it
        // and the toast carries its message.
        pwdLogin("13800000001", "1234567");
        TestSupport.waitForToast("登录失败：手机号或密码错误");
        LoginSynthesizeActivity login = loginScreen();
        login.<TabLayout>findViewById(R.id.tl_main).getTabAt(1).select();
        type(login, R.id.et_by_code_phone, "13800000003");
        type(login, R.id.et_by_code_code, "000000");
        click(login, R.id.cb_agree);
        click(login, R.id.btn_login);
        TestSupport.waitForToast("登录失败：验证码错误");
        assertNull(App.instance.getLoginUser());

        // From here on every phone fails locally, first a ten-digit number and then one starting
        // with 2, so no SMS request reaches the backend.
        type(login, R.id.et_by_code_phone, "1380000000");
        click(login, R.id.tv_sms_code);
        assertToast("请输入正确的手机号");
        ForgetpwdActivity forget = open(ForgetpwdActivity.class, new Intent(RuntimeEnvironment.getApplication(), ForgetpwdActivity.class));
        type(forget, R.id.et_login_name, "23800000001");
        click(forget, R.id.tv_sms_code);
        assertToast("请输入正确的手机号");
        // Neither phone has a stored code, which shows the checks stopped before any request.
        assertNull(Backend.smsCode("1380000000"));
        assertNull(Backend.smsCode("23800000001"));
    }
}
