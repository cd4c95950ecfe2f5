package ax.cust.android.ebuy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the e-shop tests. */
abstract class EshopTestBase extends AppTestBase {

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that `from` asked for, after checking its class. */
    static Activity follow(Activity from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** The texts shown under the view, one a line. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** Clicks a button of the latest (support) AlertDialog. */
    static void clickDialog(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** Pulls the view up at its end, as a finger does. */
    static void pullUp(PullToRefreshBase<?> v) {
        View inner = v.getRefreshableView();
        // again while the content grows under it as its pictures come in, until it can scroll no further
        waitFor("the end", () -> {
            if (!inner.canScrollVertically(1)) return true;
            if (!(inner instanceof AbsListView)) inner.scrollTo(0, 100000);
            for (int i = 0; inner instanceof AbsListView && i < 50; i++) ((AbsListView) inner).scrollListBy(1000);
            return false;
        });
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 280}, {MotionEvent.ACTION_MOVE, 276},
                {MotionEvent.ACTION_MOVE, -700}, {MotionEvent.ACTION_UP, -700}};
        for (int[] m : moves) v.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 10, m[1], 0));
    }

    /** Pulls the view down at its top, as a finger does. */
    static void pullDown(PullToRefreshBase<?> v) {
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 320}, {MotionEvent.ACTION_MOVE, 324},
                {MotionEvent.ACTION_MOVE, 1300}, {MotionEvent.ACTION_UP, 1300}};
        for (int[] m : moves) v.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 10, m[1], 0));
    }

    /** Waits for the order in My orders; returns the texts of its row. */
    static String orderRow(Activity orders, String orderNo) {
        ListView lv = ((PullToRefreshListView) orders.findViewById(R.id.ordersList)).getRefreshableView();
        waitFor(orderNo + " listed", () -> position(lv, orderNo) > 0);
        return texts(lv.getAdapter().getView(position(lv, orderNo), null, lv));
    }

    /** Taps the order in My orders and starts the screen it opens, once that shows the order. */
    static Activity open(Activity orders, String orderNo, Class<? extends Activity> type) {
        ListView lv = ((PullToRefreshListView) orders.findViewById(R.id.ordersList)).getRefreshableView();
        orderRow(orders, orderNo);
        lv.performItemClick(null, position(lv, orderNo), 0);
        Activity a = follow(orders, type);
        waitFor(type.getSimpleName() + " showing " + orderNo, () -> texts(a).contains("订单编号: " + orderNo));
        return a;
    }

    private static int position(ListView lv, String orderNo) {
        for (int p = 0; p < lv.getAdapter().getCount(); p++)
            if (lv.getAdapter().getItem(p) instanceof Map && orderNo.equals(((Map<?, ?>) lv.getAdapter().getItem(p)).get("orderNo")))
                return p;
        return -1;
    }

    /** Posts {"body": body} to the e-shop stand-in; returns its reply. */
    static JsonObject post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BaseRequest.BASE + "/v1/eshop/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"header\":{},\"body\":" + body + "}").getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return JsonParser.parseString(in.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** A new unpaid order of the device's buyer for one of goods 6; returns its number. */
    static String newOrder() throws Exception {
        return post("order/add", "{\"userId\":\"" + DEVICE_ID + "\",\"goodsId\":\"6\",\"num\":\"1\",\"propertyName\":\"5斤装\","
                + "\"userName\":\"张三\",\"userPhone\":\"13800000001\",\"userAddress\":\"1-1-101\"}")
                .getAsJsonObject("data").get("orderNo").getAsString();
    }
}
