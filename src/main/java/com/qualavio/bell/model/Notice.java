/*
 * Parses the getNoticeList array into Notice objects. Unlike the other models here, every field
 * has a setter, and parseList fills the fields through them. Type, state and moduleNum are all
 * kept as strings, so callers compare them as text, e.g. "2".equals(getNoticeState()) for a read
 * notice.
 */
package com.qualavio.bell.model;

import com.qualavio.bell.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A notice (getNoticeList, or a push): type 1 announcement, 2 invitation, 3 call record;
 * moduleNum is the invitation or call id. State 1 unread, 2 read.
 */
public class Notice {
    private String noticeId = "";
    private String noticeType = "";
    private String noticeState = "";
    private String noticeDetail = "";
    private String createDate = "";
    private String moduleNum = "";

    public static List<Notice> parseList(JSONArray array) {
        List<Notice> list = new ArrayList<>();
        // A null array gives an empty list rather than null.
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            // Entries that are not objects are skipped, so [{..}, null, {..}] yields two notices.
            if (jo == null) {
                continue;
            }
            Notice notice = new Notice();
            notice.setNoticeId(JsonUtils.getStringOrEmpty(jo, "noticeId"));
            notice.setNoticeType(JsonUtils.getStringOrEmpty(jo, "noticeType"));
            notice.setNoticeState(JsonUtils.getStringOrEmpty(jo, "noticeState"));
            notice.setNoticeDetail(JsonUtils.getStringOrEmpty(jo, "noticeDetail"));
            notice.setCreateDate(JsonUtils.getStringOrEmpty(jo, "createDate"));
            notice.setModuleNum(JsonUtils.getStringOrEmpty(jo, "moduleNum"));
            list.add(notice);
        }
        return list;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public String getNoticeState() {
        return noticeState;
    }

    /**
     * Lets a caller change the state in memory, e.g. to "2" after opening a notice; nothing here
     * sends that to the server.
     */
    public void setNoticeState(String noticeState) {
        this.noticeState = noticeState;
    }

    public String getNoticeDetail() {
        return noticeDetail;
    }

    public void setNoticeDetail(String noticeDetail) {
        this.noticeDetail = noticeDetail;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getModuleNum() {
        return moduleNum;
    }

    /**
     * moduleNum holds an id as text, so an invitation or call id keeps any leading zeros.
     */
    public void setModuleNum(String moduleNum) {
        this.moduleNum = moduleNum;
    }
}
