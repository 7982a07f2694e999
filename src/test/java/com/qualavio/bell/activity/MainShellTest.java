/*
 * Covers the app shell after login: the tabbed main screen, the older home screen, house
 * authentication and the personal centre. Login goes through the login screen after a pause, so
 * the click is not dropped. Later screens are built from the intents the app started, found by
 * draining the started-activity queue until one of the wanted class appears. Results are handed
 * back with no data, so screens must refresh from the backend or the stored user. Asynchronous
 * answers, the intercom login and toasts are awaited with waitFor and waitForToast.
 */
package com.qualavio.bell.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hyphenate.chat.EMClient;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.view.dialog.SureCancelDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    @Before
    public void setUp() {
        // Runs before every test, so each starts with its own call to TestSupport.backend().
        TestSupport.backend();
    }

    /** The next started activity of this class (others, e.g. system settings, are skipped). */
    public static Intent started(Class<? extends Activity> cls) {
        Intent i;
        // Every intent read here leaves the queue, including those of other classes, so a later
        // call cannot find a screen an earlier call skipped. Null means the queue ran empty
        // without a match.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    /** xUtils drops an @Event click that comes within 300 ms (real time) of the one before. */
    static void pause() {
        try {
            // 320 ms leaves a 20 ms margin over the 300 ms window named above.
            Thread.sleep(320);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void tap(Activity a, int id) {
        TestSupport.click(a.findViewById(id));
    }

    /** Logs in through the login screen, also when someone is logged in already. */
    public static void login(String phone) {
        // Any logged-in user is cleared first, so the new login replaces it.
        if (App.instance.getLoginUser() != null) {
            App.instance.setUser(null);
        }
        pause();
        TestSupport.login(phone);
    }

    /** Waits for an activity of this class to be started. */
    public static Intent startedSoon(Class<? extends Activity> cls) {
        // A one-element array lets the lambda keep the intent it found. Each poll calls started,
        // which drains further along the queue until a match.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(cls.getSimpleName(), () -> (found[0] = started(cls)) != null);
        return found[0];
    }

    /** Logs in, opens the main screen with the intent the login sends and waits for its tabs' first answers. */
    public static ActivityController<MainTabActivity> mainTab(String phone) {
        login(phone);
        // With the stored name blanked, the wait below ends only once the nickname view has been
        // filled again.
        App.instance.getLoginUser().setUserName("");
        ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class, started(MainTabActivity.class)).setup();
        TextView nick = c.get().findViewById(R.id.tv_nickname);
        ListView notices = ((PullToRefreshListView) c.get().findViewById(R.id.ll_notice)).getRefreshableView();
        // More than one row means the pull header plus at least one notice.
        TestSupport.waitFor("profile and notices", () -> nick.length() > 0 && notices.getCount() > 1);
        return c;
    }

    @Test
    public void mainTabsFetchUserLogIntoIntercomAndFetchUnreadOnResume() {
        ActivityController<MainTabActivity> c = mainTab("13800000001");
        MainTabActivity tab = c.get();
        ViewPager pager = tab.findViewById(R.id.vp_main);
        tab.findViewById(R.id.tab_mine).performClick();
        // The tabs map to pager pages 2, 1 and 0 for mine, messages and home.
        assertEquals(2, pager.getCurrentItem());
        tab.findViewById(R.id.tab_msg).performClick();
        assertEquals(1, pager.getCurrentItem());
        tab.findViewById(R.id.tab_home).performClick();
        assertEquals(0, pager.getCurrentItem());
        LoginUser user = App.instance.getLoginUser();
        String token = user.getToken();
        // The intercom login is asynchronous and uses the user's token as its account; the token's
        // length of 32 is pinned next.
        TestSupport.waitFor("intercom login", () -> token.equals(EMClient.getInstance().getCurrentUser()));
        assertEquals(32, token.length());
        assertEquals("张三", user.getUserName());
        assertEquals("h1", user.getHouseId());
        // u1 has a house, so no authentication guide was started.
        assertNull(started(AuthGuideActivity.class));
        // the unread count asked on resume finds the session gone: back to the login screen
        Backend.reset();
        c.pause().resume();
        TestSupport.waitFor("logout", () -> App.instance.getLoginUser() == null);
        assertNotNull(started(LoginSynthesizeActivity.class));
    }

    /** First run: storage not yet allowed; once it is, both home screens check for an update. */
    @Test
    public void grantingStorageChecksForAnUpdate() {
        // An update with version code 66 is set on the backend before login.
        Backend.setUpdate(66, "1.1.30", "http://api.example/files/bell-66.apk", "新功能");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        login("13800000001");
        Activity[] screens = {Robolectric.buildActivity(MainTabActivity.class, started(MainTabActivity.class)).setup().get(),
                Robolectric.buildActivity(MainActivity.class).setup().get()};
        // The grant is made once, at application level, before the result is sent to each screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        for (Activity screen : screens) {
            assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            // Reset for each screen, so the wait sees only the dialog this screen opens and not
            // the previous one's.
            ShadowAlertDialog.reset();
            // The grant result is delivered directly with request code 1. The screen then checks
            // for an update and shows a dialog titled with the version name.
            screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
            TestSupport.waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "发现新版本 1.1.30".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        }
    }

    @Test
    public void userWithoutHouseGoesToAuthGuideAndCallResumeWithoutCallFails() {
        // u3 has no house after the fresh backend.
        login("13800000003");
        // The extra asks the main tab to resume a voice call while none is in progress.
        Intent intent = started(MainTabActivity.class).putExtra("startContinue", "hx_voice_call_resume");
        // Toasts are reset so the count below covers only this screen's start.
        ShadowToast.reset();
        Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        // no call to resume: the stand-in throws and the code shows its failure toast, whose text is blank in the code
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", ShadowToast.getTextOfLatestToast());
        startedSoon(AuthGuideActivity.class);
        // Without a house the user stays logged out of intercom.
        assertNull(EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void authenticateHouseLinksItAndMainTabFetchesTheUserAgain() {
        mainTab("13800000003");
        // The guide is started for u3, who has no house, so startedSoon waits until it appears.
        AuthGuideActivity guide = Robolectric.buildActivity(AuthGuideActivity.class, startedSoon(AuthGuideActivity.class)).setup().get();
        // The member entry only explains by toast that members join by invitation. The owner entry
        // finishes the guide and starts authentication.
        tap(guide, R.id.rl_member);
        TestSupport.waitForToast("如果您想绑定至房屋中的成员，请联系已绑定房屋的用户向您发起邀请。");
        tap(guide, R.id.rl_owner);
        assertTrue(guide.isFinishing());
        AuthHouseActivity auth = Robolectric.buildActivity(AuthHouseActivity.class, started(AuthHouseActivity.class)).setup().get();
        EditText code = auth.findViewById(R.id.et_auth_code);
        // Empty, wrong and right codes are tried in turn, each answered by its own toast. Only
        // 201201 finishes the screen.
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
        // The backend record is checked first, then the app's user, which changes only once it is
        // fetched again.
        assertEquals("h3", Backend.user("13800000003").optString("houseId"));
        TestSupport.waitFor("user again", () -> "h3".equals(App.instance.getLoginUser().getHouseId()));
        assertEquals("2号楼1单元201", App.instance.getLoginUser().getHouseName());
        // The intercom account is still the user's token after the refetch.
        assertEquals(App.instance.getLoginUser().getToken(), EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void oldHomeScreenShowsHouseUnreadDotAndOpensItsTiles() {
        login("13800000001");
        // Built directly, without a login intent; it loads u1's house name and unread state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView house = main.findViewById(R.id.tv_house_name);
        TestSupport.waitFor("house name", () -> "1号楼1单元101".equals(house.getText().toString()));
        TestSupport.waitFor("unread dot", () -> main.findViewById(R.id.tv_point).getVisibility() == View.VISIBLE);
        assertEquals(App.instance.getLoginUser().getToken(), EMClient.getInstance().getCurrentUser());
        // Tiles and screens are parallel arrays: tile i must start screens[i]. Two tiles each lead
        // to the personal centre and the notices.
        int[] tiles = {R.id.ll_my, R.id.rl_person_center, R.id.ll_msg, R.id.rl_msg, R.id.rl_password_open_door, R.id.rl_intercom};
        Class<?>[] screens = {PersonalCenterActivity.class, PersonalCenterActivity.class, NoticesActivity.class, NoticesActivity.class,
                PasswordOpenDoorActivity.class, ReceCallManageActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(main, tiles[i]);
            assertNotNull(started(screens[i].asSubclass(Activity.class)));
        }
        tap(main, R.id.rl_use_tips);
        assertEquals("guide", started(WebCommonActivity.class).getStringExtra("type"));

        login("13800000003");
        MainActivity none = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView noHouse = none.findViewById(R.id.tv_house_name);
        // Without a house, the name field shows the authentication prompt, and the screen starts
        // authentication by itself on opening.
        TestSupport.waitFor("auth prompt", () -> "立即认证房屋".equals(noHouse.getText().toString()));
        assertNotNull(started(AuthHouseActivity.class));
        // The intercom tile asks for confirmation instead of opening call management; confirming
        // starts authentication again.
        tap(none, R.id.rl_intercom);
        SureCancelDialog dialog = (SureCancelDialog) ShadowDialog.getLatestDialog();
        assertEquals("您未认证房屋，立即认证？", dialog.getContentView().getText().toString());
        assertNull(started(ReceCallManageActivity.class));
        dialog.getSureView().performClick();
        assertNotNull(started(AuthHouseActivity.class));
    }

    @Test
    public void personalCenterShowsUserOpensItsTilesAndAnEditOnReturn() {
        login("13800000003");
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // Read straight after setup, with no wait, so the name must come from the user stored at
        // login.
        assertEquals("王五", ((TextView) center.findViewById(R.id.tv_nickname)).getText().toString());
        tap(center, R.id.iv_photo);
        assertNotNull(started(PersonalDetailActivity.class));
        tap(center, R.id.tv_nickname);
        Intent opened = started(PersonalDetailActivity.class);
        // Photo and nickname both open the detail screen. The second intent is kept so its result
        // can be fed back to the centre.
        PersonalDetailActivity detail = Robolectric.buildActivity(PersonalDetailActivity.class, opened).setup().get();
        tap(detail, R.id.rl_nickname);
        Intent request = started(NickNameActivity.class);
        NickNameActivity nick = Robolectric.buildActivity(NickNameActivity.class, request).setup().get();
        ((EditText) nick.findViewById(R.id.et_nickname)).setText("王小五");
        tap(nick, R.id.btn_save);
        TestSupport.waitFor("saved", nick::isFinishing);
        // Results travel by hand, each with no data: from nickname to detail, then from the
        // detail's back button to the centre, which must show the new name on its own.
        shadowOf(detail).receiveResult(request, shadowOf(nick).getResultCode(), null);
        tap(detail, R.id.iv_left_btn);
        shadowOf(center).receiveResult(opened, shadowOf(detail).getResultCode(), null);
        TestSupport.waitFor("new nickname in the center", () -> "王小五".equals(((TextView) center.findViewById(R.id.tv_nickname)).getText().toString()));
        tap(center, R.id.rl_update);
        assertNotNull(started(AboutActivity.class));
        // With no house, house management first asks to authenticate. Setting a house id on the
        // stored user is enough for the same tile to open house management.
        tap(center, R.id.rl_house_manage);
        ((SureCancelDialog) ShadowDialog.getLatestDialog()).getSureView().performClick();
        assertNotNull(started(AuthHouseActivity.class));
        App.instance.getLoginUser().setHouseId("h3");
        tap(center, R.id.rl_house_manage);
        assertNotNull(started(HouseManageActivity.class));
        tap(center, R.id.iv_back);
        // The back icon finishes the centre.
        assertTrue(center.isFinishing());
    }
}
