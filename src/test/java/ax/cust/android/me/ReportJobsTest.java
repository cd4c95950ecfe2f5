/*
 * Robolectric tests of the resident's reports (报事): listing them, opening one, and sending a new
 * one with pictures. They also cover the app's answers to an empty account, an empty report, a
 * failing server and a second send from the same screen. Each test logs in, opens MyReportActivity
 * through myReports or UploadReportActivity directly, drives the views, and waits for the server's
 * answers. Finding views, adding pictures, pulling down and reading dialogs come from
 * ActivityJobsTest's static helpers. openRow ties the list to the detail screen by tapping a row
 * and returning the intent it started, which the tests then launch themselves.
 */
package ax.cust.android.me;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.activity.LoginActivity;
import ax.cust.android.impl.UserServicImpl;
import ax.cust.android.me.activity.MyReportActivity;
import ax.cust.android.me.activity.ReportDetialActivity;
import ax.cust.android.me.activity.UploadReportActivity;
import ax.cust.server.StandInServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static ax.cust.android.activity.ActivityJobsTest.addPicture;
import static ax.cust.android.activity.ActivityJobsTest.dialogMessage;
import static ax.cust.android.activity.ActivityJobsTest.pullDown;
import static ax.cust.android.activity.ActivityJobsTest.row;
import static ax.cust.android.activity.ActivityJobsTest.shown;
import static ax.cust.android.activity.ActivityJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ReportJobsTest extends AppTestBase {

    @Test
    public void myReportsListAndDetail() {
        login("13800000001", "123456");
        MyReportActivity a = myReports();
        View list = a.findViewById(R.id.reportListofCenter);
        // The seeded report must appear before its row is looked up, since the list fills only
        // after the server answers.
        waitFor("my reports", () -> text(list, "1号楼门口路灯不亮") != null);
        View row = row(text(list, "1号楼门口路灯不亮"));
        // This seeded report's row must show the status 已处理.
        assertNotNull(text(row, "已处理"));

        ReportDetialActivity detail = Robolectric.buildActivity(ReportDetialActivity.class, openRow(a, row)).setup().get();
        waitFor("the report", () -> "1号楼门口路灯不亮".equals(shown(detail, R.id.article_detial_item_text)));
        assertEquals("小张", shown(detail, R.id.article_detial_item_name));
        // The detail's picture grid must end up with exactly one child.
        waitFor("its picture", () -> ((ViewGroup) detail.findViewById(R.id.article_detial_item_pics)).getChildCount() == 1);
    }

    @Test
    public void newReportWithPicturesShowsInMyList() throws Exception {
        login("13800000001", "123456");
        MyReportActivity reports = myReports();
        // The 我要报事 button starts the upload screen; its intent is taken from the shadow and
        // launched here.
        text(reports.getWindow().getDecorView(), "我要报事").performClick();
        UploadReportActivity a = Robolectric.buildActivity(UploadReportActivity.class, shadowOf(reports).getNextStartedActivity()).setup().get();
        // The uptime suffix makes the text unique, so the list lookup below finds this report and
        // not one with the same text sent earlier.
        String content = "电梯异响" + SystemClock.uptimeMillis();
        a.findViewById(R.id.report_outside).performClick();
        ((EditText) a.findViewById(R.id.repLocation)).setText("3号楼电梯");
        ((EditText) a.findViewById(R.id.repContent)).setText(content);
        ((EditText) a.findViewById(R.id.repPhone)).setText("13800000001");
        ViewGroup grid = a.findViewById(R.id.picGrids);
        addPicture(a, grid, 0);
        addPicture(a, grid, 1);
        // The grid holds the add tile plus one tile per picture, so two pictures give three
        // children.
        waitFor("two picture tiles", () -> grid.getChildCount() == 3);

        text(a.getWindow().getDecorView(), "提交").performClick();
        waitFor("the report sent", () -> "报事发布成功!".equals(ShadowToast.getTextOfLatestToast()));

        View list = reports.findViewById(R.id.reportListofCenter);
        // The already open list is pulled down to reload before the new report is looked for.
        pullDown(list);
        waitFor("the new report in my list", () -> text(list, content) != null);
        View row = row(text(list, content));
        // A freshly sent report is shown as 待处理.
        assertNotNull(text(row, "待处理"));
        ReportDetialActivity detail = Robolectric.buildActivity(ReportDetialActivity.class, openRow(reports, row)).setup().get();
        waitFor("its two pictures", () -> ((ViewGroup) detail.findViewById(R.id.article_detial_item_pics)).getChildCount() == 2);
    }

    @Test
    public void noReportsAndAnEmptyReport() {
        String phone = "13900000909";
        // The arrays are handed to done(...) and read by the waits, since a lambda can only read
        // effectively final locals.
        boolean[] sent = {false}, set = {false};
        // A new phone number gives an account with no reports. A code is asked for, then the
        // password is set with the code StandInServer returns for that phone.
        new UserServicImpl().getSmsCode(phone, RuntimeEnvironment.getApplication(), done(sent));
        waitFor("the SMS code", () -> sent[0]);
        new UserServicImpl().setPwd(phone, StandInServer.smsCode(phone), RuntimeEnvironment.getApplication(), done(set),
                LoginActivity.md5("123456"));
        waitFor("the password set", () -> set[0]);
        login(phone, "123456");
        myReports();
        // With no reports, the list screen answers with the 暂无报事 toast.
        waitFor("no reports", () -> "暂无报事".equals(ShadowToast.getTextOfLatestToast()));

        UploadReportActivity a = Robolectric.buildActivity(UploadReportActivity.class).setup().get();
        // An upload screen submitted with nothing typed is refused with an AlertDialog, whose
        // message dialogMessage reads.
        text(a.getWindow().getDecorView(), "提交").performClick();
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("内容不能为空", dialogMessage());
    }

    // ---- helpers ----

    /** 我的报事 as the home tile and 我的 open it. */
    static MyReportActivity myReports() {
        // Each call builds and resumes a new screen with an explicit intent.
        return Robolectric.buildActivity(MyReportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyReportActivity.class)).setup().get();
    }

    /** Taps the row of the report list and returns the screen it starts. */
    static Intent openRow(MyReportActivity a, View row) {
        // The pull-to-refresh wrapper holds the ListView that handles the item clicks.
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.reportListofCenter)).getRefreshableView();
        // getPositionForView gives the row's position with header rows counted, which is the
        // position the click listener receives.
        lv.performItemClick(row, lv.getPositionForView(row), 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The tapped row must start the detail screen; the intent is returned so the caller can
        // launch it.
        assertEquals(ReportDetialActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void pullDownWithTheServerDownEndsTheRefreshAndSaysSo() {
        login("13800000001", "123456");
        MyReportActivity a = myReports();
        PullToRefreshListView list = a.findViewById(R.id.reportListofCenter);
        waitFor("my reports", () -> text(list, "1号楼门口路灯不亮") != null);
        // Every path beginning with the incident prefix now answers 503, so only the reload fails,
        // after the first load has succeeded.
        StandInServer.breakPaths("/zeus_proj/incident/", 503);
        pullDown(list);
        waitFor("the failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The failure dialog shows the HTTP status, and the pull header must have stopped
        // refreshing.
        assertEquals("HttpCode -> 503", dialogMessage());
        assertFalse(list.isRefreshing());
    }

    @Test
    public void aSecondReportSendsOnlyItsOwnPictures() throws Exception {
        login("13800000001", "123456");
        ActivityController<UploadReportActivity> c = Robolectric.buildActivity(UploadReportActivity.class).setup();
        UploadReportActivity a = c.get();
        ((EditText) a.findViewById(R.id.repLocation)).setText("5号楼");
        ((EditText) a.findViewById(R.id.repPhone)).setText("13800000001");
        ViewGroup grid = a.findViewById(R.id.picGrids);
        addPicture(a, grid, 1);
        // One picture gives the add tile plus one picture tile.
        waitFor("the picture tile", () -> grid.getChildCount() == 2);
        // Both contents get the uptime suffix, so they are told apart from any earlier reports in
        // the list.
        String[] contents = {"楼道灯坏了" + SystemClock.uptimeMillis(), "楼道灯还是不亮" + SystemClock.uptimeMillis()};
        for (String content : contents) {
            // Toasts are reset on each pass, so the second wait cannot be ended by the toast from
            // the first send.
            ShadowToast.reset();
            ((EditText) a.findViewById(R.id.repContent)).setText(content);
            text(a.getWindow().getDecorView(), "提交").performClick();
            waitFor("the report sent", () -> "报事发布成功!".equals(ShadowToast.getTextOfLatestToast()));
        }
        c.pause().stop().destroy(); // the screen is left, and forgets its pictures

        MyReportActivity reports = myReports();
        View list = reports.findViewById(R.id.reportListofCenter);
        // The second report is opened because it is the one that could carry the first send's
        // picture again.
        waitFor("the second report", () -> text(list, contents[1]) != null);
        ReportDetialActivity detail = Robolectric.buildActivity(ReportDetialActivity.class, openRow(reports, row(text(list, contents[1])))).setup().get();
        ViewGroup pics = detail.findViewById(R.id.article_detial_item_pics);
        // Waiting for any picture and then asserting exactly one shows that the second report
        // carries only the screen's one picture, not one per send.
        waitFor("its picture", () -> pics.getChildCount() > 0);
        assertEquals(1, pics.getChildCount());
    }
}
