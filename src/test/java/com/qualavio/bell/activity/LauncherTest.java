/*
 * Checks launching. The manifest's launch intent must open the guide pager, whose last page leads
 * to login. Then every activity in the manifest is built once with a logged-in user and the extras
 * it reads, and all failures are gathered into one assertion. extras mirrors what the program
 * passes each screen; for the call screens it first places an incoming call, so they find a call
 * in progress.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.hyphenate.chat.EMClient;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.model.House;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void guidePagesSwipeWithTheirDotsAndTheLastOpensLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher entry is resolved from the manifest, so a change to the launcher activity
        // fails here.
        assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        ImageView[] dots = {guide.findViewById(R.id.iv_point1), guide.findViewById(R.id.iv_point2),
                guide.findViewById(R.id.iv_point3)};
        // Each swipe redraws every dot (the colours are not read back under Robolectric's legacy graphics).
        pager.setCurrentItem(1);
        for (ImageView dot : dots) {
            assertTrue(dot.getDrawable() instanceof BitmapDrawable);
        }
        pager.setCurrentItem(2);
        // Idling the main looper runs the work the page change posted, before the start button on
        // the last page is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.iv_start).performClick();
        assertEquals(LoginSynthesizeActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenOfTheManifestOpens() throws Exception {
        TestSupport.backend();
        TestSupport.login("13800000001");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] screens = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // The lower bound makes the test fail if the package query returns few or no screens,
        // instead of passing on an empty loop.
        assertTrue(screens.length > 40);
        StringBuilder failed = new StringBuilder();
        for (ActivityInfo screen : screens) {
            // asSubclass sits outside the try, so a manifest entry that is not an Activity fails
            // the whole test at once.
            Class<? extends Activity> cls = Class.forName(screen.name).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            extras(intent, cls.getSimpleName());
            try {
                // setup runs create, start and resume. Idling the looper then runs the work they
                // posted, so a crash there is also caught for this screen.
                Robolectric.buildActivity(cls, intent).setup();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                e.printStackTrace();
                failed.append(screen.name).append(": ").append(e).append('\n');
            }
        }
        // An empty string means no screen failed; otherwise the message names each failing class
        // and its error.
        assertEquals("", failed.toString());
    }

    /** The extras the program passes each screen that reads any; a call screen opens on a call in progress. */
    private static void extras(Intent intent, String screen) throws Exception {
        // Matched by simple class name; any screen not listed here gets no extras.
        switch (screen) {
            case "CallReceiverActivity":
            case "VideoCallActivity":
            case "VideoCallForPhoneActivity":
            case "VideoCallReceiverActivity":
                // A voice call from d1 is placed before these screens start, and the caller goes
                // in as "from".
                EMClient.getInstance().callManager().placeIncomingCall("d1", "voice", "1号楼1单元");
                intent.putExtra("from", "d1");
                break;
            case "CallHistoryDetailActivity":
                intent.putExtra("callId", "c1");
                break;
            case "FamilyMemberActivity":
            case "MemberInvitationActivity":
            case "PayActivity":
                intent.putExtra("houseId", "h1");
                break;
            case "HousePayInfoActivity":
                // The pay-info screen takes a whole House, built by parsing a one-element JSON
                // array.
                intent.putExtra("houseInfo", House.parseList(new JSONArray("[{\"houseId\":\"h1\",\"houseName\":\"1号楼1单元101\"}]")).get(0));
                break;
            case "NoticeDetailActivity":
                intent.putExtra("noticeId", "n1");
                break;
            case "PermanentResetActivity":
                intent.putExtra("hid", "h1").putExtra("hname", "1号楼1单元101");
                break;
            case "WebCommonActivity":
                intent.putExtra("type", "privacyPolicy");
                break;
            case "PayResultActivity":
                intent.putExtra("showResultType", 1);
                break;
            case "PhotoPagerActivity":
                intent.putStringArrayListExtra("PHOTOS", new ArrayList<>(Collections.singletonList("http://api.example/files/call-c1.png")));
                break;
            default:
        }
    }
}
