/*
 * Drives ReceCallManageActivity under Robolectric and checks both the screen and the server's copy
 * of the data. setUp prepares the backend before each test. The first test logs in a phone whose
 * intercom account is marked as needing repair. It turns the receive-call switch on through the
 * confirm dialog and off again, reading each change back from the server with receCall, then taps
 * the repair row. The second test logs in a phone with no houses and expects an intercom login, an
 * empty-list toast and a hidden repair row. The screen loads asynchronously, so every check on
 * loaded data goes through TestSupport.waitFor.
 */
package com.qualavio.bell.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hyphenate.chat.EMClient;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.app.App;
import com.qualavio.bell.view.dialog.SureCancelDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ch.ielse.view.SwitchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Who receives the door calls of a house (对讲设置), and the intercom account behind it. */
@RunWith(RobolectricTestRunner.class)
public class ReceCallTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    private static ReceCallManageActivity open() {
        // setup() runs create, start and resume, so the first load of houses and intercom status
        // begins before this returns.
        return Robolectric.buildActivity(ReceCallManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReceCallManageActivity.class)).setup().get();
    }

    /** receCall of the phone's relation to h1 on the server. */
    private static String receCall(String userId) {
        // Reads a fresh copy of the server state on every call and gives null when the user has no
        // relation to h1; the waitFor conditions below treat null as not yet matched.
        JSONArray rels = Backend.state().optJSONArray("relations");
        for (int i = 0; i < rels.length(); i++) {
            JSONObject r = rels.optJSONObject(i);
            if (userId.equals(r.optString("userId")) && "h1".equals(r.optString("houseId"))) {
                return r.optString("receCall");
            }
        }
        return null;
    }

    @Test
    public void switchTurnsOffAndOnAfterConfirmingAndTheAccountIsRepaired() throws InterruptedException {
        TestSupport.login("13800000002");
        // Status "3" marks the account as needing repair, which is why the repair row must be
        // shown before the test goes on.
        Backend.setEmStatus("13800000002", "3");
        ReceCallManageActivity activity = open();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.ll_houses_rece_call)).getRefreshableView();
        View repair = activity.findViewById(R.id.rl_repair);
        TestSupport.waitFor("houses and the repair row", () -> list.getAdapter().getCount() == 2 && repair.isShown());
        ((PullToRefreshListView) activity.findViewById(R.id.ll_houses_rece_call)).pullFromStart();
        CallHistoryTest.tap(list, 1);
        TestSupport.waitFor("the houses again", () -> list.getAdapter().getCount() == 2);
        // A null convertView makes the adapter build a new row for position 1, the house h1,
        // rather than reuse a recycled view.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("1号楼1单元101", ((TextView) row.findViewById(R.id.tv_house_name)).getText().toString());
        SwitchView on = row.findViewById(R.id.switch_rece_call);
        assertFalse(on.isOpened());

        on.performClick();
        SureCancelDialog dialog = (SureCancelDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定只由当前账户接收呼叫吗？", dialog.getContentView().getText().toString());
        dialog.getCancelView().performClick();
        // Idling the main looper lets anything the cancel posted run before the switch is checked
        // to be still off.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(on.isOpened());
        on.performClick();
        ((SureCancelDialog) ShadowDialog.getLatestDialog()).getSureView().performClick();
        assertTrue(on.isOpened());
        // The server clears receCall on every relation to h1 before setting this user's, so u1
        // drops to "0" when u2 takes the calls.
        TestSupport.waitFor("u2 alone receives h1's calls", () -> "1".equals(receCall("u2")) && "0".equals(receCall("u1")));
        // Turning the switch off asks no confirmation, and receState "0" changes only this user's
        // relation, so h1 is left with no receiver.
        on.performClick();
        assertFalse(on.isOpened());
        TestSupport.waitFor("nobody receives h1's calls", () -> "0".equals(receCall("u2")));

        assertNull(EMClient.getInstance().getCurrentUser());
        CallTest.click(activity, R.id.rl_repair);
        TestSupport.waitFor("the repair", () -> !repair.isShown());
        assertEquals("2", Backend.user("13800000002").optString("emStatus"));
        assertEquals(App.instance.getLoginUser().getToken(), EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void noHousesShowsNothingAndAWorkingAccountLogsIn() {
        TestSupport.login("13800000003");
        ReceCallManageActivity activity = open();
        TestSupport.waitFor("the intercom login", () -> EMClient.getInstance().getCurrentUser() != null);
        TestSupport.waitFor("the empty answer", () -> ShadowToast.showedToast("没有更多信息了"));
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.ll_houses_rece_call)).getRefreshableView();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.rl_repair).isShown());
        assertFalse(activity.isFinishing());
    }
}
