package com.qualavio.bell;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.qualavio.bell.activity.LoginSynthesizeActivity;
import com.qualavio.bell.app.App;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** What the screens' tests share: the backend stand-in, waiting for xUtils' answers, and logging in. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in once per JVM and brings it back to its seed. */
    public static void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Runs the main looper until the condition holds; xUtils answers on its own threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a toast with this text. */
    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks as a person would: xUtils drops a click that comes within 300 ms of the one before it. */
    public static void click(View view) {
        try {
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
    }

    /** Logs a seeded user in through the login screen (every seeded password is 123456). */
    public static void login(String phone) {
        LoginSynthesizeActivity login = Robolectric.buildActivity(LoginSynthesizeActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_by_pwd_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_by_pwd_pwd)).setText("123456");
        login.findViewById(R.id.cb_agree).performClick();
        click(login.findViewById(R.id.btn_login));
        waitFor("login of " + phone, () -> App.instance.getLoginUser() != null);
    }
}
