// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android): the served AAR calls
// Alipay's servers (mobilegw/loggw-exsdk.alipay.com) even under tests and needs the Alipay app to
// pay. This one pays nothing and answers as if the user cancelled (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** The answer pay gives; only test code changes it. */
    public static String answer = "resultStatus={6001};memo={操作已经取消。};result={}";

    public PayTask(Activity activity) {
    }

    public synchronized String pay(String orderInfo, boolean isShowPayLoading) {
        return answer;
    }
}
