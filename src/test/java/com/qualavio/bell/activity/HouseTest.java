/*
 * Drives the house-management, house-authentication and member-list screens end to end against the
 * in-process backend, and checks what their pull-to-refresh lists show and which screens they
 * start. Each test calls TestSupport.backend() first, then logs in through InvitationTest.loginAs,
 * which pauses so the next click is accepted. Helpers reach the inner ListView and build rows
 * straight from its adapter. Every count therefore includes the pull header at position 0, and on
 * the house list also an "add house" footer at the end. Results of started screens are handed back
 * with receiveResult, and asynchronous answers are awaited with waitFor and waitForToast.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.House;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import static com.qualavio.bell.TestSupport.waitFor;
import static com.qualavio.bell.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HouseTest {

    /**
     * The pull-to-refresh widget wraps a plain ListView. Counts and positions are read from that
     * inner view, so they include the header row the widget adds.
     */
    private static ListView list(Activity screen, int id) {
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /** A row as the list shows it (position 1: the first item, after the pull header). */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row from its current data on each
        // call. A row fetched after a reload therefore shows the reloaded item, not an older
        // on-screen view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** My houses with role and payment line; add one, members, pay, unbind (user fetched again), none left. */
    @Test
    public void myHousesShowRolesPaymentAndUnbind() {
        TestSupport.backend();
        InvitationTest.loginAs("13800000001");
        HouseManageActivity manage = Robolectric.buildActivity(HouseManageActivity.class).setup().get();
        ListView houses = list(manage, R.id.ll_houses);
        waitFor("h1", () -> houses.getCount() == 3); // header, h1, "add house" footer
        // u1 starts with only h1, so position 2 is the footer; clicking it starts authentication
        // for a result.
        row(houses, 2).performClick();
        ShadowActivity.IntentForResult add = shadowOf(manage).getNextStartedActivityForResult();
        AuthHouseActivity auth = Robolectric.buildActivity(AuthHouseActivity.class, add.intent).setup().get();
        ((EditText) auth.findViewById(R.id.et_auth_code)).setText("101102");
        InvitationTest.click(auth, R.id.btn_sure);
        // The authentication screen finishes only on success, so the wait ends once h2 is bound to
        // u1.
        waitFor("h2 authenticated", auth::isFinishing);
        // The result code is passed back with no data, so the manage screen's reload, from 3 rows
        // to 4, depends only on that code.
        shadowOf(manage).receiveResult(add.intent, shadowOf(auth).getResultCode(), null);
        waitFor("h1 and h2", () -> houses.getCount() == 4);

        // These rows are built once, before the reload below, so the later checks on h2 build its
        // row again.
        View h1 = row(houses, 1), h2 = row(houses, 2);
        assertEquals("您是当前房屋的房主,可以进行以下操作", text(h1, R.id.tv_desc));
        assertEquals(View.VISIBLE, h1.findViewById(R.id.rl_member).getVisibility());
        assertEquals(View.GONE, h1.findViewById(R.id.tv_pay_msg).getVisibility());
        assertEquals("未支付或已过期", text(h2, R.id.tv_pay_msg));
        assertEquals(View.VISIBLE, h2.findViewById(R.id.tv_pay_msg).getVisibility());
        // Marking h2 paid on the backend changes nothing on screen until the list is pulled. The
        // count of 2 right after the pull (header and footer) shows the list is cleared before the
        // reload answers.
        Backend.markPaid("h2");
        ((PullToRefreshListView) manage.findViewById(R.id.ll_houses)).pullFromStart();
        assertEquals(2, houses.getCount()); // emptied while it reloads
        waitFor("h2 paid", () -> houses.getCount() == 4 && text(row(houses, 2), R.id.tv_pay_msg).startsWith("有效期至:2"));
        assertEquals(Color.BLACK, ((TextView) row(houses, 2).findViewById(R.id.tv_pay_msg)).getCurrentTextColor());

        // h1 is owned by u1, so its member entry is shown and opens the member list with that
        // house id.
        h1.findViewById(R.id.rl_member).performClick();
        assertEquals("h1", shadowOf(manage).getNextStartedActivity().getStringExtra("houseId"));
        // The pay entry starts payment for a result and carries the whole House as a serializable
        // extra; the test pins both that object and request code 2001.
        row(houses, 2).findViewById(R.id.rl_pay).performClick();
        ShadowActivity.IntentForResult pay = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals("h2", ((House) pay.intent.getSerializableExtra("houseInfo")).getHouseIdCopy());
        assertEquals(2001, pay.requestCode);

        // a family member unbinds the only house: the user is fetched again, then the list is empty
        InvitationTest.loginAs("13800000002");
        // A fresh manage screen for u2, who in the backend is only a family member of h1: one
        // house row between header and footer.
        HouseManageActivity member = Robolectric.buildActivity(HouseManageActivity.class).setup().get();
        ListView mine = list(member, R.id.ll_houses);
        waitFor("u2's h1", () -> mine.getCount() == 3);
        View only = row(mine, 1);
        assertEquals("您是当前房屋的家庭成员,可以进行以下操作", text(only, R.id.tv_desc));
        assertEquals(View.GONE, only.findViewById(R.id.rl_member).getVisibility());
        only.findViewById(R.id.rl_unbind).performClick();
        assertEquals("确定要解绑此房屋？", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.tv_content));
        // Confirming sends the unbind and the row goes at once. The stored user's house id empties
        // only after the user is fetched again, so it is polled.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitForToast("房屋解绑成功");
        assertEquals(2, mine.getCount());
        waitFor("user without house", () -> App.instance.getLoginUser().getHouseId().isEmpty());
        // A new screen for a user without houses gets an empty answer: the no-more-data toast, and
        // only header and footer.
        HouseManageActivity none = Robolectric.buildActivity(HouseManageActivity.class).setup().get();
        waitForToast("没有更多信息了");
        assertEquals(2, list(none, R.id.ll_houses).getCount());
    }

    /** A house's other users; another owner cannot be removed, a family member can; none: its message. */
    @Test
    public void houseMembersListAndRemoveMember() {
        TestSupport.backend();
        authenticate("13800000003", "101101");
        InvitationTest.loginAs("13800000001");
        ListView members = list(members("h1"), R.id.ll_members);
        // Three rows are the header plus the two other users of h1; the logged-in u1 is not
        // listed.
        waitFor("two members", () -> members.getCount() == 3);
        // The authentication above made u3 an owner of h1, and u2 is a family member. The expected
        // order lists the owner first.
        assertEquals("王五", text(row(members, 1), R.id.tv_name));
        assertEquals("业主", text(row(members, 1), R.id.tv_type));
        assertEquals("李四", text(row(members, 2), R.id.tv_name));
        assertEquals("家属", text(row(members, 2), R.id.tv_type));

        // The latest dialog is kept so the test can show that a long press on the owner row opens
        // no dialog at all.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        members.getOnItemLongClickListener().onItemLongClick(members, null, 1, 1);
        assertEquals(before, ShadowDialog.getLatestDialog());
        members.getOnItemLongClickListener().onItemLongClick(members, null, 2, 2);
        View dialog = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("确认解除成员与房屋的关系吗？", text(dialog, R.id.tv_content));
        dialog.findViewById(R.id.tv_sure).performClick();
        waitForToast("成员已解除");
        // Removal drops the row from the adapter at once. The pull afterwards clears the list down
        // to its header and reloads the one remaining member from the backend.
        assertEquals(2, members.getCount());
        ((PullToRefreshListView) members.getParent()).pullFromStart();
        assertEquals(1, members.getCount()); // emptied while it reloads
        waitFor("reload", () -> members.getCount() == 2);

        // A second code binds u3 to h3, a house with no other users, so its member list answers
        // empty and the screen shows only its toast.
        authenticate("13800000003", "201201");
        members("h3");
        waitForToast("该房屋暂时没有成员");
    }

    /**
     * Binds the house behind this code to the given user through the authentication screen, and
     * waits for the success toast.
     */
    private static void authenticate(String phone, String code) {
        InvitationTest.loginAs(phone);
        AuthHouseActivity auth = Robolectric.buildActivity(AuthHouseActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.et_auth_code)).setText(code);
        TestSupport.click(auth.findViewById(R.id.btn_sure));
        waitForToast("房屋认证成功");
    }

    /**
     * Opens the member list as the program does, with the house id as its only extra.
     */
    private static FamilyMemberActivity members(String houseId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FamilyMemberActivity.class).putExtra("houseId", houseId);
        return Robolectric.buildActivity(FamilyMemberActivity.class, intent).setup().get();
    }
}
