package com.qualavio.bell.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.hyphenate.chat.EMClient;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainShellJobsTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /** The next started activity of this class (others, e.g. system settings, are skipped). */
    public static Intent started(Class<? extends Activity> cls) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Clicks a view; xUtils drops a click that comes within 300 ms (real time) of the one before. */
    public static void tap(Activity a, int id) {
        try {
            Thread.sleep(320);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        a.findViewById(id).performClick();
    }

    /** Logs in through the login screen and opens the main screen with the intent the login sends. */
    public static ActivityController<MainTabActivity> mainTab(String phone) {
        TestSupport.login(phone);
        return Robolectric.buildActivity(MainTabActivity.class, started(MainTabActivity.class)).setup();
    }

    @Test
    public void mainTabsFetchUserLogIntoIntercomAndFetchUnreadOnResume() {
        TestSupport.login("13800000001");
        String token = App.instance.getLoginUser().getToken();
        App.instance.getLoginUser().setUserName("");
        ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class, started(MainTabActivity.class)).setup();
        MainTabActivity tab = c.get();
        ViewPager pager = tab.findViewById(R.id.vp_main);
        tab.findViewById(R.id.tab_mine).performClick();
        assertEquals(2, pager.getCurrentItem());
        tab.findViewById(R.id.tab_msg).performClick();
        assertEquals(1, pager.getCurrentItem());
        tab.findViewById(R.id.tab_home).performClick();
        assertEquals(0, pager.getCurrentItem());
        TestSupport.waitFor("user detail", () -> "张三".equals(App.instance.getLoginUser().getUserName()));
        LoginUser user = App.instance.getLoginUser();
        assertEquals(token, user.getToken());
        assertEquals("h1", user.getHouseId());
        assertEquals(token, EMClient.getInstance().getCurrentUser());
        assertNull(started(AuthGuideActivity.class));
        // the unread count asked on resume finds the session gone: back to the login screen
        Backend.reset();
        c.pause().resume();
        TestSupport.waitFor("logout", () -> App.instance.getLoginUser() == null);
        assertNotNull(started(LoginSynthesizeActivity.class));
    }

    @Test
    public void userWithoutHouseGoesToAuthGuideAndCallResumeWithoutCallFails() {
        TestSupport.login("13800000003");
        Intent intent = started(MainTabActivity.class).putExtra("startContinue", "hx_voice_call_resume");
        ShadowToast.reset();
        Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        assertEquals(1, ShadowToast.shownToastCount());
        TestSupport.waitFor("auth guide", () -> started(AuthGuideActivity.class) != null);
        assertNull(EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void authenticateHouseLinksItAndMainTabFetchesTheUserAgain() {
        mainTab("13800000003");
        AuthGuideActivity guide = Robolectric.buildActivity(AuthGuideActivity.class, started(AuthGuideActivity.class)).setup().get();
        tap(guide, R.id.rl_member);
        TestSupport.waitForToast("如果您想绑定至房屋中的成员，请联系已绑定房屋的用户向您发起邀请。");
        tap(guide, R.id.rl_owner);
        assertTrue(guide.isFinishing());
        AuthHouseActivity auth = Robolectric.buildActivity(AuthHouseActivity.class, started(AuthHouseActivity.class)).setup().get();
        EditText code = auth.findViewById(R.id.et_auth_code);
        tap(auth, R.id.btn_sure);
        TestSupport.waitForToast("请输入房屋认证码");
        code.setText("999999");
        tap(auth, R.id.btn_sure);
        TestSupport.waitForToast("房屋认证码错误");
        assertFalse(auth.isFinishing());
        code.setText("201201");
        tap(auth, R.id.btn_sure);
        TestSupport.waitForToast("房屋认证成功");
        assertTrue(auth.isFinishing());
        assertEquals("h3", Backend.user("13800000003").optString("houseId"));
        TestSupport.waitFor("user again", () -> "h3".equals(App.instance.getLoginUser().getHouseId()));
        assertEquals("2号楼1单元201", App.instance.getLoginUser().getHouseName());
        assertEquals(App.instance.getLoginUser().getToken(), EMClient.getInstance().getCurrentUser());
    }
}
