/*
 * Drives the call-history list screen and the call detail screen under Robolectric against the
 * test backend, with a user logged in by setUp. The tests build the list activity and use
 * TestSupport.waitFor to wait for its loads. They then act through item clicks, long presses,
 * edit-bar clicks and pulls on the PullToRefreshListView, and read rows through row(), which lays
 * the list out so every loaded record has a child view. Adapter positions and counts run one above
 * record indexes because of the refresh header.
 */
package com.qualavio.bell.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.view.dialog.SureCancelDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.Backend;

import static com.qualavio.bell.activity.CallTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call records of the user's houses: the list with its edit bar, and one record's detail. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.login("13800000001");
        // Drains every intent the login queued, so later getNextStartedActivity calls return only
        // what a test starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the login opened the main screen
        }
    }

    /** Row i of the list (laid out afresh), after its refresh header. */
    private static View row(ListView list, int i) {
        // An exact 480 by 20000 measure is tall enough to lay out both loaded pages at once. Child
        // i + 1 skips the header, and subtracting the first visible position maps a position to a
        // child index.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
    }

    /** A finger's tap on the list's child i as it stands, laid out or not. */
    static void tap(ListView list, int i) {
        // No layout is forced here, so i indexes the children as they stand, header included. The
        // touch lands at x = 10, 5 pixels below the child's top.
        float y = list.getChildAt(i).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart go through the list's own touch handling, unlike
        // performItemClick.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each row() call lays the list out again, so the boxes read match the adapter's current
     * selection.
     */
    private static boolean[] checked(ListView list, int count) {
        boolean[] b = new boolean[count];
        for (int i = 0; i < count; i++) {
            b[i] = ((CheckBox) row(list, i).findViewById(R.id.cb_select)).isChecked();
        }
        return b;
    }

    /** The list's counts include its refresh header. */
    @Test
    public void pagesReadMarksDetailAndTheEditBar() throws InterruptedException {
        // Eighteen calls plus the three seeded records make 21 records. Page 1 gives 20 rows plus
        // the header (21), and page 2 adds the last record (22). A third pull finds nothing and
        // leaves the count at 22.
        for (int i = 0; i < 18; i++) {
            Backend.addCall("h1", "d2", "not_reply");
        }
        CallHistoryActivity activity = Robolectric.buildActivity(CallHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallHistoryActivity.class)).setup().get();
        PullToRefreshListView refresh = activity.findViewById(R.id.ll_call_history);
        ListView list = refresh.getRefreshableView();
        TestSupport.waitFor("page 1", () -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        refresh.pullFromEnd();
        TestSupport.waitFor("page 2", () -> list.getAdapter().getCount() == 22);
        refresh.pullFromEnd();
        TestSupport.waitForToast("没有更多记录了");
        assertEquals(22, list.getAdapter().getCount());

        // The list runs newest first, so record 20 is the seeded connected call c1, and records 19
        // and 18 are the seeded unanswered and rejected calls.
        View oldest = row(list, 20);
        assertEquals("1号楼1单元门口机", text(oldest, R.id.tv_unit_name));
        assertEquals("2024-05-03 18:30:00", text(oldest, R.id.tv_date));
        assertEquals("接通", text(oldest, R.id.tv_call_result));
        assertEquals("未应答", text(row(list, 19), R.id.tv_call_result));
        assertEquals("拒接", text(row(list, 18), R.id.tv_call_result));
        ImageView mark = oldest.findViewById(R.id.iv_call_history);
        assertEquals(R.drawable.message_unread_img, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // Position 21 is record 20 plus the header. The click swaps the unread mark for the read
        // one and starts the detail screen with c1's id.
        list.performItemClick(oldest, 21, 20);
        mark = row(list, 20).findViewById(R.id.iv_call_history);
        assertEquals(R.drawable.message_img, shadowOf(mark.getDrawable()).getCreatedFromResId());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallHistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("c1", detail.getStringExtra("callId"));

        // the edit bar: cancel, delete, invert and select all
        View bar = activity.findViewById(R.id.ll_edit_bar);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 1, 0);
        assertTrue(bar.isShown());
        click(activity, R.id.ll_cancel);
        assertFalse(bar.isShown());
        // After the cancel, a fresh long press ticks only row 0 of the 21 records. Invert ticks
        // the other 20, and select-all ticks all on the first press and clears all on the second.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 1, 0);
        boolean[] expected = new boolean[21];
        expected[0] = true;
        assertTrue(Arrays.equals(expected, checked(list, 21)));
        click(activity, R.id.ll_inverse);
        Arrays.fill(expected, true);
        expected[0] = false;
        assertTrue(Arrays.equals(expected, checked(list, 21)));
        click(activity, R.id.ll_select_all);
        Arrays.fill(expected, true);
        assertTrue(Arrays.equals(expected, checked(list, 21)));
        click(activity, R.id.ll_select_all);
        Arrays.fill(expected, false);
        assertTrue(Arrays.equals(expected, checked(list, 21)));

        // Clearing the dialog record lets the null check prove that a delete with nothing ticked
        // shows the toast and no confirmation dialog.
        ShadowDialog.reset();
        click(activity, R.id.ll_delete);
        TestSupport.waitForToast("您还没有选中要删除的呼叫记录");
        assertNull(ShadowDialog.getLatestDialog());
        // These clicks tick records 18 and 20, the rejected and connected calls, and the confirmed
        // delete takes the count from 22 to 20.
        list.performItemClick(row(list, 18), 19, 18);
        list.performItemClick(row(list, 20), 21, 20);
        click(activity, R.id.ll_delete);
        SureCancelDialog dialog = (SureCancelDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定删除选中的呼叫记录？", dialog.getContentView().getText().toString());
        dialog.getSureView().performClick();
        TestSupport.waitForToast("删除成功");
        assertEquals(20, list.getAdapter().getCount());
        assertFalse(bar.isShown());
        // The reload still gives 19 records plus the header, with rows 17 and 18 both unanswered,
        // so both deletions reached the backend.
        refresh.pullFromStart();
        TestSupport.waitFor("the list again", () -> list.getAdapter().getCount() == 20);
        assertEquals("未应答", text(row(list, 17), R.id.tv_call_result));
        assertEquals("未应答", text(row(list, 18), R.id.tv_call_result));
    }

    /** Seeded rows: c3 拒接, c2 未应答, c1 接通; a cancel forgets what was ticked and how select-all stood. */
    @Test
    public void cancelledSelectionIsForgotten() {
        CallHistoryActivity activity = Robolectric.buildActivity(CallHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallHistoryActivity.class)).setup().get();
        PullToRefreshListView refresh = activity.findViewById(R.id.ll_call_history);
        ListView list = refresh.getRefreshableView();
        TestSupport.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // The second long press plus select-all ticks all three rows only because cancel reset
        // select-all to its selecting state.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 1, 0);
        click(activity, R.id.ll_select_all);
        click(activity, R.id.ll_cancel);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 2, 0);
        click(activity, R.id.ll_select_all);
        assertTrue(Arrays.equals(new boolean[]{true, true, true}, checked(list, 3)));
        // After this cancel and long press, the delete removes only c2, so the reload shows c3
        // then c1, with the header making 3.
        click(activity, R.id.ll_cancel);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 2, 0);
        click(activity, R.id.ll_delete);
        ((SureCancelDialog) ShadowDialog.getLatestDialog()).getSureView().performClick();
        TestSupport.waitForToast("删除成功");
        refresh.pullFromStart();
        TestSupport.waitFor("the list again", () -> list.getAdapter().getCount() == 3);
        assertEquals("拒接", text(row(list, 0), R.id.tv_call_result));
        assertEquals("接通", text(row(list, 1), R.id.tv_call_result));
    }

    /** A row tapped while a pull from the start reloads; with every record deleted, a tap on the empty view reloads. */
    @Test
    public void reloadsByPullAndByTheEmptyView() {
        CallHistoryActivity activity = Robolectric.buildActivity(CallHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallHistoryActivity.class)).setup().get();
        PullToRefreshListView refresh = activity.findViewById(R.id.ll_call_history);
        ListView list = refresh.getRefreshableView();
        TestSupport.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // The tap hits child 2 while the pull-from-start reload runs. The count returning to 4
        // shows the reload still completes.
        refresh.pullFromStart();
        tap(list, 2);
        TestSupport.waitFor("the list again", () -> list.getAdapter().getCount() == 4);

        // Deleting all three records leaves the next reload empty, so the empty view replaces the
        // list.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 1, 0);
        click(activity, R.id.ll_select_all);
        click(activity, R.id.ll_delete);
        ((SureCancelDialog) ShadowDialog.getLatestDialog()).getSureView().performClick();
        TestSupport.waitForToast("删除成功");
        refresh.pullFromStart();
        View empty = activity.findViewById(R.id.rl_no_message);
        TestSupport.waitFor("the empty view", empty::isShown);
        // The new backend record appears only after the click on the empty view reloads. A count
        // of 2 is that record plus the header.
        Backend.addCall("h1", "d1", "connected");
        click(activity, R.id.rl_no_message);
        TestSupport.waitFor("the new record", () -> list.getAdapter().getCount() == 2);
        assertTrue(refresh.isShown());
        assertFalse(empty.isShown());
    }

    @Test
    public void detailShowsTheRecordAndOpensItsSnapshot() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallHistoryDetailActivity.class).putExtra("callId", "c3");
        CallHistoryDetailActivity activity = Robolectric.buildActivity(CallHistoryDetailActivity.class, intent).setup().get();
        // The detail loads asynchronously, so the fields are read only once the unit name has
        // text.
        TestSupport.waitFor("the detail", () -> text(activity.getWindow().getDecorView(), R.id.tv_unit_name).length() > 0);
        View screen = activity.getWindow().getDecorView();
        assertEquals("1号楼1单元门口机", text(screen, R.id.tv_unit_name));
        assertEquals("2024-05-05 20:15:00", text(screen, R.id.tv_call_time));
        assertEquals("已拒接", text(screen, R.id.tv_call_result));
        // The snapshot tap opens the photo pager with a one-element PHOTOS list holding c3's image
        // address.
        TestSupport.click(activity.findViewById(R.id.iv_call_img));
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals("me.iwf.photopicker.PhotoPagerActivity", preview.getComponent().getClassName());
        assertEquals(Arrays.asList("http://api.example/files/call-c3.png"), preview.getStringArrayListExtra("PHOTOS"));

        // Without a callId extra the screen finishes during setup and shows its missing-data
        // toast.
        CallHistoryDetailActivity missing = Robolectric.buildActivity(CallHistoryDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallHistoryDetailActivity.class)).setup().get();
        assertTrue(missing.isFinishing());
        TestSupport.waitFor("the refusal", () -> ShadowToast.showedToast("缺少必要数据"));
    }
}
