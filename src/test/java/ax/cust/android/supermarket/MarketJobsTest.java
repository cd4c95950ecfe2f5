/*
 * Robolectric tests of the community flea market: the item list, an item's detail with its offers
 * and large picture, posting an item with pictures, offers, marking a deal done, paging, and
 * server failures. Before each test the RecordList table in the xUtils database ax_android is
 * emptied, because picked pictures are stored there as rows and the tests count those rows.
 * Screens are launched from the intents the previous screen started, so each step follows the
 * app's own navigation. row, withText and text find views by their shown text or id. pick, picture
 * and galleryPicture play the part of the camera and gallery apps.
 */
package ax.cust.android.supermarket;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.chat.domain.RecordList;
import ax.cust.android.impl.MarketService;
import ax.cust.android.supermarket.activity.MarketDetialActivity;
import ax.cust.android.supermarket.activity.MarketReplayActivity;
import ax.cust.android.supermarket.activity.MarketReplayNewActivity;
import ax.cust.android.supermarket.activity.SuperMarketActivity;
import ax.cust.android.utils.BaseRequest;
import ax.cust.server.StandInServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.DbManager;
import org.xutils.x;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h2000dp") // a tall screen: every list row is laid out
public class MarketJobsTest extends AppTestBase {

    private static final String BIKE = "九成新儿童自行车一辆，适合4到6岁，价格面议。"; // seed item 1, by 老李
    private static final String COOKER = "闲置电饭煲一个，只用过两次，50元。"; // seed item 2, the resident's own

    @Before
    public void noDraftPictures() throws Exception {
        // xUtils keeps the first test's application, and so its database: no draft pictures left over
        db().delete(RecordList.class);
    }

    @Test
    public void listShowsTheCommunitysItemsAndOpensOne() {
        login("13800000001", "123456");
        SuperMarketActivity a = Robolectric.buildActivity(SuperMarketActivity.class).setup().get();
        // row waits until a row with BIKE's text is laid out, which only happens once the list has
        // loaded.
        View row = row(list(a, R.id.suMarketProducts), BIKE);
        assertEquals("老李", text(row, R.id.supermarket_product_item_name));
        // The post time is shown relative to now, so only its ending is checked.
        assertTrue(text(row, R.id.supermarket_product_item_time).endsWith("天前"));
        assertEquals("出价", text(row, R.id.supermarket_product_item_message_text));
        // The status label is hidden for this item; dealDoneOnTheResidentsOwnItem shows it
        // appearing once a deal is done.
        assertEquals(View.GONE, row.findViewById(R.id.supermarket_product_item_status).getVisibility());
        GridView thumbs = (GridView) row.findViewById(R.id.market_detial_item_pics);
        // The seed item has one picture, so its thumbnail grid has one child.
        assertEquals(1, thumbs.getChildCount());
        ImageView thumb = (ImageView) thumbs.getChildAt(0).findViewById(R.id.imageContent);
        ImageView icon = (ImageView) row.findViewById(R.id.supermarket_product_item_icon);
        waitFor("avatar and thumbnail", () -> icon.getDrawable() instanceof BitmapDrawable && thumb.getDrawable() instanceof BitmapDrawable);

        row.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(MarketDetialActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the item id as the string extra id.
        assertEquals("1", detail.getStringExtra("id"));
    }

    @Test
    public void detailShowsTheItemItsOffersAndAPictureLarge() {
        login("13800000001", "123456");
        MarketDetialActivity a = detail("1");
        ListView list = list(a, R.id.articleDetialList);
        View head = row(list, BIKE);
        assertEquals("老李", text(head, R.id.article_detial_item_name));
        assertEquals(View.GONE, head.findViewById(R.id.btnEndProduct).getVisibility()); // not the resident's item
        // An offer on the item is its own row in the same list as the item's head row.
        View offer = row(list, "80元卖吗？");
        assertEquals("小张", text(offer, R.id.report_item_name));

        GridView pics = (GridView) head.findViewById(R.id.article_detial_item_pics);
        // Tapping the first picture opens a PopupWindow, which is found through the application's
        // shadow rather than the activity's.
        pics.getChildAt(0).findViewById(R.id.imageContent).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        final PhotoView zoomed = (PhotoView) popup.getContentView().findViewById(R.id.zoomedView);
        // The PhotoView holds a BitmapDrawable only once the large picture has loaded.
        waitFor("the large picture", () -> zoomed.getDrawable() instanceof BitmapDrawable);
        popup.getContentView().findViewById(R.id.zoomedViewClose).performClick();
        // The close button must dismiss the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void newItemWithCameraAndGalleryPicturesIsPostedAndListed() throws Exception {
        login("13800000001", "123456");
        SuperMarketActivity market = Robolectric.buildActivity(SuperMarketActivity.class).setup().get();
        // 发布 starts the posting screen, and the started intent is launched as the next screen.
        withText(market, "发布").performClick();
        MarketReplayActivity a = Robolectric.buildActivity(MarketReplayActivity.class,
                shadowOf(market).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.createArticlePicsLayout);

        // pick taps the add tile and chooses 相机 (0); the camera request is expected with request
        // code 100.
        ShadowActivity.IntentForResult camera = pick(a, 0);
        assertEquals(100, camera.requestCode);
        picture(media.file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))); // the camera's shot
        // The camera result carries no data, so the app has to read the picture from the output
        // uri it asked for.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult gallery = pick(a, 1);
        assertEquals(103, gallery.requestCode);
        // The gallery's answer carries the picture's content uri as its data.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(a, "chosen.png")));
        // Each pick is stored as a RecordList row right away, so two picks give two rows.
        assertEquals(2, db().findAll(RecordList.class).size());
        // Three tiles: the add tile and the two pictures.
        waitFor("two picture tiles", () -> grid.getChildCount() == 3);

        ((EditText) a.findViewById(R.id.edit_new_article)).setText("九成新的书架一个，自提，价格好商量。");
        withText(a, "提交").performClick();
        waitFor("the post", () -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // The intent the app starts after posting is used to open the list again, so the new item
        // is read back from the server.
        Intent back = shadowOf(a).getNextStartedActivity();
        SuperMarketActivity after = Robolectric.buildActivity(SuperMarketActivity.class, back).setup().get();
        View row = row(list(after, R.id.suMarketProducts), "九成新的书架一个，自提，价格好商量。");
        GridView thumbs = (GridView) row.findViewById(R.id.market_detial_item_pics);
        // Both pictures reach the listed item, and the first thumbnail's tag holds a string
        // containing /flea/.
        assertEquals(2, thumbs.getChildCount());
        assertTrue(thumbs.getChildAt(0).findViewById(R.id.imageContent).getTag().toString().contains("/flea/"));
    }

    @Test
    public void newItemRulesForTextAndPictures() throws Exception {
        login("13800000001", "123456");
        ActivityController<MarketReplayActivity> c = Robolectric.buildActivity(MarketReplayActivity.class).setup();
        MarketReplayActivity a = c.get();
        GridView grid = (GridView) a.findViewById(R.id.createArticlePicsLayout);
        // a shot the user did not take leaves no tile and no row behind
        shadowOf(a).receiveResult(pick(a, 0).intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(0, db().findAll(RecordList.class).size());
        // four pictures at most; the delete button drops one again
        for (int i = 0; i < 4; i++)
            shadowOf(a).receiveResult(pick(a, 1).intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(a, i + ".png")));
        // Four pictures plus the add tile give five children.
        waitFor("four picture tiles", () -> grid.getChildCount() == 5);
        assertTrue(grid.getChildAt(1).findViewById(R.id.imageContent).getLayoutParams().width > 0); // a third of the screen, less a fifth
        // With four pictures, tapping the add tile shows the limit dialog instead of the chooser;
        // it is cancelled to close it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("最多只能拍4张图片", message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().cancel();
        // Child 4 is the last picture tile. Its delete button removes the tile and the picture's
        // row, leaving four children and three rows.
        grid.getChildAt(4).findViewById(R.id.btnDelImage).performClick();
        waitFor("three picture tiles", () -> grid.getChildCount() == 4);
        assertEquals(3, db().findAll(RecordList.class).size());
        // 14 characters are refused before anything is sent
        ((EditText) a.findViewById(R.id.edit_new_article)).setText("一二三四五六七八九十一二三四");
        withText(a, "提交").performClick();
        // The toast is read without any wait, so the length check runs during the click itself.
        assertEquals("最少15字!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // leaving the screen clears the table
        c.pause().stop().destroy();
        assertEquals(0, db().findAll(RecordList.class).size());
    }

    @Test
    public void offerFromTheDetailIsShownThere() {
        login("13800000001", "123456");
        MarketDetialActivity d = detail("1");
        row(list(d, R.id.articleDetialList), BIKE);
        // titleTextRight in the detail's title bar starts the offer screen.
        d.findViewById(R.id.titleTextRight).performClick();
        MarketReplayNewActivity a = Robolectric.buildActivity(MarketReplayNewActivity.class,
                shadowOf(d).getNextStartedActivity()).setup().get();
        ((EditText) a.findViewById(R.id.edit_new_article)).setText("120元可以吗？");
        withText(a, "提交").performClick();
        // The wait peeks without taking the started intent, which is then taken and launched as
        // the reopened detail.
        waitFor("the detail again", () -> shadowOf(a).peekNextStartedActivity() != null);
        MarketDetialActivity again = Robolectric.buildActivity(MarketDetialActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // The reopened detail lists the new offer under the name shown for this account.
        assertEquals("小张", text(row(list(again, R.id.articleDetialList), "120元可以吗？"), R.id.report_item_name));
    }

    @Test
    public void offerRules() {
        login("13800000001", "123456");
        MarketDetialActivity d = detail("1");
        // tapping an offer answers it: the offer screen starts with the name filled in
        row(list(d, R.id.articleDetialList), "80元卖吗？").performClick();
        ActivityController<MarketReplayNewActivity> c = Robolectric.buildActivity(MarketReplayNewActivity.class,
                shadowOf(d).getNextStartedActivity()).setup();
        MarketReplayNewActivity a = c.get();
        EditText text = (EditText) a.findViewById(R.id.edit_new_article);
        assertEquals("回复 小张 : ", text.getText().toString());
        // what is typed stays when the user leaves the screen and comes back
        text.append("100元");
        // The text typed before the stop must still be there after restart, start and resume.
        c.pause().stop().restart().start().resume();
        assertEquals("回复 小张 : 100元", text.getText().toString());
        // an empty offer is refused by the server with its message
        text.setText("");
        withText(a, "提交").performClick();
        // The refusal is waited for because it only appears once the server has answered.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("内容不能为空", message(refusal));
        refusal.cancel();
    }

    @Test
    public void dealDoneOnTheResidentsOwnItem() {
        login("13800000001", "123456");
        // Item 2 is this account's own, so its head row shows the done button.
        MarketDetialActivity d = detail("2");
        TextView done = (TextView) row(list(d, R.id.articleDetialList), COOKER).findViewById(R.id.btnEndProduct);
        assertEquals("交易完成", done.getText().toString());
        done.performClick();
        // The button's text changes once the server accepts the deal.
        waitFor("已完成", () -> "已完成".equals(done.getText().toString()));
        // A fresh detail screen must still show the done state, and the button must be visible.
        TextView reopened = (TextView) row(list(detail("2"), R.id.articleDetialList), COOKER).findViewById(R.id.btnEndProduct);
        assertEquals("已完成", reopened.getText().toString());
        assertTrue(reopened.isShown());

        SuperMarketActivity market = Robolectric.buildActivity(SuperMarketActivity.class).setup().get();
        View row = row(list(market, R.id.suMarketProducts), COOKER);
        // In the list the item now shows 已成交, and its offer label is empty.
        assertEquals("已成交", text(row, R.id.supermarket_product_item_status));
        assertEquals("", text(row, R.id.supermarket_product_item_message_text));
    }

    @Test
    public void pullingTheListPagesOnAndLoadsItAgain() {
        // login returns an activity, which serves as the context for the service calls.
        Activity a = login("13800000001", "123456");
        int[] posted = {0};
        // Twenty new items plus the two seed items make 22, so with 20 rows on page 1 the list
        // needs a second page.
        for (int i = 1; i <= 20; i++) new MarketService().submitProduct(a, "第" + i + "件闲置物品", new ArrayList<String>(), counted(posted));
        waitFor("20 items", () -> posted[0] == 20);
        SuperMarketActivity market = Robolectric.buildActivity(SuperMarketActivity.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) market.findViewById(R.id.suMarketProducts);
        ListView list = ptr.getRefreshableView();
        // rows counts the wrapped adapter's items, leaving out the list's header views.
        waitFor("page 1", () -> rows(list) == 20);
        // Pulling up past the end asks for the next page, and the list is refreshing right away.
        pull(ptr, true);
        assertTrue(ptr.isRefreshing());
        // Page two adds the last two items, so 20 + 2 = 22 rows, and the refresh must have ended.
        waitFor("page 2", () -> rows(list) == 22 && !ptr.isRefreshing());
        scroll(list, true);
        // After scrolling to the end, the oldest seed item is among the laid-out rows.
        row(list, BIKE); // the seed's items, the oldest

        new MarketService().submitProduct(a, "刚刚发布的一件闲置物品", new ArrayList<String>(), counted(posted));
        waitFor("the new item", () -> posted[0] == 21);
        // Pulling down at the top reloads page 1, so the count falls from 22 back to 20 and the
        // newest item is on it.
        pull(ptr, false);
        assertTrue(ptr.isRefreshing());
        waitFor("page 1 again", () -> rows(list) == 20 && !ptr.isRefreshing());
        row(list, "刚刚发布的一件闲置物品");
        // a reply that is no JSON ends the wait too
        StandInServer.breakPaths("/zeus_proj/flea/list_fleas", 200);
        pull(ptr, false);
        assertTrue(ptr.isRefreshing());
        // Only the end of the refresh is checked, since the broken answer brings no rows.
        waitFor("the header to stop", () -> !ptr.isRefreshing());
    }

    @Test
    public void detailThatFailsToLoadSaysSo() {
        login("13800000001", "123456");
        // The detail fetch is made to fail with 503 before the screen is opened.
        StandInServer.breakPaths("/zeus_proj/flea/get_flea", 503);
        detail("1");
        waitFor("the failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The failure dialog names the HTTP status.
        assertEquals("HttpCode -> 503", message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().cancel();
    }

    @Test
    public void aPictureWhoseFileIsGoneLeavesTheNextOneShown() throws Exception {
        login("13800000001", "123456");
        ActivityController<MarketReplayActivity> c = Robolectric.buildActivity(MarketReplayActivity.class).setup();
        MarketReplayActivity a = c.get();
        GridView grid = (GridView) a.findViewById(R.id.createArticlePicsLayout);
        shadowOf(a).receiveResult(pick(a, 1).intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(a, "gone.png")));
        shadowOf(a).receiveResult(pick(a, 1).intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(a, "kept.png")));
        // Both picks are shown: the add tile plus two pictures.
        waitFor("two picture tiles", () -> grid.getChildCount() == 3);
        // the first picture is deleted from the phone while the user is away
        c.pause().stop();
        // delete returns true only if the file existed and was removed, so this also checks that
        // gone.png was written in that folder.
        assertTrue(new File(a.getExternalFilesDir(null), "gone.png").delete());
        c.restart().start().resume();
        // On resume the screen drops the picture whose file is missing. The adapter holds the add
        // tile and kept.png, and only one RecordList row is left.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, db().findAll(RecordList.class).size());
        c.pause().stop().destroy();
    }

    @Test
    public void newItemAfterFailedUploadsAndAFailedPostHasEachPictureOnce() throws Exception {
        login("13800000001", "123456");
        MarketReplayActivity a = Robolectric.buildActivity(MarketReplayActivity.class).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.createArticlePicsLayout);
        shadowOf(a).receiveResult(pick(a, 1).intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(a, "shelf.png")));
        // The wait ends once the picture's tile is laid out.
        waitFor("the picture's tile", () -> grid.getChildCount() == 2);
        String item = "九成新的书架一个，自提，价格好商量。";
        ((EditText) a.findViewById(R.id.edit_new_article)).setText(item);

        // the upload server answers with no JSON: the wait ends
        StandInServer.breakPaths("/zeus_proj/upload/upload", 200);
        withText(a, "提交").performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Submitting shows a ProgressDialog, and the wait ends when it is dismissed.
        assertTrue(wait instanceof ProgressDialog);
        waitFor("the upload's failure", () -> !wait.isShowing());
        // The failed upload is reported by toast.
        assertEquals("上传失败,重试", ShadowToast.getTextOfLatestToast());
        // the picture is uploaded but the post fails
        StandInServer.breakPaths("/zeus_proj/flea/create_flea", 503);
        withText(a, "提交").performClick();
        Dialog posting = ShadowDialog.getLatestDialog();
        // The post's progress dialog must close, and another dialog, the failure message, must
        // become the latest one.
        waitFor("the post's failure", () -> !posting.isShowing() && ShadowDialog.getLatestDialog() != posting);
        assertEquals("HttpCode -> 503", message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().cancel();

        // breakPaths(null, 0) lets every path answer normally again.
        StandInServer.breakPaths(null, 0);
        withText(a, "提交").performClick();
        waitFor("the post", () -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        SuperMarketActivity after = Robolectric.buildActivity(SuperMarketActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        View row = row(list(after, R.id.suMarketProducts), item);
        // The posted item has one thumbnail, so the picture uploaded before the failed post is not
        // sent a second time with the successful one.
        assertEquals(1, ((GridView) row.findViewById(R.id.market_detial_item_pics)).getChildCount());
    }

    // ---- helpers ----

    /** Counts successes; a failure fails the test with the app's message. */
    private static BaseRequest.OnNetWorkCallback counted(int[] n) {
        // The counter lives in a one-element array so the callback can change it and the waits can
        // read it.
        return new BaseRequest.OnNetWorkCallback() {
            public void onSuccess(Object result) {
                n[0]++;
            }

            public void onFaild(Object error) {
                // A failure throws an AssertionError carrying the app's error object.
                throw new AssertionError(error);
            }

            public void onProgress(long total, long current) {
            }
        };
    }

    /** Scrolls the list to its end (toEnd), or to its top where row 1 follows the pull's own empty header. */
    private static void scroll(ListView lv, boolean toEnd) {
        waitFor("the list's " + (toEnd ? "end" : "top"), () -> {
            // To reach the end, the check passes once the list cannot scroll further down. To
            // reach the top, it passes once the first visible position is at most 1 and the first
            // child is not cut off above.
            if (toEnd ? !lv.canScrollVertically(1) : lv.getFirstVisiblePosition() <= 1 && lv.getChildAt(0).getTop() >= 0) return true;
            // If the list is not there yet, the selection is moved and false is returned, so the
            // condition is checked again on the next try.
            lv.setSelection(toEnd ? lv.getCount() - 2 : 0);
            return false;
        });
    }

    /** Scrolls the list to its end (up) or top (down) and drags it on past it, as a finger does. */
    private static void pull(PullToRefreshListView ptr, boolean up) {
        scroll(ptr.getRefreshableView(), up);
        // Touches start halfway across, 5 pixels from the bottom for a pull up or from the top for
        // a pull down.
        float x = ptr.getWidth() / 2f, y = up ? ptr.getHeight() - 5 : 5;
        // sign turns each offset into an upward move for a pull up and a downward move for a pull
        // down.
        int sign = up ? -1 : 1;
        long t = SystemClock.uptimeMillis();
        // Offsets from the start point are 0 on press, then 40, 50 and 600, and 600 on release;
        // pulling down from y 5 moves to 45, 55 and 605.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 50},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}};
        // Every event uses t as both its down time and its event time.
        for (int[] m : moves) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], x, y + sign * m[1], 0));
    }

    /** A picture in the phone's gallery: its content uri, as a gallery app answers a pick. */
    private Uri galleryPicture(Activity a, String name) throws Exception {
        // The file is written into the app's external files folder, and media gives the content
        // uri that a gallery app would answer with.
        return media.uriOf(picture(new File(a.getExternalFilesDir(null), name)));
    }

    private static MarketDetialActivity detail(String id) {
        // The detail screen needs only the id extra.
        return Robolectric.buildActivity(MarketDetialActivity.class,
                new Intent().putExtra("id", id)).setup().get();
    }

    /** Taps the add tile and picks 相机 (0) or 照片 (1); returns the intent the app sent for the picture. */
    private static ShadowActivity.IntentForResult pick(MarketReplayActivity a, int which) {
        GridView grid = (GridView) a.findViewById(R.id.createArticlePicsLayout);
        // Position 0 is the add tile; clicking it shows an AlertDialog whose list offers the
        // choices.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // which is passed as both position and id, and the position picks the choice.
        dialog.getListView().performItemClick(null, which, which);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static File picture(File f) throws Exception {
        f.getParentFile().mkdirs();
        // Every picture is a copy of the same png from stubs/server/files, replacing any file of
        // the same name.
        return Files.copy(Paths.get("stubs/server/files/blue.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
    }

    private static DbManager db() {
        // Opens the xUtils database named ax_android, in which the tests count and clear
        // RecordList rows.
        return x.getDb(new DbManager.DaoConfig().setDbName("ax_android"));
    }

    private static int rows(ListView list) {
        // The ListView's adapter is wrapped because of its header views, and the wrapped adapter's
        // count holds the items only.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static ListView list(Activity a, int id) {
        // The refreshable view is the ListView inside the pull-to-refresh wrapper.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** Waits for the list row that shows the text. */
    private static View row(final ListView list, final String text) {
        // A one-element array carries the found row out of the lambda.
        final View[] found = new View[1];
        waitFor("a row with " + text, () -> {
            // Only laid-out children are searched, which is why the class asks for a tall screen.
            for (int i = 0; i < list.getChildCount(); i++)
                if (withText(list.getChildAt(i), text) != null) return (found[0] = list.getChildAt(i)) != null;
            return false;
        });
        return found[0];
    }

    private static View withText(Activity a, String text) {
        return withText(a.getWindow().getDecorView(), text);
    }

    private static View withText(View v, String text) {
        // Depth first: a TextView whose whole text equals the string is returned; otherwise each
        // child of a ViewGroup is searched in order and the first hit wins. The result is null
        // when no view matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String message(Dialog d) {
        // Reads the text of the dialog's android.R.id.message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
