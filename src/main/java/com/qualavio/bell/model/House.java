/*
 * Parses the getAuthHouses array into House objects that are read-only once built. Being
 * Serializable, a House can be put into an Intent extra or Bundle. toString returns the house
 * name, so a list adapter shows the name directly. userType and receCall are kept as strings here,
 * while LoginUser holds them as ints.
 */
package com.qualavio.bell.model;

import com.qualavio.bell.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A house the user is related to (getAuthHouses).
 */
public class House implements Serializable {
    private String houseId = "";
    private String houseName = "";
    private String userType = "";
    private String receCall = "";
    /**
     * The three int fields are filled by getIntOrDefault; the string fields start as "" and are
     * filled by getStringOrEmpty.
     */
    private int projectRelation;
    private int isPay;
    private int isPayWarning;
    private String expirationTime = "";

    public static List<House> parseList(JSONArray array) {
        List<House> list = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            // Non-object entries are skipped, so list positions may not match array positions.
            if (jo == null) {
                continue;
            }
            House house = new House();
            house.houseId = JsonUtils.getStringOrEmpty(jo, "houseId");
            house.houseName = JsonUtils.getStringOrEmpty(jo, "houseName");
            house.userType = JsonUtils.getStringOrEmpty(jo, "userType");
            house.receCall = JsonUtils.getStringOrEmpty(jo, "receCall");
            house.projectRelation = JsonUtils.getIntOrDefault(jo, "projectRelation");
            house.isPay = JsonUtils.getIntOrDefault(jo, "isPay");
            house.isPayWarning = JsonUtils.getIntOrDefault(jo, "isPayWarning");
            house.expirationTime = JsonUtils.getStringOrEmpty(jo, "expirationTime");
            list.add(house);
        }
        return list;
    }

    public String getHouseIdCopy() {
        return houseId;
    }

    public String getHouseName() {
        return houseName;
    }

    public String getUserType() {
        return userType;
    }

    public String getReceCall() {
        return receCall;
    }

    public int getProjectRelation() {
        return projectRelation;
    }

    public int getIsPay() {
        return isPay;
    }

    public int getIsPayWarning() {
        return isPayWarning;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    /**
     * The text shown for this house in the house picker.
     */
    @Override
    public String toString() {
        return houseName;
    }
}
