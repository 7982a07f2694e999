/*
 * Tests the incoming-call path under Robolectric. placeIncomingCall has a door station ring, and
 * one screen starts, chosen by call type and screen size. checkScreen runs each of the four
 * screens through an early end, reject, answer, hands-free, door opening, hang-up and leaving
 * while it rings. changeCallState pushes state changes, and idling the main looper lets the app
 * react to them. Ringing is observed through every MediaPlayer the app creates, collected by the
 * create listener set in setUp.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMCallManager;
import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The door station calls (Hyphenate stand-in) and the four call screens. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private static final String UNIT = "1号楼1单元门口机";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so streaming it in ringing() cannot fail if a player is added meanwhile.
     */
    private final List<MediaPlayer> rings = new CopyOnWriteArrayList<>();
    private EMCallManager calls;

    @Before
    public void setUp() {
        TestSupport.backend();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        calls = EMClient.getInstance().callManager();
        // The ring tone is registered with a 1000 ms duration and no preparation delay, since
        // ShadowMediaPlayer needs media info for a source before it can prepare it.
        Uri ring = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.em_incomingcall);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.add(player));
    }

    /** The door station places a call; the intent CallReceiver started (only one). */
    private Intent call(String type) {
        // Idling lets the main thread handle the call. The null second intent asserts that one
        // call starts exactly one screen.
        calls.placeIncomingCall("d1", type, UNIT);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        return started;
    }

    @Test
    public void incomingCallOpensTheScreenOfItsKindOnAPhone() {
        // With the default phone configuration, the call type alone picks the screen, and both
        // screens get the caller's id in the from extra.
        Intent voice = call("voice");
        assertEquals(CallReceiverActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("d1", voice.getStringExtra("from"));
        Intent video = call("video");
        assertEquals(VideoCallForPhoneActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("d1", video.getStringExtra("from"));
    }

    /**
     * The xlarge-land qualifier gives a large landscape screen, which sends video calls to the
     * tablet screen.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void incomingVideoCallOnATabletOpensTheTabletScreen() {
        Intent video = call("video");
        assertEquals(VideoCallActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("d1", video.getStringExtra("from"));
    }

    @Test
    public void voiceScreen() throws InterruptedException {
        checkScreen(CallReceiverActivity.class, () -> call("voice"), R.id.iv_answer);
    }

    @Test
    public void videoScreenOnAPhone() throws InterruptedException {
        checkScreen(VideoCallForPhoneActivity.class, () -> call("video"), R.id.ll_answer);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void videoScreenOnATablet() throws InterruptedException {
        checkScreen(VideoCallActivity.class, () -> call("video"), R.id.ll_answer);
    }

    @Test
    public void videoReceiverScreenStartedWithFrom() throws InterruptedException {
        // The supplier still places a real call but returns its own explicit intent carrying from.
        checkScreen(VideoCallReceiverActivity.class, () -> {
            call("video");
            return new Intent(app, VideoCallReceiverActivity.class).putExtra("from", "d1");
        }, R.id.rl_answer);
    }

    @Test
    public void videoReceiverScreenWithoutFromClosesAtOnce() {
        call("video");
        // Built with no extras, the screen finishes during setup. Its state label still reads 门口呼叫
        // after a later CONNECTING change.
        VideoCallReceiverActivity activity = Robolectric.buildActivity(VideoCallReceiverActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        TestSupport.waitForToast("缺少必要数据");
        calls.changeCallState(CallState.CONNECTING, CallError.ERROR_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("门口呼叫", ((TextView) activity.findViewById(R.id.tv_state)).getText().toString());
    }

    /** xUtils drops a click that comes within 300 ms of the one before. */
    static void click(Activity activity, int id) {
        TestSupport.click(activity.findViewById(id));
    }

    /** How many players play the app's ring, looping. */
    private long ringing() {
        // Only a started player that loops counts, so a count of 1 means exactly one ring is
        // playing.
        return rings.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED && p.isLooping()).count();
    }

    /**
     * Closes for a call the door station ended before the screen was made; rejects a first call; answers, goes
     * hands-free, opens the door and hangs up a second one; a third rings until the user leaves its screen; the
     * closed screens don't follow a fourth.
     */
    private <T extends Activity> void checkScreen(Class<T> screen, java.util.function.Supplier<Intent> ring, int answerId)
            throws InterruptedException {
        // Records every reported state so the answer step can check that ACCEPTED was sent.
        List<CallState> states = new CopyOnWriteArrayList<>();
        calls.addCallStateChangeListener((state, error) -> states.add(state));
        Intent ended = ring.get();
        // The call ends before its screen exists, so the screen built from its intent closes
        // during setup.
        calls.changeCallState(CallState.DISCONNECTED, CallError.ERROR_NONE);
        assertTrue(Robolectric.buildActivity(screen, ended).setup().get().isFinishing());
        T rejected = Robolectric.buildActivity(screen, ring.get()).setup().get();
        TestSupport.waitFor("the ring", () -> ringing() == 1);
        click(rejected, R.id.iv_reject);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rejected.isFinishing());
        TestSupport.waitFor("the ring to stop", () -> ringing() == 0);

        // The callbacks do nothing, so the login's outcome is not checked.
        EMClient.getInstance().login("intercom", "intercom", new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String error) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        ActivityController<T> answered = Robolectric.buildActivity(screen, ring.get()).setup();
        T activity = answered.get();
        assertEquals(UNIT, ((TextView) activity.findViewById(R.id.tv_unit_device_name)).getText().toString());
        TestSupport.waitFor("the ring", () -> ringing() == 1);

        ImageView snapshot = activity.findViewById(R.id.iv_call_img);
        // An image message of type call_img from the caller loads the snapshot. The wait passes
        // once the view holds a bitmap 320 pixels wide.
        EMClient.getInstance().chatManager().receiveImageMessage("d1", "http://api.example/files/call-c1.png", "call_img");
        TestSupport.waitFor("the snapshot", () -> {
            Drawable d = snapshot.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 320;
        });
        assertTrue(snapshot.isShown());

        // Once the call is CONNECTED, the answer click sends ACCEPTED, shows the answered controls
        // and stops the ring.
        calls.changeCallState(CallState.CONNECTED, CallError.ERROR_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, answerId);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.contains(CallState.ACCEPTED));
        assertTrue(activity.findViewById(R.id.ll_answered).isShown());
        TestSupport.waitFor("the ring to stop", () -> ringing() == 0);

        AudioManager audio = (AudioManager) activity.getSystemService(Application.AUDIO_SERVICE);
        // Each hands-free click flips the speakerphone, so two clicks turn it on and then off.
        click(activity, R.id.iv_handfree);
        assertTrue(audio.isSpeakerphoneOn());
        click(activity, R.id.iv_handfree);
        assertFalse(audio.isSpeakerphoneOn());

        // The door button sends the caller an open_exe command, and the open_success and open_fail
        // replies each show their own toast.
        click(activity, R.id.iv_open_door);
        List<EMMessage> sent = EMClient.getInstance().chatManager().getSentMessages();
        EMMessage open = sent.get(sent.size() - 1);
        assertEquals("d1", open.getTo());
        assertEquals("open_exe", ((EMCmdMessageBody) open.getBody()).action());
        EMClient.getInstance().chatManager().receiveCmdMessage("d1", "open_success");
        TestSupport.waitForToast("门已打开");
        EMClient.getInstance().chatManager().receiveCmdMessage("d1", "open_fail");
        TestSupport.waitForToast("开门失败");

        click(activity, R.id.iv_hang_up);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(calls.getCurrentCallSession());

        // The answered screen is destroyed first. Leaving the third call's ringing screen through
        // pause, stop and destroy must stop its ring.
        answered.pause().stop().destroy();
        ActivityController<T> left = Robolectric.buildActivity(screen, ring.get()).setup();
        TestSupport.waitFor("the ring", () -> ringing() == 1);
        left.pause().stop().destroy();
        TestSupport.waitFor("the ring to stop", () -> ringing() == 0);
        // A fourth call arrives with no screen built. The destroyed first screen keeps its ended
        // label through a CONNECTING change.
        ring.get();
        calls.changeCallState(CallState.CONNECTING, CallError.ERROR_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("通话结束", ((TextView) activity.findViewById(R.id.tv_state)).getText().toString());
    }
}
