/*
 * Drives MainActivity's home tab, FirstFragment, and the screens its tiles and adverts open, under
 * Robolectric with StandInServer answering. openHome logs in on the first call in a test, builds
 * MainActivity and waits until every tracked idx_data request has finished. It relies on the
 * static requests set, which Requests fills and empties from xUtils tracker callbacks. Tests then
 * tap views through tap, check started intents with assertOpens, read texts with text and row, and
 * reach FirstFragment's private methods through call. The door test restores the rfble.devices
 * property and ShadowMediaPlayer's static state in a finally block.
 */
package ax.cust.android.index;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.activity.ActDetialActivity;
import ax.cust.android.activity.ActiveActivity;
import ax.cust.android.activity.ActivityJobsTest;
import ax.cust.android.activity.AdvertActivity;
import ax.cust.android.activity.CommunityLifeActivity;
import ax.cust.android.activity.CommunityNewsActivity;
import ax.cust.android.activity.ConvenientServiceActivity;
import ax.cust.android.activity.GoPayActivity;
import ax.cust.android.activity.MainActivity;
import ax.cust.android.activity.NewsDetialActivity;
import ax.cust.android.activity.NewsListActivity;
import ax.cust.android.chat.activity.ArticleDetialActivity;
import ax.cust.android.ebuy.ebuy.activity.ProductDetialActivity;
import ax.cust.android.impl.ChatService;
import ax.cust.android.index.fragments.FirstFragment;
import ax.cust.android.me.activity.MyReportActivity;
import ax.cust.android.supermarket.activity.SuperMarketActivity;
import ax.cust.android.widget.FixedSpeedScroller;
import ax.cust.server.StandInServer;

import cn.com.reformer.rfBleService.BleService;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.xutils.http.RequestParams;
import org.xutils.http.app.RequestTracker;
import org.xutils.http.request.UriRequest;
import org.xutils.http.request.UriRequestFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeJobsTest extends AppTestBase {

    /**
     * Set by openHome. It is null until openHome's first call in a test, since JUnit makes a new
     * instance for each test, and that null is what makes openHome log in.
     */
    MainActivity main;
    FirstFragment first;
    View home;

    /** The home tab's requests under way, from their start until their callbacks have run. */
    static final Set<RequestTracker> requests = new HashSet<>();

    /** The tracker xUtils makes for each of the app's requests (the e-shop's bring their own). */
    public static class Requests implements RequestTracker {
        /**
         * Only the home data request is tracked: a tracker adds itself while its /comm/idx_data
         * request waits. It removes itself when any request finishes, and removing one never added
         * does nothing.
         */
        public void onWaiting(RequestParams p) { if (p.getUri().endsWith("/comm/idx_data")) requests.add(this); }
        public void onFinished(UriRequest r) { requests.remove(this); }
        public void onStart(RequestParams p) { }
        public void onRequestCreated(UriRequest r) { }
        public void onCache(UriRequest r, Object o) { }
        public void onSuccess(UriRequest r, Object o) { }
        public void onCancelled(UriRequest r) { }
        public void onError(UriRequest r, Throwable e, boolean b) { }
    }

    /**
     * Logs in (once) and starts MainActivity, which the app opens after login; waits for its home tab's replies:
     * xUtils' own cache (kept by URL alone, across tests) may answer first, and the network's reply, which the
     * tab writes to its cache file too, comes after.
     */
    void openHome(FragmentManager.FragmentLifecycleCallbacks callbacks) {
        if (main == null) {
            UriRequestFactory.registerDefaultTrackerClass(Requests.class);
            // The set is static and outlives each test, so it is emptied before a leftover entry
            // could hold up the wait.
            requests.clear();
            login("13800000001", "123456");
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        main = c.get();
        // The callbacks are registered before setup so they see the fragment's view being created
        // during setup.
        if (callbacks != null) main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(callbacks, false);
        c.setup();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FirstFragment) first = (FirstFragment) f;
        home = first.getView();
        // Both conditions are needed, because a cached reply can fill the first news title before
        // the network's reply arrives.
        waitFor("the home page", () -> !text(home, R.id.liic_tv_01).isEmpty() && requests.isEmpty());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the click starts no screen.
     */
    Intent tap(View v) {
        v.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * A null id skips the extra check.
     */
    static void assertOpens(Class<?> screen, String id, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (id != null) assertEquals(id, intent.getStringExtra("id"));
    }

    /**
     * The tab pager's page: 0 is home, 1 the E购 shop, and 2 what btnRow21 opens.
     */
    int tab() {
        return ((ViewPager) main.findViewById(R.id.container)).getCurrentItem();
    }

    /** The HTML the screen's WebView shows ("" before it loads any). */
    static String html(Activity a, int id) {
        ShadowWebView.LoadData d = shadowOf((WebView) a.findViewById(id)).getLastLoadData();
        return d == null ? "" : d.data;
    }

    /**
     * Takes the first declared FirstFragment method with that name, whatever the target, so a null
     * target calls a static one. Overloads are not told apart.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : FirstFragment.class.getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void homePageShowsTheCommunitysDataAndTurnsTheCarousel() throws Exception {
        openHome(null);
        ViewPager ads = (ViewPager) home.findViewById(R.id.adsContainer);
        assertEquals(3, ads.getAdapter().getCount());
        assertEquals("有机大米", text(home, R.id.ebuy_ad_left_text));
        assertEquals("便民公告", text(home, R.id.ebuy_ad_right_text));
        assertEquals("本周六停水通知", text(home, R.id.liic_tv_01));
        assertEquals("亲子运动会", text(home, R.id.liic_tv_04));
        assertEquals("春节联欢会", text(home, R.id.tv_index_act_title_01));
        LinearLayout chats = (LinearLayout) home.findViewById(R.id.layout_index_item_c);
        assertEquals(2, chats.getChildCount());
        assertEquals("周末有没有邻居一起去爬山的？早上七点南门集合。",
                text(chats.getChildAt(0), R.id.tv_index_chat_title_01));

        assertOpens(NewsDetialActivity.class, "1", tap(home.findViewById(R.id.liic_p_01)));
        assertOpens(ArticleDetialActivity.class, "2", tap(chats.getChildAt(0).findViewById(R.id.indexChatItem01)));
        assertOpens(ActDetialActivity.class, "1", tap(home.findViewById(R.id.layout_index_item_act)));

        // the carousel turns one page every 4 s (at FixedSpeedScroller's speed) while the home tab shows, and stops on another tab
        Field scroller = ViewPager.class.getDeclaredField("mScroller");
        scroller.setAccessible(true);
        assertTrue(scroller.get(ads) instanceof FixedSpeedScroller);
        // The page is noted two seconds in. Four seconds later it must be exactly one further,
        // wrapping after the third page, so page 2 goes to 0.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        int page = ads.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals((page + 1) % 3, ads.getCurrentItem());
        // On the E购 tab, 8 seconds pass, two turn periods, and the carousel must not turn.
        main.findViewById(R.id.btn_ebuy).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        assertEquals((page + 1) % 3, ads.getCurrentItem());
    }

    @Test
    public void homePageShowsTheCachedReplyFirstAndReloadsOnPull() throws Exception {
        openHome(null);
        // The tab's copy of its last reply, kept in the app's files directory.
        File cache = new File(main.getFilesDir(), "ax/index.json");
        String reply = new String(Files.readAllBytes(cache.toPath()));
        assertTrue(reply.contains("0571-88880001"));
        // The cached phone number is changed, so a page showing 0571-00000000 can only have taken
        // it from the cache.
        Files.write(cache.toPath(), reply.replace("0571-88880001", "0571-00000000").getBytes());

        // the next start shows the cached reply as the page appears, then the network's
        final String[] shownAtStart = {null};
        openHome(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof FirstFragment) shownAtStart[0] = text(v, R.id.wuguandianhua);
            }
        });
        // Read as the view was created, the text proves the cache was shown before any network
        // reply.
        assertEquals("0571-00000000", shownAtStart[0]);
        assertEquals(3, ((ViewPager) home.findViewById(R.id.adsContainer)).getAdapter().getCount());

        // pulling the page down reloads it from the network (and caches the reply again)
        String post = "新帖子" + SystemClock.uptimeMillis();
        boolean[] posted = {false};
        new ChatService().createNewArticle(main, post, new ArrayList<String>(), done(posted), null);
        waitFor("the new post", () -> posted[0]);
        LinearLayout chats = (LinearLayout) home.findViewById(R.id.layout_index_item_c);
        // The page does not show the new post before it is reloaded.
        assertEquals(2, chats.getChildCount());
        // Deleting the cache lets its reappearance prove that the reload reached the network and
        // wrote the reply.
        assertTrue(cache.delete());
        long t = SystemClock.uptimeMillis();
        // A drag at x 200 from y 100 down to y 700 pulls the home view, a SwipeRefreshLayout, far
        // enough to start a refresh.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 500},
                {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}})
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 200, e[1], 0));
        // Robolectric draws nothing, so the spinner's animation, whose end calls onRefresh, is ended here
        for (int i = 0; i < ((ViewGroup) home).getChildCount(); i++)
            if (((ViewGroup) home).getChildAt(i) instanceof ImageView) {
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(((ViewGroup) home).getChildAt(i));
            }
        waitFor("the reloaded reply", cache::exists);
        waitFor("the new post on the page", () -> chats.getChildCount() == 3);
        // The new post comes first among the chats.
        assertEquals(post, text(chats.getChildAt(0), R.id.tv_index_chat_title_01));
    }

    @Test
    public void newsSlotsWithNoItemAreEmptiedWhenAnotherResidentLogsIn() {
        openHome(null);
        // A second login replaces the session, and openHome rebuilds MainActivity under it.
        login("13800000112", "123456"); // 绿地小区, with two news items
        openHome(null);
        // The wait also needs this community's title, since a cached reply of the earlier
        // community's request can answer first.
        waitFor("绿地小区's news", () -> "绿地小区消防演练".equals(text(home, R.id.liic_tv_01)) && requests.isEmpty());
        assertEquals("绿地小区停车改造", text(home, R.id.liic_tv_02));
        // Slots 3 and 4 have no item, so their texts, picture and taps are emptied rather than
        // kept from the earlier resident.
        assertEquals("", text(home, R.id.liic_tv_03));
        assertEquals("", text(home, R.id.liic_tv_04));
        assertNull(((ImageView) home.findViewById(R.id.liic_p_03)).getDrawable());
        assertNull(tap(home.findViewById(R.id.liic_p_04)));
        assertNull(tap(home.findViewById(R.id.liic_p_03)));
    }

    @Test
    public void advertTapsOpenTheirTargets() throws Exception {
        openHome(null);
        ViewPager ads = (ViewPager) home.findViewById(R.id.adsContainer);
        // paged round, the carousel keeps only the pages beside the shown one
        for (int i = 1; i <= 3; i++) ads.setCurrentItem(i % 3, false);
        assertEquals(2, ads.getChildCount());
        // carousel: eshop\list switches to the E购 tab, adviertisement\advert opens the advert, no param says so
        ((View) ads.getAdapter().instantiateItem(ads, 0)).performClick();
        assertEquals(1, tab());
        Intent advert = tap((View) ads.getAdapter().instantiateItem(ads, 1));
        assertOpens(AdvertActivity.class, "2", advert);
        ((View) ads.getAdapter().instantiateItem(ads, 2)).performClick();
        assertEquals("暂无详细信息", ShadowToast.getTextOfLatestToast());
        assertOpens(ProductDetialActivity.class, "1", tap(home.findViewById(R.id.ebuy_ad_left)));
        assertOpens(AdvertActivity.class, "4", tap(home.findViewById(R.id.ebuy_ad_right)));

        // The intent from page 1 is replayed to build the advert screen, which loads its HTML from
        // the server.
        AdvertActivity page = Robolectric.buildActivity(AdvertActivity.class, advert).setup().get();
        waitFor("the advert's HTML", () -> html(page, R.id.mWbView).contains("物业服务热线"));

        // the param's parts, and targets the app does not know do nothing
        assertArrayEquals(new String[]{"eshop", "good", "42"}, (String[]) call(first, "forAdIntentStr", "ax:\\\\eshop\\good?id=42"));
        // The home tab is shown first, so the tab check below would catch any switch.
        main.findViewById(R.id.btn_index).performClick();
        call(first, "ForAdIntent", "eshop", "cart", "1");
        call(first, "ForAdIntent", "news", "advert", "1");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, tab());
    }

    @Test
    public void tilesOpenTheirScreens() {
        openHome(null);
        // Tiles and screens pair by index. btnRow21 switches tabs instead of opening a screen, so
        // it is checked after.
        int[] tiles = {R.id.btnRow11, R.id.btnRow12, R.id.btnRow13, R.id.btnRow14, R.id.btnRow22, R.id.btnRow23, R.id.btnRow24};
        Class<?>[] screens = {MyReportActivity.class, GoPayActivity.class, ConvenientServiceActivity.class,
                CommunityLifeActivity.class, ActiveActivity.class, SuperMarketActivity.class, CommunityNewsActivity.class};
        for (int i = 0; i < tiles.length; i++) assertOpens(screens[i], null, tap(home.findViewById(tiles[i])));
        home.findViewById(R.id.btnRow21).performClick();
        assertEquals(2, tab());
    }

    @Test
    public void openDoorOpensTheUsersDoorInRange() {
        openHome(null);
        // Binding BleService hands back the binder of a Robolectric-built BleService.
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        final ShadowMediaPlayer[] sound = {null};
        // The shadow of each new MediaPlayer is kept so the door sound can be checked. A MediaInfo
        // is given for every source so the shadow player can play it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        try {
            // two of the user's doors in range: the user picks one
            System.setProperty("rfble.devices", "0a1b2c3d4e5f607182,0A1B2C3D4E5F607183");
            home.findViewById(R.id.btnOpenDoor).performClick();
            waitFor("the door chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(2, chooser.getListView().getCount());
            // Picking the second door opens it and starts R.raw.opendoor.
            chooser.getListView().performItemClick(chooser.getListView().getChildAt(1), 1, 1);
            assertEquals("开门成功", ShadowToast.getTextOfLatestToast());
            assertEquals(R.raw.opendoor, sound[0].getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, sound[0].getState());

            // one: it opens at once
            chooser.dismiss();
            // Toasts are cleared so that the wait below sees only the new one.
            ShadowToast.reset();
            System.setProperty("rfble.devices", "0a1b2c3d4e5f607183");
            home.findViewById(R.id.btnOpenDoor).performClick();
            waitFor("the door to open", () -> "开门成功".equals(ShadowToast.getTextOfLatestToast()));
            // With a single door, no new chooser was shown.
            assertSame(chooser, ShadowDialog.getLatestDialog());

            // none of the user's
            System.setProperty("rfble.devices", "0a1b2c3d4e5f6071ff");
            home.findViewById(R.id.btnOpenDoor).performClick();
            waitFor("the answer", () -> "未找到门禁设备".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The property and MediaPlayer shadows are global, so they are restored even when an
            // assertion fails.
            System.clearProperty("rfble.devices");
            ShadowMediaPlayer.resetStaticState();
        }
    }

    /** The shown row of a list whose view with that id reads the text. */
    static View row(ViewGroup list, int id, String text) {
        // Searches only the laid-out children and returns the first whose view with that id reads
        // the text, or null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h2000dp") // a tall screen: every category's row is laid out
    public void communityNewsShowsCategoriesListsAndItems() {
        openHome(null);
        // The tile's intent is replayed to build the news screen.
        CommunityNewsActivity news = Robolectric.buildActivity(CommunityNewsActivity.class, tap(home.findViewById(R.id.btnRow24))).setup().get();
        ListView categories = ((PullToRefreshListView) news.findViewById(R.id.communityNewsList)).getRefreshableView();
        waitFor("the categories", () -> row(categories, R.id.commNewTitle, "社区活动") != null);
        View row = row(categories, R.id.commNewTitle, "物业通知");
        assertEquals("本周六停水通知", text(row, R.id.comm_news_left_text));
        assertEquals("电梯年检安排", text(row, R.id.comm_news_right_text));
        row.findViewById(R.id.rightNews).performClick();
        assertOpens(NewsDetialActivity.class, "2", shadowOf(news).getNextStartedActivity());
        // a category of one item shows it on the left, with its picture
        View one = row(categories, R.id.commNewTitle, "便民信息");
        assertEquals("快递柜启用", text(one, R.id.comm_news_left_text));
        waitFor("its picture", () -> ((ImageView) one.findViewById(R.id.comm_news_left_image)).getDrawable() instanceof BitmapDrawable);

        // a category opens its list, an item of it its page
        categories.performItemClick(row, categories.indexOfChild(row) + categories.getFirstVisiblePosition(), 0);
        Intent type = shadowOf(news).getNextStartedActivity();
        // The category's type reaches NewsListActivity as an extra.
        assertEquals("1", type.getStringExtra("type"));
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, type).setup().get();
        GridView grid = (GridView) list.findViewById(R.id.newsGridList);
        waitFor("the list", () -> row(grid, R.id.news_list_text_0001, "电梯年检安排") != null);
        assertEquals(2, grid.getChildCount());
        View item = row(grid, R.id.news_list_text_0001, "电梯年检安排");
        grid.performItemClick(item, grid.indexOfChild(item), 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertOpens(NewsDetialActivity.class, "2", detail);
        NewsDetialActivity page = Robolectric.buildActivity(NewsDetialActivity.class, detail).setup().get();
        waitFor("the news page", () -> html(page, R.id.newsDetial).contains("下周一起各楼电梯依次年检"));
    }

    @Test
    public void feesShowThisYearAndThePickedYearWithTheirSums() {
        openHome(null);
        GoPayActivity pay = Robolectric.buildActivity(GoPayActivity.class, tap(home.findViewById(R.id.btnRow12))).setup().get();
        ExpandableListView fees = (ExpandableListView) pay.findViewById(R.id.go_pay_expandlist);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Month rows read /year, so this waits for the current year's rows.
        waitFor("this year's fees", () -> row(fees, R.id.textNian, "/" + year) != null);
        View header = fees.getChildAt(0);
        assertEquals("阳光小区", text(header, R.id.expand_parent_item_0_1));
        // This year the header sums 130.0 of unpaid fees, of which month 02 has 100.00.
        assertEquals("未交费用合计: ¥ 130.0", text(header, R.id.textweijiaofeiyong));
        View month = row(fees, R.id.textNian, "/" + year);
        assertEquals("02", text(month, R.id.textYue));
        assertEquals("¥100.00", text(month, R.id.textWeijiao));
        fees.performItemClick(header, 0, 0);
        waitFor("the month's items", () -> row(fees, R.id.ecc0_tv0, "水费") != null);
        assertEquals("¥30.00", text(row(fees, R.id.ecc0_tv0, "水费"), R.id.ecc0_tv2));

        // another year: its fees, and sums of that year alone
        pay.findViewById(R.id.btnSelectYear).performClick();
        ListView years = (ListView) shadowOf(pay.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.yearList);
        assertEquals("2016", years.getAdapter().getItem(0));
        // The click passes a view built by the adapter, so it does not depend on the popup's list
        // having laid out any rows.
        years.performItemClick(years.getAdapter().getView(0, null, years), 0, 0);
        assertEquals("2016", text(pay.getWindow().getDecorView(), R.id.tv_goPay_Year));
        waitFor("2016's fees", () -> row(fees, R.id.textNian, "/2016") != null);
        header = fees.getChildAt(0);
        // 2016's sum differs from this year's, so the header counts the picked year alone.
        assertEquals("未交费用合计: ¥ 145.5", text(header, R.id.textweijiaofeiyong));
    }

    @Test
    public void doorMacsGoBetweenHexAndBytes() throws Exception {
        // 18 hex digits in either case make 9 bytes, while a 6-digit string gives null.
        byte[] mac = (byte[]) call(null, "stringToBytes", "0a1b2c3d4e5f6071FF");
        assertArrayEquals(new byte[]{0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f, 0x60, 0x71, (byte) 0xff}, mac);
        assertNull(call(null, "stringToBytes", "0a1b2c"));
        // Integer.toHexString widens the byte first. 0x0a gives a, padded to 0a, and (byte) 0xff
        // gives ffffffff, which comes back as its last two digits, ff.
        assertEquals("0a", call(null, "bytePadLeft", Integer.toHexString(mac[0]), 2));
        assertEquals("ff", call(null, "bytePadLeft", Integer.toHexString(mac[8]), 2));
    }

    @Test
    public void homeWithTheServerDownStopsTheSpinnerAndSaysSo() {
        login("13800000001", "123456"); // a new session, so xUtils holds no reply of its own for the request
        // With no cache file, no cached reply can fill the page.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "ax/index.json").delete();
        StandInServer.breakPaths("/zeus_proj/comm/idx_data", 503);
        // Built directly rather than through openHome, whose wait needs a filled page.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FirstFragment) first = (FirstFragment) f;
        waitFor("the failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog names the HTTP code of the broken path.
        assertEquals("HttpCode -> 503", ActivityJobsTest.dialogMessage());
        assertFalse(((SwipeRefreshLayout) first.getView()).isRefreshing());
    }

    @Test
    public void bottomAdvertOfTheShopListSwitchesToTheShopTab() {
        openHome(null);
        // its param has no query part: ax:\\eshop\list
        home.findViewById(R.id.SY_BottomAd).performClick();
        // A param with no query part still switches to the E购 tab.
        assertEquals(1, tab());
    }
}
