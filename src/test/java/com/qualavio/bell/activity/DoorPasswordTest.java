/*
 * Tests the door password screens under Robolectric against the test backend. These are the tabbed
 * list of permanent and visitor passwords, the permanent reset screen, the visitor add screen,
 * sharing and deleting, and the older separate screens. Each test logs a user in, builds a screen
 * and waits for its loads through the item lists the activity exposes. Screens started for a
 * result are built from the recorded intent, and their result goes back through receiveResult,
 * which makes the list screen reload.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jungly.gridpasswordview.GridPasswordView;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.app.App;
import com.qualavio.bell.view.dialog.SureCancelDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import backend.Backend;

import static com.qualavio.bell.activity.PayTest.click;
import static com.qualavio.bell.activity.PayTest.post;
import static com.qualavio.bell.TestSupport.waitFor;
import static com.qualavio.bell.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoorPasswordTest {

    /**
     * Gets a new view for record i straight from the adapter, past the header views. It shows the
     * adapter's data at once, with no layout or scrolling.
     */
    private static View row(PullToRefreshListView list, int i) {
        ListView lv = list.getRefreshableView();
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Joins the four digit cells, so cells 1, 2, 3, 4 give 1234.
     */
    private static String digits(View v) {
        return text(v, R.id.tv_pwd_1) + text(v, R.id.tv_pwd_2) + text(v, R.id.tv_pwd_3) + text(v, R.id.tv_pwd_4);
    }

    private static int noPay(View row) {
        return row.findViewById(R.id.tv_no_pay_msg).getVisibility();
    }

    private static void u1() {
        TestSupport.backend();
        TestSupport.login("13800000001");
    }

    /**
     * Polls until both item lists reach the given sizes, since the screen loads them
     * asynchronously.
     */
    private static PwdMainActivity pwdMain(int permanent, int visitor) {
        PwdMainActivity main = Robolectric.buildActivity(PwdMainActivity.class).setup().get();
        waitFor("passwords", () -> main.permanentPwdItems.size() == permanent && main.visitorPwdItems.size() == visitor);
        return main;
    }

    /**
     * Adds a visitor password straight to the backend through PayTest.post and requires status
     * 2000. Tests use it to change data before a screen reloads.
     */
    private static void visitorPwd(String houseId, String password) throws Exception {
        assertEquals("2000", post("accessControl/addTemporaryPwd", "houseId", houseId, "password", password,
                "startTime", "2030-01-01 08:00:00", "endTime", "2030-01-02 08:00:00", "openNum", "2").getString("status"));
    }

    @Test
    public void passwordScreenListsBothKindsAndReloads() throws Exception {
        // This owner has two houses, the first paid and the second not, as the not-paid notices
        // show, plus one visitor password.
        PayTest.ownerOfBilledHouse();
        PwdMainActivity main = pwdMain(2, 1);
        View h1 = row(main.permanentPwdList, 0), h2 = row(main.permanentPwdList, 1);
        assertEquals("1号楼1单元101", text(h1, R.id.tv_house_name));
        assertEquals("1234", digits(h1));
        assertTrue(digits(h2).matches("\\d{4}"));
        assertEquals(View.GONE + "/" + View.VISIBLE, noPay(h1) + "/" + noPay(h2));
        View p1 = row(main.visitorPwdList, 0);
        assertEquals("4321", digits(p1));
        assertEquals("2024-05-01 08:00:00 至 2030-05-01 20:00:00", text(p1, R.id.tv_useful_life));
        assertEquals("3次", text(p1, R.id.tv_open_num));

        TabLayout tabs = main.findViewById(R.id.tl_main);
        // The visitor list starts hidden. Tab 1 swaps which list is visible, and tab 0 swaps back.
        assertEquals(View.GONE, main.visitorPwdList.getVisibility());
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE + "/" + View.GONE, main.visitorPwdList.getVisibility() + "/" + main.permanentPwdList.getVisibility());
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, main.permanentPwdList.getVisibility());

        // Paying the second house and adding a visitor password change both lists before the
        // pulls. The counts read right after the pulls include header and footer views, so 1 is a
        // header alone and 2 a header plus footer.
        Backend.markPaid("h2");
        visitorPwd("h2", "2580");
        main.permanentPwdList.pullFromStart();
        main.visitorPwdList.pullFromStart();
        // both lists stand emptied while they reload (the visitor list keeps its footer)
        assertEquals(1 + "/" + 2, main.permanentPwdList.getRefreshableView().getCount() + "/" + main.visitorPwdList.getRefreshableView().getCount());
        // The reload is done when the visitor list holds two passwords and the second house counts
        // as paid. The new visitor password shows first.
        waitFor("reload", () -> main.visitorPwdItems.size() == 2 && main.permanentPwdItems.size() == 2
                && main.permanentPwdItems.get(1).getIsPay() == 1);
        assertEquals(View.GONE, noPay(row(main.permanentPwdList, 1)));
        assertEquals("2580", digits(row(main.visitorPwdList, 0)));
    }

    @Test
    public void resetPermanentPasswordShowsInTheList() throws Exception {
        u1();
        PwdMainActivity main = pwdMain(1, 1);
        // The set link starts the reset screen for a result with request code 1002. Building it
        // from that intent gives it the house it shows.
        row(main.permanentPwdList, 0).findViewById(R.id.tv_set).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        PermanentResetActivity reset = Robolectric.buildActivity(PermanentResetActivity.class, started.intent).setup().get();
        assertEquals("1号楼1单元101", text(reset.getWindow().getDecorView(), R.id.tv_house_name));
        // The GridPasswordView's first child is its input. Three digits are refused with a toast,
        // and four digits save.
        EditText input = (EditText) ((GridPasswordView) reset.findViewById(R.id.pswView)).getChildAt(0);
        input.setText("987");
        click(reset.findViewById(R.id.btn_save));
        assertEquals("请输入正确的4位数密码", ShadowToast.getTextOfLatestToast());
        input.setText("9876");
        click(reset.findViewById(R.id.btn_save));
        waitForToast("密码修改成功");
        assertTrue(reset.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        // RESULT_OK sent back makes the list reload, and the wait passes once the new password is
        // in the item list.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor("new password", () -> main.permanentPwdItems.size() == 1
                && main.permanentPwdItems.get(0).getPassword().equals("9876"));
        assertEquals("9876", digits(row(main.permanentPwdList, 0)));

        // Without extras the reset screen finishes at once and shows its missing-data toast.
        assertTrue(Robolectric.buildActivity(PermanentResetActivity.class).setup().get().isFinishing());
        assertEquals("缺少必要的数据", ShadowToast.getTextOfLatestToast());
    }

    /** Sets the open time picker to the day of c at 00:00 and confirms. */
    private static void pick(Calendar c) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup wheels = d.findViewById(R.id.timepicker);
        // The five wheels are year, month, day, hour and minute. Calendar months start at 0, so a
        // Calendar.MONTH of 4 becomes wheel value 5.
        int[] v = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0, 0};
        for (int i = 0; i < v.length; i++) {
            ((NumberPicker) wheels.getChildAt(i)).setValue(v[i]);
        }
        d.findViewById(R.id.tv_finish).performClick();
    }

    @Test
    public void addVisitorPasswordChecksAndShowsInTheList() throws Exception {
        PayTest.ownerOfBilledHouse();
        PwdMainActivity main = pwdMain(2, 1);
        ((TabLayout) main.findViewById(R.id.tl_main)).getTabAt(1).select();
        // The add button starts the add screen for a result with request code 1003.
        click(main.findViewById(R.id.rl_add_visitor_pwd));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        AddVisitorPwdActivity add = Robolectric.buildActivity(AddVisitorPwdActivity.class, started.intent).setup().get();
        TextView house = add.findViewById(R.id.tv_houseName);
        // The house label fills in asynchronously with the first house. Position 1 in the dialog's
        // list picks the second house.
        waitFor("houses", () -> house.getText().toString().equals("1号楼1单元101"));
        click(house);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        assertEquals("1号楼1单元102", house.getText().toString());

        // Start is tomorrow and end a year ahead, both picked at midnight. Each label reads its
        // day as yyyy-MM-dd followed by 00:00.
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        end.add(Calendar.YEAR, 1);
        click(add.findViewById(R.id.tv_start_time));
        pick(start);
        click(add.findViewById(R.id.tv_end_time));
        pick(end);
        View screen = add.getWindow().getDecorView();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String startText = day.format(start.getTime()) + " 00:00";
        assertEquals(startText, text(screen, R.id.tv_start_time));
        assertEquals(day.format(end.getTime()) + " 00:00", text(screen, R.id.tv_end_time));

        // The password is four digits with no leading 0. A refresh can draw the same digits, so it
        // is pressed up to five times until they change.
        String first = digits(screen);
        assertTrue(first.matches("[1-9]\\d{3}"));
        for (int i = 0; i < 5 && digits(screen).equals(first); i++) {
            click(add.findViewById(R.id.iv_refresh));
        }
        String pwd = digits(screen);
        assertNotEquals(first, pwd);

        EditText openNum = add.findViewById(R.id.et_open_num);
        // An empty field, 0 and 11 are each refused with their own toast. Then 10, the highest
        // accepted, saves.
        for (String[] check : new String[][]{{"", "请输入正确的开门次数"}, {"0", "开门次数须大于0"}, {"11", "临时密码开门次数不能大于10"}}) {
            openNum.setText(check[0]);
            click(add.findViewById(R.id.btn_save));
            assertEquals(check[1], ShadowToast.getTextOfLatestToast());
        }
        openNum.setText("10");
        click(add.findViewById(R.id.btn_save));
        waitForToast("临时密码添加成功");
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // After the result the list reloads, and the new password shows first with the chosen
        // house and 10 opens.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor("new visitor password", () -> main.visitorPwdItems.size() == 2);
        View added = row(main.visitorPwdList, 0);
        assertEquals(pwd, digits(added));
        assertEquals("1号楼1单元102", text(added, R.id.tv_house_name));
        assertEquals("10次", text(added, R.id.tv_open_num));

        // This user has no house: the add screen toasts that none was found, the house click picks
        // none, and saving asks for a house.
        App.instance.setUser(null);
        TestSupport.login("13800000003");
        AddVisitorPwdActivity noHouse = Robolectric.buildActivity(AddVisitorPwdActivity.class).setup().get();
        waitForToast("未获取到房屋信息");
        click(noHouse.findViewById(R.id.tv_houseName));
        click(noHouse.findViewById(R.id.btn_save));
        assertEquals("请选择房屋", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOrDeleteVisitorPassword() throws Exception {
        u1();
        PwdMainActivity main = pwdMain(1, 1);
        View p1 = row(main.visitorPwdList, 0);
        // Sharing records a text holding the password and the SHARE_MEDIA.WEIXIN platform.
        p1.findViewById(R.id.tv_share).performClick();
        assertEquals("您的访客密码是:4321", ShareAction.getLastSharedText());
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.getLastSharedPlatform());

        // The first delete is cancelled and its dialog closes. The second is confirmed, which
        // empties both the adapter and the backend's tempPwds array.
        p1.findViewById(R.id.tv_del).performClick();
        SureCancelDialog ask = (SureCancelDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认删除访客临时密码？", ask.getContentView().getText().toString());
        ask.getCancelView().performClick();
        assertFalse(ask.isShowing());
        p1.findViewById(R.id.tv_del).performClick();
        ((SureCancelDialog) ShadowDialog.getLatestDialog()).getSureView().performClick();
        waitForToast("密码已删除");
        assertEquals(0, main.visitorPwdAdapter.getCount());
        assertEquals(0, Backend.state().getJSONArray("tempPwds").length());
    }

    @Test
    public void olderPasswordScreens() throws Exception {
        u1();
        PasswordOpenDoorActivity door = Robolectric.buildActivity(PasswordOpenDoorActivity.class).setup().get();
        assertEquals("密码设置", text(door.getWindow().getDecorView(), R.id.tv_title));
        // Each entry click queues the intent it starts. The loop drains any others, so the check
        // shows the coercion entry starts nothing.
        click(door.findViewById(R.id.ll_permanent));
        Intent permanent = shadowOf(door).getNextStartedActivity();
        click(door.findViewById(R.id.ll_visitor));
        Intent visitor = shadowOf(door).getNextStartedActivity();
        while (shadowOf(door).getNextStartedActivity() != null) {
        }
        click(door.findViewById(R.id.ll_coercion));
        assertEquals(null, shadowOf(door).getNextStartedActivity());

        // A pull from start empties the list to its header alone (count 1), and then the reload
        // brings back the one password.
        PermanentPwdActivity perm = Robolectric.buildActivity(PermanentPwdActivity.class, permanent).setup().get();
        waitFor("permanent", () -> perm.pwdList.size() == 1);
        assertEquals("1234", digits(row(perm.listView, 0)));
        perm.listView.pullFromStart();
        assertEquals(1, perm.listView.getRefreshableView().getCount());
        waitFor("permanent again", () -> perm.pwdList.size() == 1);

        VisitorPwdActivity vis = Robolectric.buildActivity(VisitorPwdActivity.class, visitor).setup().get();
        waitFor("visitor", () -> vis.visitors.size() == 1);
        assertEquals("4321", digits(row(vis.listView, 0)));
        vis.listView.pullFromStart();
        assertEquals(1, vis.listView.getRefreshableView().getCount());
        waitFor("visitor again", () -> vis.visitors.size() == 1);
        // The right button starts the add screen with request code 100. The assert joins class
        // name and code into one string.
        assertEquals(View.VISIBLE, vis.rightButton.getVisibility());
        click(vis.rightButton);
        ShadowActivity.IntentForResult add = shadowOf(vis).getNextStartedActivityForResult();
        assertEquals(AddVisitorPwdActivity.class.getName() + 100, add.intent.getComponent().getClassName() + add.requestCode);
        // After the result goes back and the list reloads, the password added on the backend shows
        // first.
        visitorPwd("h1", "1357");
        shadowOf(vis).receiveResult(add.intent, Activity.RESULT_OK, null);
        waitFor("reload", () -> vis.visitors.size() == 2);
        assertEquals("1357", digits(row(vis.listView, 0)));

        App.instance.setUser(null); // no session: no request, and no loading dialog left open
        Robolectric.buildActivity(VisitorPwdActivity.class).setup();
        assertEquals("未能发起请求，请重新登录或稍候再试", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
