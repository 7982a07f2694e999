/*
 * Turns the call-history JSON array into CallRecord objects. Their fields can only be read
 * afterwards, except readState, which has a setter for changing the state locally.
 */
package com.qualavio.bell.model;

import com.qualavio.bell.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A call from a door station (callHistoryData).
 */
public class CallRecord {
    private String callId = "";
    private String unitName = "";
    private String time = "";
    private String readState = "";
    private String callResult = "";

    public static List<CallRecord> parseList(JSONArray array) {
        List<CallRecord> list = new ArrayList<>();
        // A null array gives an empty list rather than null, so callers can iterate without a
        // check.
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            // Entries that are not objects are skipped, so [{..}, 5, {..}] yields two records and
            // list indexes can differ from array indexes.
            if (jo == null) {
                continue;
            }
            CallRecord record = new CallRecord();
            record.callId = JsonUtils.getStringOrEmpty(jo, "callId");
            record.unitName = JsonUtils.getStringOrEmpty(jo, "unitName");
            record.time = JsonUtils.getStringOrEmpty(jo, "time");
            record.readState = JsonUtils.getStringOrEmpty(jo, "readState");
            record.callResult = JsonUtils.getStringOrEmpty(jo, "callResult");
            list.add(record);
        }
        return list;
    }

    public String getCallId() {
        return callId;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getTime() {
        return time;
    }

    public String getReadState() {
        return readState;
    }

    public void setReadState(String readState) {
        this.readState = readState;
    }

    public String getCallResult() {
        return callResult;
    }
}
