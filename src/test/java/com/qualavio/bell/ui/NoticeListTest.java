package com.qualavio.bell.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.activity.CallHistoryDetailActivity;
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

    /** Job: the notice tab pages by 20, reloads, opens a notice by its type and deletes one on a long press. */
    @Test
    public void noticeTabPagesOpensByTypeAndDeletes() {
        TestSupport.backend();
        for (int i = 0; i < 16; i++) {
            Backend.addCall("h1", "d1", "connected"); // with n1, n2 and c1..c3: 21 notices for u1
        }
        TestSupport.login("13800000001");
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        MainTabActivity main = controller.get();
        NoticeFragment fragment = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoticeFragment) {
                fragment = (NoticeFragment) f;
            }
        }
        PullToRefreshListView pull = fragment.getView().findViewById(R.id.ll_notice);
        ListView list = pull.getRefreshableView();
        waitFor("first page", () -> list.getCount() - 1 == 20);
        pull.pullFromEnd();
        waitFor("second page", () -> list.getCount() - 1 == 21);
        pull.pullFromEnd();
        waitForToast("没有通知了");
        pull.pullFromStart();
        waitFor("reload from page 1", () -> list.getCount() - 1 == 20);

        // newest first: a call record (type 3) opens its detail, the water notice n2 (type 1, the 20th) its text
        Notice call = (Notice) list.getItemAtPosition(1);
        list.performItemClick(null, 1, 1);
        Intent callIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(CallHistoryDetailActivity.class.getName(), callIntent.getComponent().getClassName());
        CallHistoryDetailActivity detail = Robolectric.buildActivity(CallHistoryDetailActivity.class, callIntent).setup().get();
        waitFor("call detail of " + call.getModuleNum(), () -> "1号楼1单元门口机".equals(
                ((TextView) detail.findViewById(R.id.tv_unit_name)).getText().toString()));
        assertFalse(detail.isFinishing());
        list.performItemClick(null, 20, 20);
        Intent noticeIntent = shadowOf(main).getNextStartedActivity();
        NoticeDetailActivity notice = Robolectric.buildActivity(NoticeDetailActivity.class, noticeIntent).setup().get();
        waitFor("notice text", () -> ((TextView) notice.findViewById(R.id.tv_content)).getText().toString().contains("停水"));

        // a long press asks, then deletes on the server and in the list
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitForToast("通知已删除");
        assertEquals(19, list.getCount() - 1);
        pull.pullFromStart();
        waitFor("reload", () -> list.getCount() - 1 == 20);
        assertFalse(call.getNoticeId().equals(((Notice) list.getItemAtPosition(1)).getNoticeId()));
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.rl_no_message).getVisibility());
        controller.destroy();
    }
}
