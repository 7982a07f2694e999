package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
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
public class InvitationJobsTest {

    /** xUtils drops an @Event click that comes less than 300 ms after the last one. */
    static void click(Activity screen, int id) {
        pause();
        screen.findViewById(id).performClick();
    }

    static void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void loginAs(String phone) {
        pause();
        App.instance.setUser(null);
        TestSupport.login(phone);
    }

    /** The owner u1 invites a phone the way the program does: house members, then the invitation screen. */
    private static MemberInvitationActivity invitationScreen() {
        FamilyMemberActivity members = Robolectric.buildActivity(FamilyMemberActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FamilyMemberActivity.class).putExtra("houseId", "h1")).setup().get();
        click(members, R.id.rl_add_member);
        Intent intent = shadowOf(members).getNextStartedActivity();
        return Robolectric.buildActivity(MemberInvitationActivity.class, intent).setup().get();
    }

    private static void pickRelation(MemberInvitationActivity screen, int index) {
        click(screen, R.id.tv_RelationName);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView options = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        options.performItemClick(null, index, index);
    }

    private static JSONObject lastInvite() {
        JSONArray invites = Backend.state().optJSONArray("invites");
        return invites.optJSONObject(invites.length() - 1);
    }

    /** Job: inviting a member checks the phone, offers 家属/朋友/租户 and sends the chosen relation. */
    @Test
    public void ownerInvitesMemberWithChosenRelation() {
        TestSupport.backend();
        loginAs("13800000001");
        MemberInvitationActivity screen = invitationScreen();
        TextView relation = screen.findViewById(R.id.tv_RelationName);
        assertEquals("家属", relation.getText().toString());
        EditText phone = screen.findViewById(R.id.et_phone_num);
        phone.setText("1380000");
        click(screen, R.id.tv_right_btn);
        waitForToast("请输入正确的手机号");
        phone.setText("13800000002");
        click(screen, R.id.tv_right_btn);
        waitForToast("该用户已是房屋成员");
        pickRelation(screen, 2);
        assertEquals("租户", relation.getText().toString());
        phone.setText("13800000003");
        click(screen, R.id.tv_right_btn);
        waitForToast("邀请已发送，请等待对方确认");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        JSONObject invite = lastInvite();
        assertEquals("13800000003", invite.optString("phone"));
        assertEquals("4", invite.optString("userType"));
    }

    /**
     * Job: u3 refuses, then accepts, an invitation opened from the notice list; the state shown follows the server
     * and accepting links the house. Also the notice tab's empty view while u3 has no notices.
     */
    @Test
    public void invitedUserRefusesThenAcceptsFromNotice() {
        TestSupport.backend();
        loginAs("13800000003");
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        NoticeFragment fragment = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof NoticeFragment) {
                fragment = (NoticeFragment) f;
            }
        }
        View empty = fragment.getView().findViewById(R.id.rl_no_message);
        PullToRefreshListView pull = fragment.getView().findViewById(R.id.ll_notice);
        ListView list = pull.getRefreshableView();
        waitFor("u3's one notice", () -> list.getCount() - 1 == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitForToast("通知已删除");
        pull.pullFromStart();
        waitFor("empty view", () -> empty.getVisibility() == View.VISIBLE && pull.getVisibility() == View.GONE);

        loginAs("13800000001");
        MemberInvitationActivity screen = invitationScreen();
        ((EditText) screen.findViewById(R.id.et_phone_num)).setText("13800000003");
        click(screen, R.id.tv_right_btn);
        waitFor("invitation sent", screen::isFinishing);

        loginAs("13800000003");
        empty.performClick();
        waitFor("the invitation notice", () -> list.getCount() - 1 == 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, pull.getVisibility());
        list.performItemClick(null, 1, 1);
        InvationDetailActivity detail = Robolectric.buildActivity(InvationDetailActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        TextView info = detail.findViewById(R.id.tv_info);
        waitFor("pending invitation", () -> info.getText().toString()
                .equals("张三(13800000001)邀请您成为其房屋(1号楼1单元101)的成员，是否同意？"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_agree).getVisibility());
        click(detail, R.id.btn_refused);
        waitForToast("您已拒绝邀请");
        waitFor("refused", () -> info.getText().toString().endsWith("的成员。您已拒绝"));
        assertEquals(View.GONE, detail.findViewById(R.id.btn_agree).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_refused).getVisibility());
        assertEquals("", App.instance.getLoginUser().getHouseId());

        loginAs("13800000001");
        screen = invitationScreen();
        ((EditText) screen.findViewById(R.id.et_phone_num)).setText("13800000003");
        click(screen, R.id.tv_right_btn);
        waitFor("second invitation sent", screen::isFinishing);
        String inviteId = lastInvite().optString("inviteId");

        loginAs("13800000003");
        NoticesActivity notices = Robolectric.buildActivity(NoticesActivity.class).setup().get();
        ListView older = ((PullToRefreshListView) notices.findViewById(R.id.ll_notice)).getRefreshableView();
        waitFor("both invitations", () -> older.getCount() - 1 == 2);
        int position = inviteId.equals(((Notice) older.getItemAtPosition(1)).getModuleNum()) ? 1 : 2;
        older.performItemClick(null, position, position);
        InvationDetailActivity second = Robolectric.buildActivity(InvationDetailActivity.class,
                shadowOf(notices).getNextStartedActivity()).setup().get();
        TextView secondInfo = second.findViewById(R.id.tv_info);
        waitFor("pending again", () -> secondInfo.getText().toString().endsWith("是否同意？"));
        click(second, R.id.btn_agree);
        waitForToast("您已同意邀请");
        waitFor("agreed", () -> secondInfo.getText().toString().endsWith("的成员。您已同意"));
        waitFor("user fetched again with the house", () -> "h1".equals(App.instance.getLoginUser().getHouseId()));
        assertEquals(2, App.instance.getLoginUser().getUserType());
        controller.destroy();
    }
}
