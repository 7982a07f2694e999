/*
 * Parses common and temporary door passwords with a single parser into read-only Password objects.
 * A field that one kind of answer lacks holds whatever getStringOrEmpty or getIntOrDefault returns
 * for a missing key. isPay is the only int; times and openNum stay as the server's text.
 */
package com.qualavio.bell.model;

import com.qualavio.bell.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A door password: a house's common password (getCommonPwd) or a visitor's temporary one
 * (getTemporaryPwd).
 */
public class Password {
    private String id = "";
    private String houseId = "";
    private String houseName = "";
    private String password = "";
    /**
     * Read with getIntOrDefault, unlike the string fields around it.
     */
    private int isPay;
    private String startTime = "";
    private String endTime = "";
    private String openNum = "";

    public static List<Password> parseList(JSONArray array) {
        List<Password> list = new ArrayList<>();
        if (array == null) {
            // A null array gives an empty list, never null.
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            if (jo == null) {
                // Non-object entries are skipped, so list positions may differ from array
                // positions.
                continue;
            }
            Password pwd = new Password();
            pwd.id = JsonUtils.getStringOrEmpty(jo, "id");
            pwd.houseId = JsonUtils.getStringOrEmpty(jo, "houseId");
            pwd.houseName = JsonUtils.getStringOrEmpty(jo, "houseName");
            pwd.password = JsonUtils.getStringOrEmpty(jo, "password");
            pwd.isPay = JsonUtils.getIntOrDefault(jo, "isPay");
            pwd.startTime = JsonUtils.getStringOrEmpty(jo, "startTime");
            pwd.endTime = JsonUtils.getStringOrEmpty(jo, "endTime");
            pwd.openNum = JsonUtils.getStringOrEmpty(jo, "openNum");
            list.add(pwd);
        }
        return list;
    }

    public String getId() {
        return id;
    }

    public String getHouseId() {
        return houseId;
    }

    public String getHouseName() {
        return houseName;
    }

    public String getPassword() {
        return password;
    }

    public int getIsPay() {
        return isPay;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getOpenNum() {
        return openNum;
    }
}
