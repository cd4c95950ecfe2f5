/*
 * Keeps a static list of the activities in a purchase flow so they can all be finished at once,
 * and turns order status codes into Chinese display labels. add appends in call order; close
 * finishes each entry, printing and skipping any that throws, then empties the list.
 */
package ax.cust.android.ebuy.ebuy.utils;

import android.app.Activity;

import java.util.ArrayList;

public class BuyUtils {

    /**
     * Holds strong references until close runs, and accepts the same activity more than once.
     */
    public static ArrayList<Activity> buyStep = new ArrayList<>();

    public static void close() {

        for (int i = 0; i < buyStep.size(); i++) {

            try {
                buyStep.get(i).finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        buyStep.clear();
    }

    public static void add(Activity activity) {
        buyStep.add(activity);
    }

    /**
     * Maps the codes "0" to "11" to their labels, e.g. "2" gives the payment-succeeded label; any
     * other code gives an empty string, and a null code throws NullPointerException from the
     * string switch.
     */
    public static String getStatusStr(String packetStatus) {
        String ret = "";

        switch (packetStatus) {
            case "0":
                ret = "未支付";
                break;

            case "1":
                ret = "支付失败";
                break;

            case "2":
                ret = "支付成功";
                break;

            case "3":
                ret = "已取消";
                break;

            case "4":
                ret = "用户申请退货";
                break;

            case "5":
                ret = "已发货";
                break;

            case "6":
                ret = "已收货";
                break;

            case "7":
                ret = "用户已退货";
                break;

            case "8":
                ret = "已退货待退款";
                break;

            case "9":
                ret = "商户允许退货";
                break;

            case "10":
                ret = "退款中";
                break;

            case "11":
                ret = "已退款";
                break;
        }
        return ret;
    }
}
