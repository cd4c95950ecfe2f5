package ax.cust.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.impl.ActService;
import ax.cust.android.impl.UserServicImpl;
import ax.cust.android.utils.BaseRequest;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityJobsTest extends AppTestBase {

    @Test
    public void activityListsShowAllAndMineAndOpenTheDetail() {
        login("13800000001", "123456");
        ActiveActivity all = Robolectric.buildActivity(ActiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveActivity.class)).setup().get();
        ViewPager pager = all.findViewById(R.id.activeContainer);
        waitFor("the community's activities", () -> text(page(pager, 0), "春节联欢会") != null);

        String title = "楼下跳蚤市场" + SystemClock.uptimeMillis();
        boolean[] posted = {false};
        new ActService().submitAct(all, title, "周六上午", "2030-1-1", "2030-1-2", "13800000001", new ArrayList<>(), done(posted));
        waitFor("the new activity posted", () -> posted[0]);
        pullDown(page(pager, 0).findViewById(R.id.activesList));
        waitFor("the reloaded list", () -> text(page(pager, 0), title) != null);

        ActiveActivity mine = Robolectric.buildActivity(ActiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveActivity.class).putExtra("index", 1)).setup().get();
        ViewPager minePager = mine.findViewById(R.id.activeContainer);
        assertEquals(1, minePager.getCurrentItem());
        waitFor("my activities", () -> text(page(minePager, 1), title) != null);
        assertNull(text(page(minePager, 1), "春节联欢会"));
        View row = row(text(page(minePager, 1), title));
        waitFor("the sponsor's icon", () -> ((ImageView) row.findViewById(R.id.iv_activity_item_image)).getDrawable() != null);

        row.performClick();
        Intent detail = shadowOf(mine).getNextStartedActivity();
        assertEquals(ActDetialActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(title, detail.getStringExtra("title"));
        assertTrue(Integer.parseInt(detail.getStringExtra("id")) > 1);
    }

    // ---- helpers ----

    /** Logs in through the app's login service, which stores sid, userId and commId in "ax_info". */
    public static void login(String phone, String password) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] ok = {false};
        new UserServicImpl().login(phone, LoginActivity.md5(password), a, done(ok));
        waitFor("login", () -> ok[0]);
        assertTrue(!BaseRequest.getUserId(a).isEmpty());
    }

    public static BaseRequest.OnNetWorkCallback done(boolean[] flag) {
        return new BaseRequest.OnNetWorkCallback() {
            public void onSuccess(Object result) {
                flag[0] = true;
            }

            public void onFaild(Object error) {
                throw new AssertionError(error);
            }

            public void onProgress(long total, long current) {
            }
        };
    }

    static View page(ViewPager pager, int i) {
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /** The first TextView under root that shows exactly this text, or null. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The list row that holds the view. */
    public static View row(View v) {
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    /** A finger pulling the list down from its top and letting go. */
    public static void pullDown(View list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 1200; y += 30) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1200, 0));
    }
}
