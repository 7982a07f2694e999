/*
 * Parses the GetRelationUser array into read-only Member objects, one per JSON object entry. Every
 * field is a string, userType included.
 */
package com.qualavio.bell.model;

import com.qualavio.bell.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a house (GetRelationUser).
 */
public class Member {
    private String userId = "";
    private String nickName = "";
    private String image = "";
    private String userType = "";

    public static List<Member> parseList(JSONArray array) {
        List<Member> list = new ArrayList<>();
        // A null array gives an empty list rather than null.
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            // Non-object entries are skipped, so the list can be shorter than the array.
            if (jo == null) {
                continue;
            }
            Member member = new Member();
            member.userId = JsonUtils.getStringOrEmpty(jo, "userId");
            member.nickName = JsonUtils.getStringOrEmpty(jo, "nickName");
            member.image = JsonUtils.getStringOrEmpty(jo, "image");
            member.userType = JsonUtils.getStringOrEmpty(jo, "userType");
            list.add(member);
        }
        return list;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getImage() {
        return image;
    }

    public String getUserType() {
        return userType;
    }
}
