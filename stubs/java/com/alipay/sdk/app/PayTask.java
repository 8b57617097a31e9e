// Billing stand-in for the Alipay SDK: nothing is ever paid. payV2 answers the status of a pay
// page the user left without paying ("6001"), unless a test's own call set another status.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String UNPAID = "6001";
    private static String testStatus = UNPAID;

    public PayTask(Activity activity) {
    }

    /** For tests only: the status the next payments answer. */
    public static void setStatusForTest(String status) {
        testStatus = status == null ? UNPAID : status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", testStatus);
        result.put("result", "");
        result.put("memo", UNPAID.equals(testStatus) ? "用户中途取消" : "");
        return result;
    }
}
