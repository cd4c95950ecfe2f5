/*
 * Drives the order and payment screens with Robolectric against StandInServer. A product is bought
 * from its detail screen, and the confirm-order form refuses each empty field in turn. The payment
 * screen is then tried with no channel, Alipay, WeChat, a failing server and an answer the app
 * treats as paid. Order numbers come from newOrder or from the intent that opens PayTypeActivity.
 * What the server recorded is checked through post or the MyOrdersActivity list. PayTask.answer is
 * static and shared, so the test that changes it restores it in a finally block.
 */
package ax.cust.android.ebuy;

import android.content.Intent;
import android.widget.EditText;

import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.activity.ComfirmOrderActivity;
import ax.cust.android.ebuy.ebuy.activity.MyOrdersActivity;
import ax.cust.android.ebuy.ebuy.activity.PayTypeActivity;
import ax.cust.android.ebuy.ebuy.activity.ProductDetialActivity;
import ax.cust.android.ebuy.ebuy.domain.PayResult;
import ax.cust.server.StandInServer;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends EshopTestBase {

    /**
     * Product 2 costs 29.80 and one ivAdd tap makes two of it. The total is therefore 2 × 29.80 +
     * 5.00 freight = 64.60, and the server must store the same sum.
     */
    @Test
    public void orderRefusesMissingFieldsShowsTheTotalAndOpensPayment() throws Exception {
        ProductDetialActivity d = start(ProductDetialActivity.class, new Intent().putExtra("id", "2"));
        waitFor("the product", () -> d.findViewById(R.id.btnComfirm).isEnabled());
        d.findViewById(R.id.ivAdd).performClick();
        d.findViewById(R.id.btnComfirm).performClick();
        ComfirmOrderActivity a = (ComfirmOrderActivity) follow(d, ComfirmOrderActivity.class);
        assertTrue(texts(a).contains("运费: \n¥ 5.00\n合计: \n¥ 64.60\n"));
        int[] fields = {R.id.etUserName, R.id.etUserPhone, R.id.etUserAddress};
        String[] refusals = {"客户姓名不能为空", "手机号码不能为空", "收货地址不能为空"};
        String[] values = {"张三", "13800000001", "阳光小区1-1-101"};
        // Each pass submits with field i still empty and expects that field's own refusal, so the
        // form must check name, then phone, then address. A field is filled only after its dialog
        // is dismissed, so the next submit meets the next empty field.
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.btnConfirmPay).performClick();
            assertTrue(dialogText().contains(refusals[i]));
            ShadowDialog.getLatestDialog().dismiss();
            ((EditText) a.findViewById(fields[i])).setText(values[i]);
        }
        // None of the three refused submits may have opened a screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.btnConfirmPay).performClick();
        waitFor("the payment screen", a::isFinishing);
        // The order number reaches PayTypeActivity as an extra, and asking order/detail with it
        // shows what the server recorded.
        String orderNo = follow(a, PayTypeActivity.class).getIntent().getStringExtra("orderNo");
        assertEquals("64.60", post("order/detail", "{\"orderNo\":\"" + orderNo + "\",\"userId\":\"" + DEVICE_ID + "\"}")
                .getAsJsonObject("data").get("totalMoney").getAsString());
    }

    /**
     * With no channel picked, the confirm button only asks for one. The default Alipay answer
     * fails and WeChat reports no client, and in each case the button stays usable and the order
     * stays unpaid.
     */
    @Test
    public void paymentAsksForAChannelAndStaysUnpaid() throws Exception {
        String orderNo = newOrder();
        PayTypeActivity a = start(PayTypeActivity.class, new Intent().putExtra("orderNo", orderNo));
        a.findViewById(R.id.btnComfirmPay).performClick();
        assertTrue(dialogText().contains("请选择一种支付方式"));
        a.findViewById(R.id.btnAliPay).performClick();
        a.findViewById(R.id.btnComfirmPay).performClick();
        waitFor("the Alipay answer", () -> dialogText().contains("支付失败"));
        assertTrue(a.findViewById(R.id.btnComfirmPay).isClickable());
        a.findViewById(R.id.btnWeixinPay).performClick();
        a.findViewById(R.id.btnComfirmPay).performClick();
        waitFor("the WeChat answer", () -> dialogText().contains("未安装微信客户端，请下载最新版微信再来选择微信支付"));
        assertTrue(orderRow(start(MyOrdersActivity.class, new Intent()), orderNo).contains("未支付"));
    }

    @Test
    public void paymentThatCannotReachTheServerSaysSoAndCanBeTriedAgain() throws Exception {
        String orderNo = newOrder();
        // Only the pay endpoint answers 503, so the order itself still exists and the screen can
        // be retried.
        StandInServer.breakPaths("/v1/eshop/order/pay", 503);
        PayTypeActivity a = start(PayTypeActivity.class, new Intent().putExtra("orderNo", orderNo));
        a.findViewById(R.id.btnAliPay).performClick();
        a.findViewById(R.id.btnComfirmPay).performClick();
        waitFor("the network error", () -> dialogText().contains("网络错误"));
        assertFalse(a.findViewById(R.id.layoutPayResult).isShown());
        assertTrue(a.findViewById(R.id.btnComfirmPay).isClickable());
    }

    @Test
    public void aPaymentTheTestMarksPaidIsCheckedAndListedPaid() throws Exception {
        // The old answer is kept so the finally block can put it back for later tests. Status 9000
        // is the value PayResult reads below, and with it the app shows 支付成功.
        String orderNo = newOrder(), unpaid = PayTask.answer;
        PayTask.answer = "resultStatus={9000};memo={};result={success=\"true\"}";
        try {
            PayTypeActivity a = start(PayTypeActivity.class, new Intent().putExtra("orderNo", orderNo));
            a.findViewById(R.id.btnAliPay).performClick();
            a.findViewById(R.id.btnComfirmPay).performClick();
            waitFor("the order/modify check", a::isFinishing);
            assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
            assertTrue(orderRow(follow(a, MyOrdersActivity.class), orderNo).contains("支付成功"));
        } finally {
            PayTask.answer = unpaid;
        }
    }

    @Test
    public void payResultReadsTheStatusAndResult() {
        // The result value keeps its inner braces, so the nested {c} survives. The next asserts
        // show that keys may come in any order and that an empty answer gives a null status.
        PayResult paid = new PayResult("resultStatus={9000};memo={};result={a=\"1\";b={c}}");
        assertEquals("9000", paid.getResultStatus());
        assertEquals("a=\"1\";b={c}", paid.getResult());
        assertEquals("6001", new PayResult("memo={操作已经取消。};resultStatus={6001};result={}").getResultStatus());
        assertNull(new PayResult("").getResultStatus());
    }
}
