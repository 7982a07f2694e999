/*
 * Checks the helpers the screens rely on, without any screen flow: the JsonUtils readers and token
 * JSON, the AccountUtils session and house checks and logout, and App's stored login user. Each
 * test sets the session through App.instance.setUser, with a LoginUser built by user(token,
 * houseId). The restart test builds a second App on the same base context. It proves that the user
 * survives a process restart and that clearing the user clears the stored copy too.
 */
package com.qualavio.bell.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.qualavio.bell.activity.AboutActivity;
import com.qualavio.bell.activity.ForgetpwdActivity;
import com.qualavio.bell.activity.LoginSynthesizeActivity;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.JsonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the screens rest on: the JSON readers, the session and house checks, the logout and the kept user. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /**
     * Only the token and house id vary between cases, since the login and profile checks and
     * buildTokenJson depend on them in the tests below.
     */
    private static LoginUser user(String token, String houseId) {
        LoginUser user = new LoginUser();
        user.setId("u1");
        user.setToken(token);
        user.setMobilePhone("13800000001");
        user.setHouseId(houseId);
        user.setReceCall(1);
        user.setUserType(2);
        return user;
    }

    @Test
    public void jsonReadersFallBackOnMissingKeysAndWrongTypes() throws Exception {
        JSONObject json = new JSONObject("{\"num\":5,\"nil\":null,\"text\":\"12\",\"word\":\"abc\",\"obj\":{\"a\":[1]}}");
        assertEquals("", JsonUtils.getStringOrEmpty(json, "missing"));
        // A JSON null reads as an empty string, not as the text null, and the number 5 reads as
        // "5".
        assertEquals("", JsonUtils.getStringOrEmpty(json, "nil"));
        assertEquals("5", JsonUtils.getStringOrEmpty(json, "num"));
        assertEquals(0, (int) JsonUtils.getIntOrDefault(json, "missing"));
        // A numeric string is parsed ("12" gives 12); text that is no number falls back to 0, as a
        // missing key does.
        assertEquals(12, (int) JsonUtils.getIntOrDefault(json, "text"));
        assertEquals(0, (int) JsonUtils.getIntOrDefault(json, "word"));
        // A key holding the other kind of value reads as null rather than throwing.
        assertNull(JsonUtils.getJsonObject(json, "text"));
        assertNull(JsonUtils.getJsonArray(json, "obj"));
        assertEquals(1, JsonUtils.getJsonArray(JsonUtils.getJsonObject(json, "obj"), "a").length());
        // Signed-in requests start from the token; nobody logged in means no request.
        assertNull(JsonUtils.buildTokenJson());
        App.instance.setUser(user("", "h1"));
        // An empty token counts as no session, the same as having no user.
        assertNull(JsonUtils.buildTokenJson());
        App.instance.setUser(user("t1", "h1"));
        assertEquals("t1", JsonUtils.buildTokenJson().getString("token"));
    }

    @Test
    public void houseCheckAndLogoutClosingEveryScreen() {
        assertFalse(AccountUtils.isLoggedIn());
        assertFalse(AccountUtils.isProfileComplete());
        App.instance.setUser(user("t1", ""));
        assertTrue(AccountUtils.isLoggedIn());
        // A token alone makes a session, but the profile counts as complete only with a house id.
        assertFalse(AccountUtils.isProfileComplete());
        App.instance.setUser(user("t1", "h1"));
        assertTrue(AccountUtils.isProfileComplete());

        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Activity forget = Robolectric.buildActivity(ForgetpwdActivity.class).setup().get();
        // Only forget is passed, yet about must finish too: logout closes every open screen and
        // starts the login screen from the given activity.
        AccountUtils.logoutAndRedirect(forget);
        assertTrue(about.isFinishing());
        assertTrue(forget.isFinishing());
        assertNull(App.instance.getLoginUser());
        assertEquals(LoginSynthesizeActivity.class.getName(),
                shadowOf(forget).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginUserIsKeptAcrossARestart() {
        App.instance.setUser(user("t1", "h1"));
        LoginUser kept = restart().getLoginUser();
        assertEquals("u1", kept.getId());
        assertEquals("t1", kept.getToken());
        assertEquals("13800000001", kept.getMobilePhone());
        assertEquals("h1", kept.getHouseId());
        assertEquals(1, kept.getReceCall());
        assertEquals(2, kept.getUserType());
        // Clearing the user must also clear what is stored, or the next restart would bring it
        // back.
        App.instance.setUser(null);
        assertNull(restart().getLoginUser());
    }

    /** A new App on the same storage, created as the system creates it when the process starts again. */
    private static App restart() {
        // attach must come before onCreate: it gives the bare App the base context, without which
        // its storage cannot be read.
        App fresh = new App();
        ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        fresh.onCreate();
        return fresh;
    }
}
