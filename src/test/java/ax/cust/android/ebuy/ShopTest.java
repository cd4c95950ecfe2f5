/*
 * Exercises MainActivity's e-shop tab and the ProductsActivity, ProductDetialActivity and
 * NativeWebViewActivity screens under Robolectric, with replies from StandInServer. Each test
 * starts a screen and waits for its reply. It then reads the laid-out views, taps them and
 * inspects the intents started or the toasts shown. Server failures are made with
 * StandInServer.breakPaths and undone with reset, and one test edits the server's advert data
 * through reflection. Two tests drive the ProductsActivity lifecycle by hand, checking that a
 * repeated load neither duplicates rows nor leaves a loading picture on screen.
 */
package ax.cust.android.ebuy;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerImpl;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.R;
import ax.cust.android.activity.MainActivity;
import ax.cust.android.ebuy.ebuy.activity.ComfirmOrderActivity;
import ax.cust.android.ebuy.ebuy.activity.NativeWebViewActivity;
import ax.cust.android.ebuy.ebuy.activity.ProductDetialActivity;
import ax.cust.android.ebuy.ebuy.activity.ProductsActivity;
import ax.cust.android.ebuy.ebuy.network.BaseRequest;
import ax.cust.server.StandInServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ShopTest extends EshopTestBase {

    /**
     * The 8 rows are six goods plus two fixed advert rows. Goods sit at rows 0–2 and 5–7, the
     * double adverts at row 3 and the help list at row 4.
     */
    @Test
    public void shopTabShowsAdvertsAndGoodsFollowsAdvertsAndPages() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_ebuy).performClick();
        ViewGroup list = (ViewGroup) main.findViewById(R.id.productLists);
        waitFor("the goods and the fixed adverts", () -> list.getChildCount() == 8);
        // A product row reads its name, then two prices, one per line.
        assertTrue(texts(list).contains("有机大米5kg\n49.90元\n59.90元\n"));
        View egg = list.getChildAt(2);
        assertEquals("土鸡蛋30枚", ((TextView) egg.findViewById(R.id.tvProductName)).getText());
        // The egg at row 2 shows the ivTuan view and a remaining-time line.
        assertTrue(egg.findViewById(R.id.ivTuan).isShown());
        assertTrue(texts(egg).contains("剩余时间:"));
        // the double adverts (position 3_1, 3_2) at row 3, the help list (position 4) at row 4
        assertNotNull(list.getChildAt(3).findViewById(R.id.ivAdPosition1));
        assertNotNull(list.getChildAt(4).findViewById(R.id.ivHelplistImg));
        assertEquals("进口香蕉", ((TextView) list.getChildAt(5).findViewById(R.id.tvProductName)).getText());

        // Advert position 1 opens product 2, and position 2 passes its filter ifSale=1 as the str
        // extra.
        list.findViewById(R.id.ivAdPosition1).performClick();
        assertEquals("2", shadowOf(main).getNextStartedActivity().getStringExtra("id"));
        list.findViewById(R.id.ivAdPosition2).performClick();
        assertEquals("ifSale=1", shadowOf(main).getNextStartedActivity().getStringExtra("str"));

        ViewPager pager = (ViewPager) main.findViewById(R.id.ebuyAdsPager);
        assertEquals(4, pager.getAdapter().getCount());
        Intent[] sent = new Intent[4];
        // instantiateItem builds each carousel page on demand. getNextStartedActivity takes and
        // clears the last started intent, so each slot holds only its own page's intent, or null.
        for (int i = 0; i < 4; i++) {
            ((View) pager.getAdapter().instantiateItem(pager, i)).performClick();
            sent[i] = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(ProductDetialActivity.class.getName(), sent[0].getComponent().getClassName());
        assertEquals("1", sent[0].getStringExtra("id"));
        assertEquals(ProductsActivity.class.getName(), sent[1].getComponent().getClassName());
        assertEquals("ifGroup=1", sent[1].getStringExtra("str"));
        assertEquals(NativeWebViewActivity.class.getName(), sent[2].getComponent().getClassName());
        assertTrue(sent[2].getStringExtra("url").matches("http://.*/files/blue.png"));
        // The fourth page starts nothing and shows the 协议错误 toast instead.
        assertNull(sent[3]);
        assertEquals("协议错误", ShadowToast.getTextOfLatestToast());

        // Pulling up asks for the next page. The server has none, so a 无更多商品 toast appears and the
        // 8 rows stay.
        pullUp((PullToRefreshScrollView) main.findViewById(R.id.scroller));
        waitFor("the empty next page", () -> "无更多商品".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(8, list.getChildCount());
    }

    @Test
    public void carouselPagedOnKeepsThePagesBesideTheShownOne() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_ebuy).performClick();
        ViewPager pager = (ViewPager) main.findViewById(R.id.ebuyAdsPager);
        waitFor("the carousel's first pages", () -> pager.getAdapter() != null && pager.getChildCount() == 2);
        // Stepping to pages 1, 2 and 3 without animation leaves the pager on its last page. Only
        // page 2 is kept beside it, so there are still two children.
        for (int i = 1; i <= 3; i++) pager.setCurrentItem(i, false);
        assertEquals(2, pager.getChildCount());
        // page 2 opens the web page, page 3 has no link
        pager.getChildAt(0).performClick();
        assertEquals(NativeWebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pager.getChildAt(1).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pullDownAfterAFailedAdvertLoadLoadsTheShop() throws Exception {
        // Only the advert path fails, so the tab's first load ends in a 网络异常 toast. After reset, a
        // pull down must reload both the goods and the 4-page carousel.
        StandInServer.breakPaths("/v1/eshop/advert/", 503);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_ebuy).performClick();
        waitFor("the failed advert load", () -> ShadowToast.showedToast("网络异常"));
        StandInServer.reset();
        pullDown((PullToRefreshScrollView) main.findViewById(R.id.scroller));
        ViewGroup list = (ViewGroup) main.findViewById(R.id.productLists);
        waitFor("the goods and the fixed adverts", () -> list.getChildCount() == 8);
        assertEquals(4, ((ViewPager) main.findViewById(R.id.ebuyAdsPager)).getAdapter().getCount());
    }

    /** A shop whose fixed adverts are the help list alone still shows its last product. */
    @Test
    public void shopWithTheHelpListAloneShowsEveryProduct() throws Exception {
        // the server's state, through reflection: its Gson classes are outside Robolectric's sandbox
        Field running = StandInServer.class.getDeclaredField("running"), db = StandInServer.class.getDeclaredField("db");
        // db read from the running server holds the data. Two get(String) calls step to eshop and
        // then adverts, a list read with size and get(int).
        running.setAccessible(true);
        db.setAccessible(true);
        Object adverts = db.get(running.get(null));
        for (String key : new String[]{"eshop", "adverts"}) adverts = adverts.getClass().getMethod("get", String.class).invoke(adverts, key);
        Method get = adverts.getClass().getMethod("get", int.class), remove = adverts.getClass().getMethod("remove", int.class);
        // Walking from the end lets remove(i) drop a 3_ advert without shifting rows not yet
        // checked.
        for (int i = (Integer) adverts.getClass().getMethod("size").invoke(adverts) - 1; i >= 0; i--)
            if (get.invoke(adverts, i).toString().contains("\"position\":\"3_")) remove.invoke(adverts, i); // the double adverts
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_ebuy).performClick();
        ViewGroup list = (ViewGroup) main.findViewById(R.id.productLists);
        // Without the double adverts there are 7 rows. The help list keeps row 4, goods fill rows
        // 0–3 and 5–6, and the last good is at row 6.
        waitFor("the six goods and the help list", () -> list.getChildCount() == 7);
        assertNotNull(list.getChildAt(4).findViewById(R.id.ivHelplistImg));
        assertEquals("红富士苹果", ((TextView) list.getChildAt(6).findViewById(R.id.tvProductName)).getText());
        // Row 4 shows its picture in ivHelplistImg and every other row in productImage. The wait
        // ends only when all seven have a drawable.
        waitFor("the rows' pictures", () -> {
            for (int i = 0; i < 7; i++)
                if (((ImageView) list.getChildAt(i).findViewById(i == 4 ? R.id.ivHelplistImg : R.id.productImage)).getDrawable() == null) return false;
            return true;
        });
    }

    @Test
    public void productListShowsItsFilterAndOpensTheProduct() {
        // The str extra is the list's filter; ifGroup=1 lists only group-buy goods, so 有机大米 must
        // be absent.
        ProductsActivity a = start(ProductsActivity.class, new Intent().putExtra("str", "ifGroup=1"));
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.products)).getRefreshableView();
        waitFor("the group-buy goods", () -> texts(lv).contains("红富士苹果"));
        assertTrue(texts(a).contains("团购\n") && texts(lv).contains("赣南脐橙\n29.80元\n39.80元\n"));
        assertFalse(texts(lv).contains("有机大米"));
        // Item position 1 opens product id 2.
        lv.performItemClick(null, 1, 0);
        assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        // A filter that matches nothing shows viewNoData.
        ProductsActivity none = start(ProductsActivity.class, new Intent().putExtra("str", "ifGroup=9"));
        waitFor("the no-data view", () -> none.findViewById(R.id.viewNoData).isShown());
    }

    @Test
    public void productListLeftAndReopenedBeforeItsReplyShowsEachProductOnce() {
        // After setup, 200 ms of main-looper time pass. The screen is then stopped and brought
        // back while its reply is still out.
        ActivityController<ProductsActivity> c = Robolectric.buildActivity(ProductsActivity.class,
                new Intent().putExtra("str", "ifGroup=1")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        c.pause().stop().restart().start().resume();
        ListView lv = ((PullToRefreshListView) c.get().findViewById(R.id.products)).getRefreshableView();
        waitFor("the group-buy goods", () -> texts(lv).contains("红富士苹果"));
        // An extra second of real time leaves room for a second reply before the rows are counted.
        long t = System.currentTimeMillis();
        waitFor("a second more", () -> System.currentTimeMillis() > t + 1000);
        // Adapter items less header and footer views are the product rows. ifGroup=1 has two
        // goods, so a doubled reply would give 4.
        assertEquals(2, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
    }

    @Test
    public void productDetailShowsTheProductAndBuysAPropertyAndQuantity() {
        // Product 2 must show its name, shop, group price 29.80 over 39.80 and deadline, five
        // selected stars and a stock of 50, and must pass its choices on to ComfirmOrderActivity.
        ProductDetialActivity a = start(ProductDetialActivity.class, new Intent().putExtra("id", "2"));
        waitFor("the product", () -> a.findViewById(R.id.btnComfirm).isEnabled());
        String shown = texts(a);
        for (String s : new String[]{"赣南脐橙", "商家 : \t鲜果坊", "团购价\n¥ 29.80\n¥ 39.80", "包邮", "团购截止日期: 2030-12-31 23:59:59"})
            assertTrue(s, shown.contains(s));
        ViewGroup stars = (ViewGroup) a.findViewById(R.id.starLayout);
        for (int i = 0; i < 5; i++)
            assertEquals(R.drawable.icon_star_selected, shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.btnBuy).performClick();
        View layer = a.findViewById(R.id.buyerLayer);
        assertTrue(texts(layer).contains("库存: 50"));
        ViewGroup props = (ViewGroup) a.findViewById(R.id.propertyList);
        assertEquals("3斤装", ((TextView) props.getChildAt(0)).getText());
        // The second property, 5斤装 in the intent below, is picked. Two taps then take the count
        // from 1 to 3, so 3 × 29.80 = 89.40.
        props.getChildAt(1).performClick();
        a.findViewById(R.id.ivAdd).performClick();
        a.findViewById(R.id.ivAdd).performClick();
        assertTrue(texts(layer).contains("¥ 89.40\n库存: 50\n"));
        a.findViewById(R.id.btnComfirm).performClick();
        Intent order = shadowOf(a).getNextStartedActivity();
        assertEquals(ComfirmOrderActivity.class.getName(), order.getComponent().getClassName());
        // The intent carries count 3, total 89.40, unit price 29.80, the picked label and postage
        // 5.00, joined here into one string.
        assertEquals("3 89.40 29.80 5斤装 5.00", order.getStringExtra("counts") + " " + order.getStringExtra("price") + " "
                + order.getStringExtra("singlePrice") + " " + order.getStringExtra("label") + " " + order.getStringExtra("postMoney"));
    }

    @Test
    public void quantityWaitsForTheProductsPrice() {
        // Only create() is run, so the quantity buttons are tapped before the product has loaded.
        ProductDetialActivity a = Robolectric.buildActivity(ProductDetialActivity.class, new Intent().putExtra("id", "2")).create().get();
        a.findViewById(R.id.btnBuy).performClick();
        a.findViewById(R.id.ivAdd).performClick();
        a.findViewById(R.id.ivSub).performClick();
        TextView count = (TextView) a.findViewById(R.id.tvNumbers);
        // Taps made before the price is known leave the count at 1.
        assertEquals("1", count.getText());
        waitFor("the product", () -> a.findViewById(R.id.btnComfirm).isEnabled());
        a.findViewById(R.id.ivAdd).performClick();
        assertEquals("2", count.getText());
        // After loading, one tap gives 2, and the layer shows 2 × 29.80 = 59.60.
        assertTrue(texts(a.findViewById(R.id.buyerLayer)).contains("¥ 59.60\n"));
    }

    @Test
    public void saleKindsStockLimitAndSoldOut() {
        // btnComfirm turning enabled marks the product as loaded, even for a sold-out one whose
        // buy button stays disabled.
        ProductDetialActivity soldOut = start(ProductDetialActivity.class, new Intent().putExtra("id", "4"));
        waitFor("the sold-out product", () -> soldOut.findViewById(R.id.btnComfirm).isEnabled());
        Button buy = (Button) soldOut.findViewById(R.id.btnBuy);
        assertFalse(buy.isEnabled());
        assertEquals("商品已售罄", buy.getText());
        assertTrue(texts(soldOut).contains("¥ 12.50"));

        ProductDetialActivity flash = start(ProductDetialActivity.class, new Intent().putExtra("id", "3"));
        waitFor("the flash sale", () -> flash.findViewById(R.id.qiangContainer).isShown());
        // The countdown depends on the clock, so only its days, hours and minutes shape is
        // matched.
        assertTrue(texts(flash).matches("(?s).*¥ 36.00\n¥ 45.00\n剩余时间:\\d+天\\d+时\\d+分.*"));

        ProductDetialActivity limited = start(ProductDetialActivity.class, new Intent().putExtra("id", "5"));
        waitFor("the limited sale", () -> limited.findViewById(R.id.btnComfirm).isEnabled());
        assertTrue(texts(limited).contains("限量抢购\n¥ 69.00\n¥ 79.00"));
        TextView count = (TextView) limited.findViewById(R.id.tvNumbers);
        // Nine taps up from 1 stop at 8, so product 5 caps the quantity at 8. Nine taps down stop
        // at 1.
        for (int i = 0; i < 9; i++) limited.findViewById(R.id.ivAdd).performClick();
        assertEquals("8", count.getText());
        for (int i = 0; i < 9; i++) limited.findViewById(R.id.ivSub).performClick();
        assertEquals("1", count.getText());
    }

    @Test
    public void webPageLoadsItsUrlStaysOnItsLinksAndNeedsAUrl() {
        String url = BaseRequest.BASE + "/files/blue.png", link = BaseRequest.BASE + "/files/red.png";
        NativeWebViewActivity a = start(NativeWebViewActivity.class, new Intent().putExtra("url", url));
        WebView web = (WebView) a.findViewById(R.id.nativeWebView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The client returns true and loads the link in the same WebView, so no other screen
        // starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Started with no url extra, the screen shows 数据错误.
        start(NativeWebViewActivity.class, new Intent());
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast());
    }

    /** Left and reopened at once, the list loads twice: no loading picture stays on screen after both. */
    @Test
    public void productListReopenedAtOnceLeavesNoLoadingPicture() {
        ActivityController<ProductsActivity> c = Robolectric.buildActivity(ProductsActivity.class,
                new Intent().putExtra("str", "ifGroup=1")).setup();
        c.pause().resume(); // back before the first load's 200 ms are up: a second load is asked for
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS); // both loads start
        ListView lv = ((PullToRefreshListView) c.get().findViewById(R.id.products)).getRefreshableView();
        waitFor("the group-buy goods", () -> texts(lv).contains("红富士苹果"));
        long until = System.currentTimeMillis() + 1000;
        waitFor("the second reply", () -> System.currentTimeMillis() > until);
        // The loading picture is an ImageView added to the window, so after both replies the
        // window manager must hold none.
        WindowManagerImpl wm = (WindowManagerImpl) c.get().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) assertFalse(v instanceof ImageView);
    }
}
