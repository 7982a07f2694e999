/*
 * Tests the main tab screen's home tiles and the profile flow. The backend is prepared before each
 * test, and MainShellTest's helpers open the tab for a phone and find started activities. For a
 * phone with an authenticated house, each tile starts its own screen. For a phone without one,
 * every tile shows a confirm dialog whose sure button starts AuthGuideActivity. The profile test
 * feeds the detail screen a picked PNG, checks the stored avatar URL, then logs out and checks the
 * session is gone in the app, the intercom and the server.
 */
package com.qualavio.bell.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.activity.AuthGuideActivity;
import com.qualavio.bell.activity.CallHistoryActivity;
import com.qualavio.bell.activity.HouseManageActivity;
import com.qualavio.bell.activity.LoginSynthesizeActivity;
import com.qualavio.bell.activity.MainTabActivity;
import com.qualavio.bell.activity.PersonalDetailActivity;
import com.qualavio.bell.activity.PwdMainActivity;
import com.qualavio.bell.activity.ReceCallManageActivity;
import com.qualavio.bell.app.App;
import com.qualavio.bell.view.dialog.SureCancelDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

import static com.qualavio.bell.activity.MainShellTest.mainTab;
import static com.qualavio.bell.activity.MainShellTest.started;
import static com.qualavio.bell.activity.MainShellTest.startedSoon;
import static com.qualavio.bell.activity.MainShellTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabTest {

    /**
     * The tiles in the order of the screens array in the first test, which pairs the two by index.
     */
    private static final int[] TILES = {R.id.ll_pwd, R.id.ll_call_setting, R.id.ll_house_manage, R.id.ll_call_record};

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void homeTilesOpenTheirScreensOnlyForAnAuthenticatedHouse() {
        MainTabActivity tab = mainTab("13800000001").get();
        Class<?>[] screens = {PwdMainActivity.class, ReceCallManageActivity.class, HouseManageActivity.class, CallHistoryActivity.class};
        for (int i = 0; i < TILES.length; i++) {
            tab.findViewById(TILES[i]).performClick();
            assertNotNull(started(screens[i].asSubclass(Activity.class)));
        }
        // Waits until the first phone's session has signed in to the intercom before the second
        // tab is opened.
        TestSupport.waitFor("intercom login", () -> EMClient.getInstance().getCurrentUser() != null);
        tab = mainTab("13800000003").get();
        // The tab for a phone without an authenticated house is expected to start the auth guide
        // on opening, before any tile is tapped.
        startedSoon(AuthGuideActivity.class);
        for (int tile : TILES) {
            tab.findViewById(tile).performClick();
            SureCancelDialog dialog = (SureCancelDialog) ShadowDialog.getLatestDialog();
            assertEquals("您未认证房屋，立即认证？", dialog.getContentView().getText().toString());
            // Nothing may open before the prompt is confirmed; the pin screen is the one checked
            // here.
            assertNull(started(PwdMainActivity.class));
            dialog.getSureView().performClick();
            assertNotNull(started(AuthGuideActivity.class));
        }
    }

    @Test
    public void profileShowsUserChangesAvatarAndLogsOut() throws Exception {
        MainTabActivity tab = mainTab("13800000001").get();
        TextView phone = tab.findViewById(R.id.tv_phone);
        TestSupport.waitFor("profile", () -> "13800000001".equals(phone.getText().toString()));
        assertEquals("张三", ((TextView) tab.findViewById(R.id.tv_nickname)).getText().toString());
        tab.findViewById(R.id.ll_user_info).performClick();
        PersonalDetailActivity detail = Robolectric.buildActivity(PersonalDetailActivity.class,
                started(PersonalDetailActivity.class)).setup().get();
        assertEquals("张三", ((TextView) detail.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("13800000001", ((TextView) detail.findViewById(R.id.tv_phone)).getText().toString());

        tap(detail, R.id.iv_photos);
        ShadowActivity.IntentForResult pick;
        // Takes started activities one by one, skipping any other start the avatar tap makes,
        // until the photo picker's request turns up.
        do {
            pick = shadowOf(detail).getNextStartedActivityForResult();
        } while (!pick.intent.getComponent().getClassName().endsWith("PhotoPickerActivity"));
        assertEquals(101, pick.requestCode);
        File image = new File(detail.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 40 by 40 PNG on disk, because the result hands the screen a file path, not
            // image data.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("CAMEAR_PATH", image.getPath()));
        TestSupport.waitForToast("修改成功");
        String url = Backend.user("13800000001").optString("image");
        // The server names a saved avatar avatar-<userId>-<sequence>.<imgFormat>, so the .png
        // ending shows the app sent the image as PNG.
        assertTrue(url, url.matches(".*/files/avatar-u1-.*\\.png"));
        TestSupport.waitFor("new avatar", () -> url.equals(App.instance.getLoginUser().getImage()));

        String token = App.instance.getLoginUser().getToken();
        tap(detail, R.id.btn_exit);
        // The confirm dialog is a fragment added with an empty tag and appears asynchronously, so
        // the test waits for it.
        TestSupport.waitFor("confirm dialog", () -> detail.getFragmentManager().findFragmentByTag("") != null);
        DialogFragment confirm = (DialogFragment) detail.getFragmentManager().findFragmentByTag("");
        assertEquals("确定要退出吗？", ((TextView) confirm.getView().findViewById(R.id.tv_dialog_make_sure_content)).getText().toString());
        confirm.getView().findViewById(R.id.tv_sure).performClick();
        TestSupport.waitFor("logout", () -> App.instance.getLoginUser() == null);
        assertNull(EMClient.getInstance().getCurrentUser());
        // Logout must also drop the token on the server, not only in the app and the intercom.
        assertTrue(!Backend.state().getJSONObject("tokens").has(token));
        assertTrue(tab.isFinishing() && detail.isFinishing());
        assertNotNull(started(LoginSynthesizeActivity.class));
    }
}
