/*
 * Exercises inviting a family member. The owner opens the invitation screen from the member list,
 * the backend records the invitation, and the invited user sees it as a notice, opens its detail
 * and refuses or agrees. The static helpers are shared with the other tests: loginAs pauses before
 * each login so clicks are not dropped, then replaces the app's user. inviteU3 leaves u3 logged in
 * whenever it returns. Each screen is built from the intent the previous screen started, so it
 * gets exactly the extras the program passes. Backend.state is read directly to check what was
 * sent.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.Notice;
import com.qualavio.bell.ui.NoticeFragment;
import com.qualavio.bell.ui.NoticeListTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import static com.qualavio.bell.TestSupport.waitFor;
import static com.qualavio.bell.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    /** xUtils drops an @Event click that comes less than 300 ms after the last one. */
    public static void click(Activity screen, int id) {
        // A thin wrapper, so callers pass a screen and a view id.
        TestSupport.click(screen.findViewById(id));
    }

    /**
     * Sleeps 300 ms of real time, the window named above, so the next click is accepted. An
     * interrupt is rethrown as an AssertionError, so the test fails instead of carrying on early.
     */
    static void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in, after the pause that lets the login screen's @Event click through. */
    public static void loginAs(String phone) {
        pause();
        // Clearing the user first makes the login start from a logged-out state, even when another
        // user is logged in.
        App.instance.setUser(null);
        TestSupport.login(phone);
    }

    /** The invitation screen as the program opens it: u1's house members, then "add member". */
    private static MemberInvitationActivity invitationScreen() {
        // Opened for h1, which u1 owns; its add-member entry then starts the invitation screen.
        FamilyMemberActivity members = Robolectric.buildActivity(FamilyMemberActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FamilyMemberActivity.class).putExtra("houseId", "h1")).setup().get();
        click(members, R.id.rl_add_member);
        // The intent the member list just started, carrying the house id the invitation screen
        // needs.
        Intent intent = shadowOf(members).getNextStartedActivity();
        return Robolectric.buildActivity(MemberInvitationActivity.class, intent).setup().get();
    }

    /** u1 invites u3 (家属) through the invitation screen; then u3 is logged in. The invitation's id. */
    private static String inviteU3() {
        loginAs("13800000001");
        MemberInvitationActivity screen = invitationScreen();
        ((EditText) screen.findViewById(R.id.et_phone_num)).setText("13800000003");
        // The right-hand title button sends the invitation, with the relation left at its default.
        // The screen finishes only on success, which is what the wait checks.
        click(screen, R.id.tv_right_btn);
        waitFor("invitation sent", screen::isFinishing);
        loginAs("13800000003");
        // Relies on the backend keeping invitations in the order they were sent, so the last entry
        // is this one.
        return lastInvite().optString("inviteId");
    }

    /** Opens the invitation notice at this list position as the list does, and waits for the state shown. */
    private static InvationDetailActivity open(Activity host, ListView list, int position, String state) {
        // The item id passed equals the position, as the list's own click would give. The detail
        // screen is built from whatever the host then started.
        list.performItemClick(null, position, position);
        InvationDetailActivity detail = Robolectric.buildActivity(InvationDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The whole line is compared, so its ending tells a pending invitation from a refused or
        // agreed one. It is polled because the detail loads its state from the backend.
        waitFor(state, () -> ((TextView) detail.findViewById(R.id.tv_info)).getText().toString()
                .equals("张三(13800000001)邀请您成为其房屋(1号楼1单元101)的成员" + state));
        return detail;
    }

    private static void pickRelation(MemberInvitationActivity screen, int index) {
        click(screen, R.id.tv_RelationName);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker dialog's content holds the option list as its first child. Index 0 is the
        // default relation.
        ListView options = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        options.performItemClick(null, index, index);
    }

    private static JSONObject lastInvite() {
        JSONArray invites = Backend.state().optJSONArray("invites");
        // With an empty array the index is -1, for which optJSONObject returns null instead of
        // throwing. A missing "invites" array gives a NullPointerException here.
        return invites.optJSONObject(invites.length() - 1);
    }

    /** Inviting a member checks the phone, offers 家属/朋友/租户 and sends the chosen relation. */
    @Test
    public void ownerInvitesMemberWithChosenRelation() {
        TestSupport.backend();
        loginAs("13800000001");
        MemberInvitationActivity screen = invitationScreen();
        TextView relation = screen.findViewById(R.id.tv_RelationName);
        assertEquals("家属", relation.getText().toString());
        EditText phone = screen.findViewById(R.id.et_phone_num);
        // A seven-digit number is rejected with the format toast.
        phone.setText("1380000");
        click(screen, R.id.tv_right_btn);
        waitForToast("请输入正确的手机号");
        phone.setText("13800000002");
        // u2 is already a member of h1, so this invitation is refused.
        click(screen, R.id.tv_right_btn);
        waitForToast("该用户已是房屋成员");
        // Picking index 2 changes the label, and the stored invitation carries that choice: the
        // backend records userType "4" for it.
        pickRelation(screen, 2);
        assertEquals("租户", relation.getText().toString());
        phone.setText("13800000003");
        click(screen, R.id.tv_right_btn);
        waitForToast("邀请已发送，请等待对方确认");
        // Success sets RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        JSONObject invite = lastInvite();
        assertEquals("13800000003", invite.optString("phone"));
        assertEquals("4", invite.optString("userType"));
    }

    /** U3 refuses, then accepts, invitations from the notice lists (the tab's empty view before). */
    @Test
    public void invitedUserRefusesThenAcceptsFromNotice() {
        TestSupport.backend();
        loginAs("13800000003");
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        NoticeFragment fragment = NoticeListTest.noticeTab(controller.get());
        View empty = fragment.getView().findViewById(R.id.rl_no_message);
        PullToRefreshListView pull = fragment.getView().findViewById(R.id.ll_notice);
        ListView list = pull.getRefreshableView();
        // One is subtracted for the pull header; u3 starts with exactly one notice.
        waitFor("u3's one notice", () -> list.getCount() - 1 == 1);
        // A long press offers deletion. After the confirm and a pull, the empty list swaps the
        // pull list for the empty view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitForToast("通知已删除");
        pull.pullFromStart();
        waitFor("empty view", () -> empty.getVisibility() == View.VISIBLE && pull.getVisibility() == View.GONE);

        // inviteU3 switches to u1 and back to u3 while this tab stays open. Clicking the empty
        // view reloads it, and the list comes back once there is a notice.
        inviteU3();
        empty.performClick();
        waitFor("the invitation notice", () -> list.getCount() - 1 == 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, pull.getVisibility());
        InvationDetailActivity detail = open(controller.get(), list, 1, "，是否同意？");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_agree).getVisibility());
        // The refusal goes to the backend. Reopening the same notice waits for the refused text,
        // which the detail reads from the server, and the agree button is hidden.
        click(detail, R.id.btn_refused);
        waitForToast("您已拒绝邀请");
        InvationDetailActivity again = open(controller.get(), list, 1, "。您已拒绝"); // the server's state
        assertEquals(View.GONE, again.findViewById(R.id.btn_agree).getVisibility());
        // Refusing binds no house, so u3's house id stays empty.
        assertEquals("", App.instance.getLoginUser().getHouseId());

        String inviteId = inviteU3();
        NoticesActivity notices = Robolectric.buildActivity(NoticesActivity.class).setup().get();
        ListView older = ((PullToRefreshListView) notices.findViewById(R.id.ll_notice)).getRefreshableView();
        waitFor("both invitations", () -> older.getCount() - 1 == 2);
        // The two notices' order is not relied on. For example, if position 1 holds the refused
        // invitation, its module number differs from inviteId, so position 2 is opened.
        int position = inviteId.equals(((Notice) older.getItemAtPosition(1)).getModuleNum()) ? 1 : 2;
        InvationDetailActivity second = open(notices, older, position, "，是否同意？");
        click(second, R.id.btn_agree);
        waitForToast("您已同意邀请");
        waitFor("agreed", () -> ((TextView) second.findViewById(R.id.tv_info)).getText().toString().endsWith("。您已同意"));
        // Agreeing binds u3 to h1. The app's user is fetched again, and its house id and user type
        // 2 come from that answer.
        waitFor("user fetched again with the house", () -> "h1".equals(App.instance.getLoginUser().getHouseId()));
        assertEquals(2, App.instance.getLoginUser().getUserType());
        // Destroys the main tab built at the start of this test.
        controller.destroy();
    }
}
