/*
 * Checks BuyUtils.getStatusStr: known status codes map to their texts, and an unknown code gives
 * an empty string.
 */
package ax.cust.android.ebuy.ebuy.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuyUtilsTest {

    @Test
    public void statusTextsOfTheOrderScreens() {
        assertEquals("未支付", BuyUtils.getStatusStr("0"));
        assertEquals("商户允许退货", BuyUtils.getStatusStr("9"));
        assertEquals("", BuyUtils.getStatusStr("99"));
    }
}
