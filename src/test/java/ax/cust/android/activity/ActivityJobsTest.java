/*
 * Robolectric tests of the community activity screens: the two-page list of all activities and the
 * user's own, the detail screen with joining and leaving, and the submit form with its date
 * pickers, picture grid and uploads. The tests build screens with Robolectric, act on their views
 * and poll with the inherited waitFor until asynchronous network answers change what is shown.
 * Some seed data through ActService first, and some make server paths answer with an error status
 * through StandInServer.breakPaths. The helpers below the tests find views by exact text, climb to
 * list rows, read and close dialogs, and send touch sequences that start a pull-to-refresh.
 */
package ax.cust.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.impl.ActService;
import ax.cust.server.StandInServer;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.http.RequestParams;
import org.xutils.http.app.RequestTracker;
import org.xutils.http.request.UriRequest;
import org.xutils.http.request.UriRequestFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * login, waitFor and done are not defined here and come from AppTestBase; login is called before
 * any step that reaches the server, and only the two date-order tests skip it.
 */
public class ActivityJobsTest extends AppTestBase {

    /**
     * Posts an activity through the service, reloads the all-activities page by pulling it down,
     * then opens a second screen on the user's own page and taps the new row to check the intent
     * that starts the detail screen.
     */
    @Test
    public void activityListsShowAllAndMineAndOpenTheDetail() {
        login("13800000001", "123456");
        ActiveActivity all = Robolectric.buildActivity(ActiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveActivity.class)).setup().get();
        ViewPager pager = all.findViewById(R.id.activeContainer);
        // page(pager, 0) stays null until the fragment has a view, and text() then returns null,
        // so this wait also covers the fragment being created; the seeded title shows the first
        // load has finished.
        waitFor("the community's activities", () -> text(page(pager, 0), "春节联欢会") != null);

        // The uptime suffix makes the title differ from any activity posted earlier, so the
        // exact-text search can match only this one.
        String title = "楼下跳蚤市场" + SystemClock.uptimeMillis();
        // A one-element array lets the callback from done() report success to the waiting lambda,
        // which can only capture an effectively final local.
        boolean[] posted = {false};
        // Posted straight through ActService with the list screen as context and an empty picture
        // list, so only the list's reload is under test here.
        new ActService().submitAct(all, title, "周六上午", "2030-1-1", "2030-1-2", "13800000001", new ArrayList<>(), done(posted));
        waitFor("the new activity posted", () -> posted[0]);
        // The list was loaded before the post, so the new title can only appear through the
        // refresh this pull-down starts.
        pullDown(page(pager, 0).findViewById(R.id.activesList));
        waitFor("the reloaded list", () -> text(page(pager, 0), title) != null);

        // The index extra of 1 makes the screen open on its second page, the user's own
        // activities.
        ActiveActivity mine = Robolectric.buildActivity(ActiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveActivity.class).putExtra("index", 1)).setup().get();
        ViewPager minePager = mine.findViewById(R.id.activeContainer);
        assertEquals(1, minePager.getCurrentItem());
        waitFor("my activities", () -> text(page(minePager, 1), title) != null);
        // The seeded activity's sponsor has another phone number (see detailJoinAndLeave), so it
        // must not be among the user's own.
        assertNull(text(page(minePager, 1), "春节联欢会"));
        View row = row(text(page(minePager, 1), title));
        // The sponsor icon is loaded after the row text, so the ImageView is polled until it holds
        // a drawable.
        waitFor("the sponsor's icon", () -> ((ImageView) row.findViewById(R.id.iv_activity_item_image)).getDrawable() != null);

        row.performClick();
        // getNextStartedActivity removes the intent that the row click recorded, so each started
        // screen is read once.
        Intent detail = shadowOf(mine).getNextStartedActivity();
        assertEquals(ActDetialActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(title, detail.getStringExtra("title"));
        // The id travels as a string; the seeded activity has id 1, so a parsed id above 1 shows
        // the new one was opened.
        assertTrue(Integer.parseInt(detail.getStringExtra("id")) > 1);
    }

    /**
     * Opens seeded activity 1, checks each field, joins through the popup form and leaves again,
     * with the participant count going from 0 to 1 and back to 0.
     */
    @Test
    public void detailJoinAndLeave() {
        login("13800000001", "123456");
        ActDetialActivity a = Robolectric.buildActivity(ActDetialActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ActDetialActivity.class).putExtra("id", "1").putExtra("title", "春节联欢会")).setup().get();
        TextView button = a.findViewById(R.id.titleTextRight);
        // The right-hand title button shows its join label once the detail has loaded, so this
        // wait is what makes the field checks below see data.
        waitFor("the activity", () -> "我要参加".equals(button.getText().toString()));
        assertEquals("春节联欢会", shown(a, R.id.actTitle));
        assertEquals("2016-2-6 - 2016-2-6", shown(a, R.id.actTimeLine));
        assertEquals("社区会所举办春节联欢会，欢迎各位邻居参加。", shown(a, R.id.actContent));
        assertEquals("老李", shown(a, R.id.actsponsor));
        assertEquals("13800000002", shown(a, R.id.actPhone));
        assertEquals("参与人员: 0人", shown(a, R.id.actRegNums));
        // The activity's one picture is added as a child of actPics after it loads.
        waitFor("the picture", () -> ((ViewGroup) a.findViewById(R.id.actPics)).getChildCount() == 1);

        button.performClick();
        // While not joined, the button opens a popup window; its content view holds the phone,
        // number and comment fields and the register button.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.etActRegPhone)).setText("13800000001");
        ((EditText) popup.findViewById(R.id.etActRegNum)).setText("2");
        ((EditText) popup.findViewById(R.id.etActRegComment)).setText("带孩子来");
        popup.findViewById(R.id.btnDoReg).performClick();
        // The label switches to the leave text once the registration is answered; the toast and
        // count are checked after it.
        waitFor("joined", () -> "我要退出".equals(button.getText().toString()));
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        assertEquals("参与人员: 1人", shown(a, R.id.actRegNums));
        // The participant list is filled by a separate load, so the user's name is waited for in
        // memList.
        waitFor("me among the participants", () -> text(a.findViewById(R.id.memList), "小张") != null);

        // A second tap while joined leaves directly, with no popup, and restores the label and a
        // count of 0.
        button.performClick();
        waitFor("left", () -> "我要参加".equals(button.getText().toString()));
        assertEquals("成功退出活动", ShadowToast.getTextOfLatestToast());
        assertEquals("参与人员: 0人", shown(a, R.id.actRegNums));
    }

    /**
     * Goes through the whole form: opens it from the list's submit button, fills title, content
     * and phone, picks both dates, adds a camera and a gallery picture, publishes, then follows
     * the intent back to the user's own page and checks the row's dates and two pictures.
     */
    @Test
    public void newActivityWithDatesAndPicturesShowsAmongMine() throws Exception {
        login("13800000001", "123456");
        ActiveActivity list = Robolectric.buildActivity(ActiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveActivity.class)).setup().get();
        list.findViewById(R.id.btnSubmitAct).performClick();
        // The form is built from the intent the list recorded, so it receives exactly what the
        // button sends.
        SubmitActActivity a = Robolectric.buildActivity(SubmitActActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        String title = "篮球友谊赛" + SystemClock.uptimeMillis();
        ((EditText) a.findViewById(R.id.tv_activity_main_category)).setText(title);
        ((EditText) a.findViewById(R.id.etActContent)).setText("三号楼球场");
        ((EditText) a.findViewById(R.id.tv_activity_phone)).setText("13800000001");
        // The month is zero-based, as the expected fields show: year 2030, month 0, day 10 reads
        // 2030-1-10.
        pickDate(a, R.id.tv_startTime, "START", 2030, 0, 10);
        pickDate(a, R.id.tv_endTime, "END", 2030, 0, 12);
        assertEquals("2030-1-10", shown(a, R.id.tv_startTime));
        assertEquals("2030-1-12", shown(a, R.id.tv_endTime));
        ViewGroup grid = a.findViewById(R.id.createArticlePicsLayout);
        addPicture(a, grid, 0);
        addPicture(a, grid, 1);
        // The grid keeps its add tile, so two pictures make three children.
        waitFor("two picture tiles", () -> grid.getChildCount() == 3);

        text(a.getWindow().getDecorView(), "发布").performClick();
        // Publishing waits on the server, so the intent that returns to the list is polled for.
        waitFor("the return to the activities", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent back = shadowOf(a).getNextStartedActivity();
        // The form sends the list back with index 1, which the built screen shows as its current
        // page.
        assertEquals(1, back.getIntExtra("index", 0));
        ActiveActivity mine = Robolectric.buildActivity(ActiveActivity.class, back).setup().get();
        ViewPager pager = mine.findViewById(R.id.activeContainer);
        assertEquals(1, pager.getCurrentItem());
        waitFor("the new activity among mine", () -> text(page(pager, 1), title) != null);
        View row = row(text(page(pager, 1), title));
        // The row joins both dates into one time text, so that whole text is matched.
        assertNotNull(text(row, "时间: 2030-1-10至2030-1-12"));
        // The row's picture grid holds both uploaded pictures.
        assertEquals(2, ((GridView) row.findViewById(R.id.gv_activity_item_images)).getAdapter().getCount());
    }

    /**
     * An end one day before the start is refused with an alert and leaves the end field empty; an
     * end equal to the start, June 10 for month 5, is then accepted.
     */
    @Test
    public void endDateBeforeStartDateIsRefused() {
        // No login: the date checks stay on the device.
        SubmitActActivity a = Robolectric.buildActivity(SubmitActActivity.class).setup().get();
        pickDate(a, R.id.tv_startTime, "START", 2030, 5, 10);
        pickDate(a, R.id.tv_endTime, "END", 2030, 5, 9);
        assertEquals("结束日期必须大于开始日期", dialogMessage());
        // The refused end is not written into the field.
        assertEquals("", shown(a, R.id.tv_endTime));
        pickDate(a, R.id.tv_endTime, "END", 2030, 5, 10);
        assertEquals("2030-6-10", shown(a, R.id.tv_endTime));
    }

    /**
     * Moving the start onto the chosen end keeps the end, while moving it past the end clears it:
     * start 10 and end 12, then start 12 keeps 2030-6-12, and start 13 empties the end field.
     */
    @Test
    public void aStartAfterTheChosenEndTakesTheEndAway() {
        SubmitActActivity a = Robolectric.buildActivity(SubmitActActivity.class).setup().get();
        pickDate(a, R.id.tv_startTime, "START", 2030, 5, 10);
        pickDate(a, R.id.tv_endTime, "END", 2030, 5, 12);
        pickDate(a, R.id.tv_startTime, "START", 2030, 5, 12);
        assertEquals("2030-6-12", shown(a, R.id.tv_endTime));
        pickDate(a, R.id.tv_startTime, "START", 2030, 5, 13);
        assertEquals("2030-6-13", shown(a, R.id.tv_startTime));
        assertEquals("", shown(a, R.id.tv_endTime));
    }

    /** Once the first upload is answered, the server is down (the callback below it runs after this). */
    public static class DownAfterTheFirstUpload implements RequestTracker {
        /**
         * Static because the factory is given only the class and makes the instance itself; the
         * test reads it and sets it to 0 before each use.
         */
        static int uploads;
        public void onSuccess(UriRequest r, Object o) {
            // With &&, ++uploads runs only for upload answers, so other requests are not counted;
            // after the first answered upload, later requests under the upload path get 503.
            if (r.getRequestUri().endsWith("/upload/upload") && ++uploads == 1) StandInServer.breakPaths("/zeus_proj/upload/", 503);
        }
        /**
         * The other tracker callbacks are required by RequestTracker and do nothing here.
         */
        public void onWaiting(RequestParams p) { }
        public void onStart(RequestParams p) { }
        public void onRequestCreated(UriRequest r) { }
        public void onCache(UriRequest r, Object o) { }
        public void onCancelled(UriRequest r) { }
        public void onError(UriRequest r, Throwable e, boolean b) { }
        public void onFinished(UriRequest r) { }
    }

    /**
     * Two gallery pictures are picked; the first upload is answered, then the upload path fails,
     * so publishing stops with the form open. Publishing again after the path is restored must
     * give an activity with exactly two pictures, not a repeat of the one already sent.
     */
    @Test
    public void submitAgainAfterAFailedUploadSendsEachPictureOnce() throws Exception {
        login("13800000001", "123456");
        SubmitActActivity a = Robolectric.buildActivity(SubmitActActivity.class).setup().get();
        String title = "旧物交换" + SystemClock.uptimeMillis();
        ((EditText) a.findViewById(R.id.tv_activity_main_category)).setText(title);
        ((EditText) a.findViewById(R.id.etActContent)).setText("小区广场");
        ViewGroup grid = a.findViewById(R.id.createArticlePicsLayout);
        addPicture(a, grid, 1);
        addPicture(a, grid, 1);
        waitFor("two picture tiles", () -> grid.getChildCount() == 3);
        // the tiles are sized from the screen's width
        assertTrue(grid.getChildAt(1).findViewById(R.id.imageContent).getLayoutParams().width > 0);

        // The counter is static and would still hold a count from an earlier run in the same
        // process.
        DownAfterTheFirstUpload.uploads = 0;
        // From here every request xUtils makes gets a DownAfterTheFirstUpload tracker.
        UriRequestFactory.registerDefaultTrackerClass(DownAfterTheFirstUpload.class);
        try {
            text(a.getWindow().getDecorView(), "发布").performClick();
            // The second upload's failure ends the wait once the form has closed its progress
            // dialog, a field of the activity.
            waitFor("the failed upload", () -> DownAfterTheFirstUpload.uploads == 1 && !a.progressDialog.isShowing());
        } finally {
            // Unregistering in finally keeps the tracker off later requests and later tests, even
            // when the wait fails.
            UriRequestFactory.registerDefaultTrackerClass(null);
        }
        // No intent was started, so the failed publish left the form open.
        assertNull(shadowOf(a).peekNextStartedActivity());
        StandInServer.breakPaths(null, 0); // the server is up again
        text(a.getWindow().getDecorView(), "发布").performClick();
        waitFor("the return to the activities", () -> shadowOf(a).peekNextStartedActivity() != null);
        ActiveActivity mine = Robolectric.buildActivity(ActiveActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ViewPager pager = mine.findViewById(R.id.activeContainer);
        waitFor("the new activity among mine", () -> text(page(pager, 1), title) != null);
        // Two pictures on the row: the picture uploaded before the failure is listed once.
        assertEquals(2, ((GridView) row(text(page(pager, 1), title)).findViewById(R.id.gv_activity_item_images)).getAdapter().getCount());
    }

    // ---- helpers ----

    public static String shown(Activity a, int id) {
        // The id must name a TextView; an empty field reads as an empty string.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog (a support AlertDialog), which is then closed with Back. */
    public static String dialogMessage() {
        // Only the most recent dialog is read, whether or not another is still open.
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // cancel() is what Back does to a dialog; waiting until it no longer shows keeps a
        // caller's next step from meeting it.
        d.cancel();
        waitFor("the dialog closed", () -> !d.isShowing());
        return message;
    }

    /** Opens the date picker from the view, taps the day and Done. */
    static void pickDate(SubmitActActivity a, int viewId, String tag, int year, int month, int day) {
        // The click shows a DatePickerDialog fragment under the tag; its view exists only once the
        // fragment manager has run the transaction, hence the wait before using it.
        a.findViewById(viewId).performClick();
        waitFor("the date picker", () -> {
            DatePickerDialog d = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag(tag);
            return d != null && d.getView() != null;
        });
        DatePickerDialog d = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag(tag);
        // onDayOfMonthSelected takes the same zero-based month the callers pass.
        d.onDayOfMonthSelected(year, month, day);
        d.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        // Waiting until the tag is gone makes the next pickDate with this tag find a new fragment
        // instead of this closing one.
        waitFor("the date picker closed", () -> a.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /**
     * Taps the add tile (position 0 of the picture grid) and picks the camera (0) or the gallery (1);
     * that app then answers with a picture file made here.
     */
    public static void addPicture(Activity a, ViewGroup grid, int which) throws Exception {
        ((GridView) grid).performItemClick(grid.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, 0);
        // The picture app is started for a result, and Robolectric also records the start in its
        // plain list; popping it from both keeps it from being read later as the screen's next
        // start, such as the return after publishing.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(asked, shadowOf(a).getNextStartedActivity()); // the same start, from the list of all starts
        // For the camera the screen reads the file at MediaStoreStandIn.scanned, so the picture is
        // written there and the result has no data; for the gallery a new temp file is returned as
        // the data Uri.
        File picture = which == 0 ? MediaStoreStandIn.scanned : File.createTempFile("picked", ".png");
        // REPLACE_EXISTING lets later camera picks overwrite the same scanned file.
        Files.copy(Paths.get("stubs/server/files/red.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, which == 0 ? null : new Intent().setData(Uri.fromFile(picture)));
    }

    static View page(ViewPager pager, int i) {
        // Returns null while that fragment has no view, and text() on null returns null, so waits
        // keep polling.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /** The first TextView under root that shows exactly this text, or null. */
    public static TextView text(View root, String text) {
        // Depth-first through the children in order, so the first match in layout order wins; the
        // whole text must be equal, not only contain the string.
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
        // The returned view is the ListView's direct child, its row; the start view must lie
        // inside a ListView.
        return v;
    }

    /** A finger pulling the list down from its top and letting go. */
    public static void pullDown(View list) {
        // All events share one time for their down time and event time.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Forty moves from y 30 to 1200 in steps of 30 drag the list down from near its top, past
        // the point where a refresh starts, as a finger would.
        for (int y = 30; y <= 1200; y += 30) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1200, 0));
    }

    /**
     * Posts an activity with one picture through the service, then checks on both pages that its
     * single thumbnail is exactly a third of the row's picture grid wide.
     */
    @Test
    public void activityThumbnailsTakeAThirdOfTheRow() {
        Activity me = login("13800000001", "123456");
        String title = "旧物交换" + SystemClock.uptimeMillis();
        boolean[] posted = {false};
        // The picture list names red.png, the file the form tests also copy.
        new ActService().submitAct(me, title, "周日上午", "2030-2-1", "2030-2-1", "13800000001", Arrays.asList("red.png"), done(posted));
        waitFor("the new activity posted", () -> posted[0]);
        ActiveActivity a = Robolectric.buildActivity(ActiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveActivity.class)).setup().get();
        ViewPager pager = a.findViewById(R.id.activeContainer);
        for (int i = 0; i < 2; i++) { // all activities, then mine
            View page = page(pager, i);
            waitFor("the activity in list " + i, () -> text(page, title) != null);
            GridView grid = row(text(page, title)).findViewById(R.id.gv_activity_item_images);
            // The grid width must be above 0 first, since an unlaid grid gives 0 / 3 == 0 and
            // would match at once; a 300-pixel grid needs a 100-pixel thumbnail, with integer
            // division.
            waitFor("its thumbnail a third of the row wide", () -> grid.getChildCount() == 1 && grid.getWidth() > 0
                    && grid.getChildAt(0).findViewById(R.id.imageContent).getWidth() == grid.getWidth() / 3);
        }
    }

    /**
     * Once the list has loaded, the activity path answers 503; pulling down must show the error in
     * a dialog and end the refresh.
     */
    @Test
    public void pullDownWithTheServerDownEndsTheRefreshAndSaysSo() {
        login("13800000001", "123456");
        ActiveActivity a = Robolectric.buildActivity(ActiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveActivity.class)).setup().get();
        ViewPager pager = a.findViewById(R.id.activeContainer);
        waitFor("the community's activities", () -> text(page(pager, 0), "春节联欢会") != null);
        // Broken only after the first load, so the failure comes from the refresh.
        StandInServer.breakPaths("/zeus_proj/activity/", 503);
        PullToRefreshListView list = page(pager, 0).findViewById(R.id.activesList);
        pullDown(list);
        waitFor("the failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("HttpCode -> 503", dialogMessage());
        waitFor("the refresh ended", () -> !list.isRefreshing());
    }

    /**
     * Drags the all-activities list up from its bottom edge and expects a load to start and then
     * end.
     */
    @Test
    public void pullUpAtTheListsEndEndsTheRefresh() {
        login("13800000001", "123456");
        ActiveActivity a = Robolectric.buildActivity(ActiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveActivity.class)).setup().get();
        ViewPager pager = a.findViewById(R.id.activeContainer);
        waitFor("the community's activities", () -> text(page(pager, 0), "春节联欢会") != null);
        PullToRefreshListView list = page(pager, 0).findViewById(R.id.activesList);
        // Touches start 5 pixels above the bottom and each event moves up by its offset, so with a
        // height of 800 the y values are 795, 755, 745, 195 and 195.
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 50},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], x, y - e[1], 0));
        // Checked at once after the UP: the pull at the list's end must have started a load.
        assertTrue(list.isRefreshing());
        waitFor("the refresh ended", () -> !list.isRefreshing());
    }
}
