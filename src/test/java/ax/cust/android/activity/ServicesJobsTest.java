/*
 * Robolectric tests of the service screens opened from the home tiles: each type screen lists
 * service types in a RecyclerView, tapping the first type opens HomeArtifactDetialActivity with a
 * type extra, and that screen lists the providers. The private helpers read the texts of laid-out
 * rows and wait until they equal what is expected. One test writes cached type lists to external
 * storage before the screens start and expects those cached types to be shown; another only checks
 * that three further screens open with their layouts.
 */
package ax.cust.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.ebuy.ebuy.activity.EbuyMainActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicesJobsTest extends AppTestBase {

    /** Starts the screen with the intent the home tile sends. */
    private static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the screen through create, start and resume, so its first requests have
        // been sent when it returns.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** The texts of the rows a RecyclerView shows. */
    private static List<String> rows(Activity a, int list) {
        RecyclerView view = (RecyclerView) a.findViewById(list);
        List<String> out = new ArrayList<>();
        // Only the RecyclerView's attached children are read, not every adapter item; innerText
        // joins a row's texts, trimmed.
        for (int i = 0; i < view.getChildCount(); i++) out.add(ShadowView.innerText(view.getChildAt(i)).trim());
        return out;
    }

    /** Whether the services list shows one provider, starting with the texts given. */
    private static boolean shows(HomeArtifactDetialActivity list, String start) {
        List<String> rows = rows(list, R.id.homeArtifactDetialsContainer);
        // Exactly one row is needed, so a list still empty or holding more providers does not
        // match.
        return rows.size() == 1 && rows.get(0).startsWith(start);
    }

    /** Waits for the types grid, taps the first type and starts the list screen it opens. */
    private static HomeArtifactDetialActivity openFirstType(Activity types, List<String> expected, String type) {
        // Equality with the whole list waits until all types are shown in this order.
        waitFor("types", () -> rows(types, R.id.publicServiceContainer).equals(expected));
        ((RecyclerView) types.findViewById(R.id.publicServiceContainer)).getChildAt(0).performClick();
        Intent sent = shadowOf(types).getNextStartedActivity();
        assertEquals(HomeArtifactDetialActivity.class.getName(), sent.getComponent().getClassName());
        // The type extra is a string: 1 for community life and 0 for convenient services in the
        // calls below.
        assertEquals(type, sent.getStringExtra("type"));
        HomeArtifactDetialActivity list = Robolectric.buildActivity(HomeArtifactDetialActivity.class, sent).setup().get();
        // The list screen is titled with the first type's name.
        assertEquals(expected.get(0), ((TextView) list.findViewById(R.id.titleText)).getText().toString());
        return list;
    }

    @Test
    public void homeTilesOpenTheServiceScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two tiles start different screens; each started intent is removed as it is read.
        main.findViewById(R.id.btnRow13).performClick();
        assertEquals(ConvenientServiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnRow14).performClick();
        assertEquals(CommunityLifeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void communityLifeListsTypesAndTheirServices() {
        HomeArtifactDetialActivity list = openFirstType(start(CommunityLifeActivity.class), Arrays.asList("家政清洁", "家电维修"), "1");
        // innerText puts each provider's fields, with their labels, into one line.
        String expected = "好帮手家政 简介: 日常保洁、开荒保洁 地址: 阳光小区南门商铺3号 联系人: 王师傅 13900000001 电话: 13900000001";
        waitFor("services", () -> shows(list, expected));
    }

    @Test
    public void convenientServicesListTypesAndTheirServices() {
        HomeArtifactDetialActivity list = openFirstType(start(ConvenientServiceActivity.class), Arrays.asList("快递代收", "开锁换锁"), "0");
        String expected = "物业快递柜 简介: 24小时自助取件 地址: 1号楼大堂 联系人: 物业前台 0571-88880001 电话: 0571-88880001";
        waitFor("services", () -> shows(list, expected));
    }

    @Test
    public void cachedTypesSkipTheTypesRequest() throws Exception {
        // Both screens' cache files are written with the same one-type body, so each must show
        // that cached type instead of the server's types.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/ax");
        dir.mkdirs();
        for (String name : new String[]{"sqbl.json", "bmfw.json"}) {
            try (FileWriter out = new FileWriter(new File(dir, name))) {
                out.write("{\"code\":0,\"msg\":\"ok\",\"data\":{\"types\":[{\"id\":\"2\",\"logo\":\"\",\"type\":\"1\",\"typeName\":\"缓存类别\"}]}}");
            }
        }
        Activity life = start(CommunityLifeActivity.class);
        Activity services = start(ConvenientServiceActivity.class);
        // A fixed one-second wait of wall-clock time, so a network answer, had one been asked for,
        // would have had time to replace the rows.
        long until = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > until);
        assertEquals(Arrays.asList("缓存类别"), rows(life, R.id.publicServiceContainer));
        assertEquals(Arrays.asList("缓存类别"), rows(services, R.id.publicServiceContainer));
    }

    @Test
    public void unjoinedScreensOpenAndShowTheirLayouts() {
        TabLayout tabs = (TabLayout) start(ConvenientServiceProActivity.class).findViewById(R.id.CSTabLayout);
        // The tabbed screen has two tabs, checked by their titles.
        assertEquals(2, tabs.getTabCount());
        assertEquals("公共服务", tabs.getTabAt(0).getText().toString());
        assertEquals("居家神器", tabs.getTabAt(1).getText().toString());
        View detail = start(PublicServiceDetialActivity.class).findViewById(android.R.id.content);
        assertTrue(ShadowView.innerText(detail).contains("服务详情"));
        View ebuy = start(EbuyMainActivity.class).findViewById(android.R.id.content);
        assertTrue(ShadowView.innerText(ebuy).contains("易购"));
    }
}
