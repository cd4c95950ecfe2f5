/*
 * Drives the My orders screens under Robolectric from the buyer's side. Each test gets its orders
 * from fixed order numbers or from posts made through EshopTestBase, starts MyOrdersActivity, and
 * opens a row with open(). That also checks which screen the order's status leads to. The test
 * then acts on that screen's buttons, dialogs or fields, follows it back to MyOrdersActivity and
 * checks the row's new status text. Each follow() takes the intent the previous activity started,
 * so steps must run in this order.
 */
package ax.cust.android.ebuy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import ax.cust.android.R;
import ax.cust.android.activity.MainActivity;
import ax.cust.android.ebuy.ebuy.activity.MyOrdersActivity;
import ax.cust.android.ebuy.ebuy.activity.OrderDetialActivity;
import ax.cust.android.ebuy.ebuy.activity.OrderStatusTransingActivity;
import ax.cust.android.ebuy.ebuy.activity.PayFailedActivity;
import ax.cust.android.ebuy.ebuy.activity.PayTypeActivity;
import ax.cust.android.ebuy.ebuy.activity.RequestReturnActivity;
import ax.cust.android.ebuy.ebuy.activity.RequestReturnStatusGrantedActivity;
import ax.cust.android.ebuy.ebuy.activity.RequestReturnStatusWaitingActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MyOrdersTest extends EshopTestBase {

    /**
     * Order numbers these tests expect in the device buyer's list without creating them. Two tests
     * change the state of SHIPPED or SHIPPED_TOO.
     */
    private static final String SHIPPED = "E201602010001", SHIPPED_TOO = "E201602020001", RETURN_ALLOWED = "E201601150001";

    @Test
    public void myOrdersListsStatusesAndPaysAgainOrCancelsAnUnpaidOrder() throws Exception {
        String orderNo = newOrder();
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_me).performClick();
        main.findViewById(R.id.btn_myorder).performClick();
        Activity orders = follow(main, MyOrdersActivity.class);
        // Row for one of goods 6 at 19.90 each: quantity 1, so the total equals the unit price.
        assertTrue(orderRow(orders, orderNo).contains("红富士苹果\n种类: 5斤装\n¥ 19.90\nx 1\n未支付\n合计: \n¥ 19.90\n"));
        assertTrue(orderRow(orders, SHIPPED_TOO).contains("已发货"));
        PullToRefreshListView list = (PullToRefreshListView) orders.findViewById(R.id.ordersList);
        // Counted through the ListView, so header and footer views are included; only the before
        // and after counts are compared.
        int rows = list.getRefreshableView().getCount();
        pullUp(list);
        // Checked right after the gesture to prove the pull started a load, not just a scroll.
        assertTrue(list.isRefreshing());
        waitFor("the empty next page", () -> !list.isRefreshing());
        // An unchanged count means the next page came back empty.
        assertEquals(rows, list.getRefreshableView().getCount());

        Activity failed = open(orders, orderNo, PayFailedActivity.class);
        assertTrue(texts(failed).contains("订单状态: 未支付"));
        failed.findViewById(R.id.btnConfirmPay).performClick();
        // Paying again passes the same order number on to the payment choice screen.
        assertEquals(orderNo, follow(failed, PayTypeActivity.class).getIntent().getStringExtra("orderNo"));
        // The order is opened again from the list, because the earlier failure screen has already
        // started PayTypeActivity.
        failed = open(orders, orderNo, PayFailedActivity.class);
        failed.findViewById(R.id.btnRequestCancle).performClick();
        // Confirms the cancel dialog; the toast below shows the request finished.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the cancellation", () -> "订单已取消".equals(ShadowToast.getTextOfLatestToast()));
        // After cancelling, the screen returns to My orders, where the row now shows the cancelled
        // status.
        assertTrue(orderRow(follow(failed, MyOrdersActivity.class), orderNo).contains("已取消"));
    }

    @Test
    public void orderListOpensTheScreenOfEachStatus() throws Exception {
        // Four fresh orders, put into different states by direct posts before the list is loaded.
        String unpaid = newOrder(), cancelled = newOrder(), paid = newOrder(), returnAsked = newOrder();
        post("order/cancel", "{\"orderNo\":\"" + cancelled + "\"}");
        for (String no : new String[]{paid, returnAsked}) {
            // Paid and then modified, these two orders open the in-transit screen, as the asserts
            // below expect.
            post("order/pay", "{\"orderNo\":\"" + no + "\",\"channel\":1}");
            post("order/modify", "{\"orderNo\":\"" + no + "\",\"userId\":\"" + DEVICE_ID + "\"}");
        }
        // A return request moves this order to the waiting screen.
        post("order/applyreturn", "{\"orderNo\":\"" + returnAsked + "\",\"returnReason\":\"不想要了\"}");
        Activity orders = start(MyOrdersActivity.class, new Intent());
        open(orders, unpaid, PayFailedActivity.class);
        open(orders, paid, OrderStatusTransingActivity.class);
        open(orders, SHIPPED_TOO, OrderStatusTransingActivity.class);
        // A cancelled order opens the plain detail screen rather than the unpaid one.
        assertTrue(texts(open(orders, cancelled, OrderDetialActivity.class)).contains("订单状态: 已取消"));
        open(orders, returnAsked, RequestReturnStatusWaitingActivity.class);
    }

    @Test
    public void receiptOfAShippedOrderIsRated() {
        Activity orders = start(MyOrdersActivity.class, new Intent());
        Activity shipped = open(orders, SHIPPED, OrderStatusTransingActivity.class);
        assertTrue(texts(shipped).contains("快递单号: SF1000000001\n快递公司: 顺丰速运\n"));
        shipped.findViewById(R.id.btnComfirmReceived).performClick();
        // The third star is tapped, so stars 0 to 2 must show the selected drawable and stars 3
        // and 4 the unselected one.
        shipped.findViewById(R.id.btnStar03).performClick();
        ViewGroup stars = (ViewGroup) shipped.findViewById(R.id.sLayout);
        for (int i = 0; i < 5; i++)
            assertEquals(i < 3 ? R.drawable.icon_star_selected : R.drawable.icon_star_unselected, shadowOf(
                    ((ViewGroup) stars.getChildAt(i)).getChildAt(0).getBackground()).getCreatedFromResId());
        shipped.findViewById(R.id.btnConfirmEnter).performClick();
        // Finishing marks the end of the receipt request; only after that has the return to My
        // orders been started.
        waitFor("the receipt", shipped::isFinishing);
        assertTrue(orderRow(follow(shipped, MyOrdersActivity.class), SHIPPED).contains("已收货"));
    }

    @Test
    public void returnIsAskedWithAReasonAndCancelled() {
        Activity shipped = open(start(MyOrdersActivity.class, new Intent()), SHIPPED_TOO, OrderStatusTransingActivity.class);
        shipped.findViewById(R.id.btnRequestReturn).performClick();
        Activity ask = follow(shipped, RequestReturnActivity.class);
        // The merchant's contact loads later, so the reason is only typed after it appears.
        waitFor("the merchant's contact", () -> texts(ask).contains("周经理\n联系方式: 0571-86660002\n"));
        ((EditText) ask.findViewById(R.id.etReasonOfReturn)).setText("苹果有碰伤");
        ask.findViewById(R.id.btnConfirmReturn).performClick();
        // Confirms the return request dialog.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the return request", ask::isFinishing);
        Activity orders = follow(ask, MyOrdersActivity.class);
        assertTrue(orderRow(orders, SHIPPED_TOO).contains("用户申请退货"));
        Activity waiting = open(orders, SHIPPED_TOO, RequestReturnStatusWaitingActivity.class);
        assertTrue(texts(waiting).contains("苹果有碰伤"));
        waiting.findViewById(R.id.btnRequestReturn).performClick();
        // Confirms cancelling the return.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the cancelled return", () -> "取消售后成功".equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling the return puts SHIPPED_TOO back to shipped, the state
        // orderListOpensTheScreenOfEachStatus expects of it.
        assertTrue(orderRow(follow(waiting, MyOrdersActivity.class), SHIPPED_TOO).contains("已发货"));
    }

    @Test
    public void allowedReturnSendsTheCourierAndNumber() {
        Activity granted = open(start(MyOrdersActivity.class, new Intent()), RETURN_ALLOWED, RequestReturnStatusGrantedActivity.class);
        assertTrue(texts(granted).contains("订单状态: 商户允许退货"));
        granted.findViewById(R.id.btnComfirmReturn).performClick();
        // With the courier field empty, the button only shows a toast and the screen stays open.
        assertEquals("快递公司不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) granted.findViewById(R.id.etNameOfExpress)).setText("圆通快递");
        granted.findViewById(R.id.btnComfirmReturn).performClick();
        // The number is checked only after the courier is given.
        assertEquals("快递单号不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) granted.findViewById(R.id.etNumberOfExpress)).setText("YT3000000003");
        // With both fields filled, the return is sent and the screen finishes.
        granted.findViewById(R.id.btnComfirmReturn).performClick();
        waitFor("the sent return", granted::isFinishing);
        assertTrue(orderRow(follow(granted, MyOrdersActivity.class), RETURN_ALLOWED).contains("用户已退货"));
    }
}
