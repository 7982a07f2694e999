/*
 * Tests the notice list and the notice detail screen, signed in as the first user against the
 * backend held in `Backend`. The first test pages, reloads, opens each kind of row, deletes by
 * long press, and shows that paging resumes once more notices exist. The second test loads one
 * notice by its id and checks the two paths that close the screen: an unknown id and a missing
 * extra.
 */
package com.qualavio.bell.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.qualavio.bell.TestSupport.waitFor;
import static com.qualavio.bell.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /**
     * Reads a view through the generic `findViewById`, so the caller needs no cast.
     */
    private static TextView text(android.app.Activity a, int id) {
        return a.findViewById(id);
    }

    /** The older notice list pages, opens a call record and a text notice by their extras, deletes on a long press. */
    @Test
    public void olderNoticeListPagesOpensAndDeletes() {
        TestSupport.backend();
        InvitationTest.loginAs("13800000001");
        NoticesActivity screen = Robolectric.buildActivity(NoticesActivity.class).setup().get();
        PullToRefreshListView pull = screen.findViewById(R.id.ll_notice);
        ListView list = pull.getRefreshableView();
        // The list's count holds one row besides the notices, so every check subtracts 1. Position
        // 0 is that extra row, which puts notice k at position k.
        waitFor("u1's five notices", () -> list.getCount() - 1 == 5);
        // Pulling from the end asks for the next page. Five notices fill only page 1, so the
        // end-of-list toast appears.
        pull.pullFromEnd();
        waitForToast("没有通知了");
        pull.pullFromStart();
        assertEquals(0, list.getCount() - 1); // the rows go while page 1 loads
        waitFor("reload", () -> list.getCount() - 1 == 5);

        // newest first: c3, c2, c1 (type 3), then n2, n1 (type 1)
        list.performItemClick(null, 1, 1);
        // `getNextStartedActivity` removes the intent it returns, so the later call at position 5
        // sees only the notice's intent.
        Intent callIntent = shadowOf(screen).getNextStartedActivity();
        CallHistoryDetailActivity call = Robolectric.buildActivity(CallHistoryDetailActivity.class, callIntent).setup().get();
        // The detail screen loads from the server after setup, so the test waits for the unit name
        // rather than reading it at once.
        waitFor("call c3", () -> "1号楼1单元门口机".equals(text(call, R.id.tv_unit_name).getText().toString()));
        assertFalse(call.isFinishing());
        list.performItemClick(null, 5, 5);
        Intent noticeIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), noticeIntent.getComponent().getClassName());
        assertEquals("n1", noticeIntent.getStringExtra("noticeId"));

        // A long press on position 1 deletes c3, leaving four notices.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        waitForToast("通知已删除");
        assertEquals(4, list.getCount() - 1);
        // past the last page, then new calls: the next pull asks for page 2 again
        pull.pullFromEnd();
        waitForToast("没有通知了");
        // 4 left plus 17 new calls makes 21 rows. Page 2 then returns one row, which brings the
        // count to 5; that only holds if a page has 20 rows.
        for (int i = 0; i < 17; i++) {
            Backend.addCall("h1", "d1", "connected");
        }
        pull.pullFromEnd();
        waitFor("page 2 after the empty one", () -> list.getCount() - 1 == 5);
    }

    /** A notice is read from the server; a missing id or a server failure is shown and closes the screen. */
    @Test
    public void noticeDetailShowsTextOrFailure() {
        TestSupport.backend();
        InvitationTest.loginAs("13800000001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeDetailActivity.class).putExtra("noticeId", "n2");
        NoticeDetailActivity screen = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
        waitFor("notice n2", () -> "2024-05-02 10:00:00".equals(text(screen, R.id.tv_date).getText().toString()));
        assertEquals("1号楼明天9点至12点停水，请提前储水。", text(screen, R.id.tv_content).getText().toString());
        assertFalse(screen.isFinishing());

        // Reuses the same intent with only the id changed. The first screen was built with n2 and
        // is unaffected.
        intent.putExtra("noticeId", "n404");
        NoticeDetailActivity unknown = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
        waitForToast("获取通知错误：通知不存在");
        assertTrue(unknown.isFinishing());

        // No extras at all. The toast is checked with `showedToast` instead of waited for, because
        // the screen shows it and finishes during setup.
        NoticeDetailActivity missing = Robolectric.buildActivity(NoticeDetailActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast("缺少必要参数"));
        assertTrue(missing.isFinishing());
    }
}
