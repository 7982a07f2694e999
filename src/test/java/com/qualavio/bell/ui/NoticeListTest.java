package com.qualavio.bell.ui;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.activity.CallHistoryDetailActivity;
import com.qualavio.bell.activity.InvitationTest;
import com.qualavio.bell.activity.MainTabActivity;
import com.qualavio.bell.activity.NoticeDetailActivity;
import com.qualavio.bell.model.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import static com.qualavio.bell.TestSupport.waitFor;
import static com.qualavio.bell.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeListTest {

    /** The notice tab of the main screen. */
    public static NoticeFragment noticeTab(MainTabActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoticeFragment) {
                return (NoticeFragment) f;
            }
        }
        return null;
    }

    /** The notice tab pages by 20, reloads, opens a notice by its type and deletes one on a long press. */
    @Test
    public void noticeTabPagesOpensByTypeAndDeletes() {
        TestSupport.backend();
        for (int i = 0; i < 16; i++) {
            Backend.addCall("h1", "d1", "connected"); // with n1, n2 and c1..c3: 21 notices for u1
        }
        InvitationTest.loginAs("13800000001");
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        MainTabActivity main = controller.get();
        NoticeFragment fragment = noticeTab(main);
        PullToRefreshListView pull = fragment.getView().findViewById(R.id.ll_notice);
        ListView list = pull.getRefreshableView();
        waitFor("first page", () -> list.getCount() - 1 == 20);
        pull.pullFromEnd();
        waitFor("second page", () -> list.getCount() - 1 == 21);
        pull.pullFromEnd();
        waitForToast("没有通知了");
        pull.pullFromStart();
        assertEquals(0, list.getCount() - 1); // the rows go while page 1 loads
        waitFor("reload from page 1", () -> list.getCount() - 1 == 20);

        // newest first: a call record (type 3), and the water notice n2 (type 1) is the 20th
        Notice call = (Notice) list.getItemAtPosition(1);
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CallHistoryDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(call.getModuleNum(), intent.getStringExtra("callId"));
        list.performItemClick(null, 20, 20);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("n2", intent.getStringExtra("noticeId"));

        // a long press asks, then deletes on the server and in the list
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitForToast("通知已删除");
        assertEquals(19, list.getCount() - 1);
        pull.pullFromStart();
        waitFor("reload", () -> list.getCount() - 1 == 20);
        assertFalse(call.getNoticeId().equals(((Notice) list.getItemAtPosition(1)).getNoticeId()));
        // past the last page, then a new call: the next pull asks for page 2 again
        pull.pullFromEnd();
        waitForToast("没有通知了");
        Backend.addCall("h1", "d1", "connected");
        pull.pullFromEnd();
        waitFor("page 2 after the empty one", () -> list.getCount() - 1 == 21);
        controller.destroy();
    }

    /** The main screen opened with no session (as a push tap may): the tab asks to log in and closes its loading dialog. */
    @Test
    public void noticeTabWithoutSessionClosesItsDialog() {
        TestSupport.backend();
        PullToRefreshListView pull = noticeTab(Robolectric.buildActivity(MainTabActivity.class).setup().get())
                .getView().findViewById(R.id.ll_notice);
        pull.pullFromStart();
        waitForToast("未能发起请求，请重新登录或稍候再试");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a dialog left open", dialog.isShowing());
        }
    }
}
