// Stand-in for Alipay's pay task under its obfuscated name d_2 (a billing client: a plain stand-in): b() pays
// nothing and answers unpaid, resultStatus 6001 (cancelled), unless a test has set the next answer with
// setNextAnswer, which b() uses once. The last order string is kept for tests to read.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class d_2 {

    private static String lastOrderInfo;
    private static Map<String, String> nextAnswer;

    public d_2(Activity activity) {
    }

    public Map<String, String> b(String orderInfo, boolean showLoading) {
        Map<String, String> answer;
        synchronized (d_2.class) {
            lastOrderInfo = orderInfo;
            answer = nextAnswer;
            nextAnswer = null;
        }
        if (answer == null) {
            answer = answer("6001", "", "用户中途取消");
        }
        return answer;
    }

    /** For tests only: the answer of the next b() call. */
    public static synchronized void setNextAnswer(String resultStatus, String result, String memo) {
        nextAnswer = answer(resultStatus, result, memo);
    }

    public static synchronized String getLastOrderInfo() {
        return lastOrderInfo;
    }

    private static Map<String, String> answer(String resultStatus, String result, String memo) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", resultStatus);
        map.put("result", result);
        map.put("memo", memo);
        return map;
    }
}
