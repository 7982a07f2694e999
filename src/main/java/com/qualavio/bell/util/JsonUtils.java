package com.qualavio.bell.util;

import com.qualavio.bell.app.App;
import com.qualavio.bell.model.LoginUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient readers of the server's JSON answers, and the token body every signed-in request starts
 * from.
 */
public class JsonUtils {

    /**
     * The value as text; "" when the key is missing or null.
     */
    public static String getStringOrEmpty(JSONObject json, String key) {
        if (json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /**
     * The value as a number (numeric text included); 0 when missing or not a number.
     */
    public static Integer getIntOrDefault(JSONObject json, String key) {
        return json.optInt(key, 0);
    }

    /**
     * The object under the key, or null.
     */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    /**
     * The array under the key, or null.
     */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    /**
     * A new request body holding the session token, or null when nobody is logged in.
     */
    public static JSONObject buildTokenJson() {
        LoginUser user = App.instance.getLoginUser();
        if (user == null || user.getToken().length() == 0) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("token", user.getToken());
        } catch (JSONException e) {
            return null;
        }
        return json;
    }
}
