/*
 * Robolectric tests of the chat part: the post list on the main screen's chat tab with paging by
 * pull-up, a post's detail with its zoomable picture, paged comments and replies, and the new-post
 * editor whose picked pictures are kept in the xUtils database as RecordList rows. Posts and
 * comments are seeded through ChatService with the Calls callback, which counts successes, and the
 * tests poll with the inherited waitFor. Several tests make one server path fail through
 * StandInServer.breakPaths and check that the wait ends and that the same page, upload or post
 * succeeds once asked for again. The helpers scroll a list to its end, drag it up past its footer,
 * and find shown views by contained text.
 */
package ax.cust.android.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.activity.MainActivity;
import ax.cust.android.chat.activity.ArticleDetialActivity;
import ax.cust.android.chat.activity.CreateNewArticleActivity;
import ax.cust.android.chat.activity.ReplayArticleActivity;
import ax.cust.android.chat.domain.Blog;
import ax.cust.android.chat.domain.RecordList;
import ax.cust.android.impl.ChatService;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.StringUtils;
import ax.cust.server.StandInServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.DbManager;
import org.xutils.x;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobsTest extends AppTestBase {

    /**
     * Runs before each test; the two rows the camera-and-gallery test counts in RecordList rely on
     * the table starting empty.
     */
    @Before
    public void freshDevice() throws Exception {
        // xUtils keeps the first test's application, and so its database: no draft pictures left over
        x.getDb(new DbManager.DaoConfig().setDbName("ax_android")).delete(RecordList.class);
    }

    /**
     * Pages the chat list of community 2 by pull-up down to its seed post, checks that row's name,
     * age, comment count and picture, sees the toast at the last page, and opens the post by its
     * id.
     */
    @Test
    public void postListShowsPostsPagesOnPullUpAndOpensAPost() {
        Activity a = login("13800000001", "123456");
        // a resident of community 2, whose one seed post (id 3) falls to page 2 behind 20 new ones
        a.getSharedPreferences("ax_info", Context.MODE_PRIVATE).edit().putString("commId", "2").commit();
        // Calls counts the successes of all twenty requests, which are sent without waiting for
        // one another.
        Calls posts = new Calls();
        for (int i = 1; i <= 20; i++) new ChatService().createNewArticle(a, "绿地小区第" + i + "条帖子", new ArrayList<String>(), posts, null);
        waitFor("20 posts", () -> posts.ok == 20);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_chat).performClick();
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.chatIndexList);
        waitFor("page 1", () -> rows(list) == 21); // the banner and 20 posts
        pullUp(list);
        // More than 21 because page 2 adds at least the seed post.
        waitFor("page 2", () -> rows(list) > 21);
        // Scrolls to the end so the seed post's row is laid out; rows outside the shown range are
        // not children of the list, and find would miss them.
        toEnd(list.getRefreshableView());
        View row = rowOf(find(list, "绿地小区的快递柜搬到2号楼大堂了，取件别走错。"));
        assertEquals("老李", text(row, R.id.article_detial_item_name));
        // The seed post is older than a day, so its age has the day form that leftTimeRanges
        // checks.
        assertTrue(text(row, R.id.article_detial_item_time).matches("\\d+天前"));
        assertEquals("1", text(row, R.id.article_detial_item_message_text));
        assertEquals(1, ((GridView) row.findViewById(R.id.article_detial_item_pics)).getChildCount());

        pullUp(list);
        // Pulling up past the last page ends with a toast instead of more rows.
        waitFor("the last page", () -> "无更多帖子".equals(ShadowToast.getTextOfLatestToast()));
        row.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetialActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("id"));
    }

    /**
     * One post with a picture and 21 comments: the detail shows the post and 20 comments, the
     * picture zooms into a popup, a pull-up brings the 21st comment, and returning from a reply
     * reloads page 1 before paging on.
     */
    @Test
    public void postDetailShowsThePostZoomsItsPictureAndPagesItsComments() throws Exception {
        Activity a = login("13800000001", "123456");
        a.getSharedPreferences("ax_info", Context.MODE_PRIVATE).edit().putString("commId", "2").commit(); // community 1's list stays as seeded
        Calls post = new Calls();
        new ChatService().createNewArticle(a, "有二十一条评论的帖子", Arrays.asList("green.png"), post, null);
        waitFor("the post", () -> post.ok == 1);
        // post.last holds the success result as a string; the new post's id is in data.id of that
        // JSON.
        String id = new JSONObject(post.last).getJSONObject("data").getString("id");
        Calls comments = new Calls();
        for (int i = 1; i <= 20; i++) new ChatService().replay(a, "第" + i + "楼", comments, ChatService.ARTICLE_MAIN, Integer.parseInt(id));
        waitFor("20 comments", () -> comments.ok == 20);
        // The 21st comment is sent only after the other 20 succeeded, so it is last in creation
        // order and is the one that falls to page 2.
        new ChatService().replay(a, "第21楼", comments, ChatService.ARTICLE_MAIN, Integer.parseInt(id));
        waitFor("21 comments", () -> comments.ok == 21);

        // The controller is kept because reply() pauses and restarts the detail screen through it.
        ActivityController<ArticleDetialActivity> c = Robolectric.buildActivity(ArticleDetialActivity.class,
                new Intent(a, ArticleDetialActivity.class).putExtra("id", id)).setup();
        ArticleDetialActivity detail = c.get();
        PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.articleDetialList);
        waitFor("the post", () -> find(list, "有二十一条评论的帖子") != null);
        assertEquals(21, rows(list)); // the post and page 1 of its comments
        assertEquals("20", text(list, R.id.article_detial_item_message_text));

        // The first imageContent found in the list is the post's thumbnail.
        View thumb = list.findViewById(R.id.imageContent);
        thumb.performClick();
        PopupWindow zoom = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(zoom.isShowing());
        // The zoom popup hides its progress view once the full picture has loaded.
        waitFor("the full picture", () -> zoom.getContentView().findViewById(R.id.loadingProgress).getVisibility() == View.GONE);

        pullUp(list);
        waitFor("page 2 of the comments", () -> rows(list) == 22);
        toEnd(list.getRefreshableView());
        assertNotNull(find(list, "第21楼"));

        // back from a reply, page 1 is reloaded and pulling up pages on from page 2 again
        detail.findViewById(R.id.titleTextRight).performClick();
        reply(c, "第22楼");
        waitFor("page 1 again", () -> rows(list) == 21);
        pullUp(list);
        // 23 rows: the post, the 20 comments of page 1, and on page 2 the 21st comment and the
        // reply.
        waitFor("page 2 with the reply", () -> rows(list) == 23);
    }

    /**
     * A camera and a gallery picture make two tiles besides the add tile, and two RecordList rows;
     * a 15-character text is submitted, the editor finishes and returns to the main screen's chat
     * tab, whose new row shows the age for under a minute and both pictures.
     */
    @Test
    public void newPostWithCameraAndGalleryPicturesShowsInTheChatList() throws Exception {
        login("13800000001", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_chat).performClick();
        main.findViewById(R.id.titleTextRight).performClick(); // 发帖
        CreateNewArticleActivity editor = Robolectric.buildActivity(CreateNewArticleActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) editor.findViewById(R.id.createArticlePicsLayout);
        waitFor("the add tile", () -> grid.getChildCount() == 1);

        Intent camera = pick(editor, grid, 0); // 相机
        // The camera result carries an empty intent, so the picture must already be at
        // MediaStoreStandIn.scanned.
        jpeg(MediaStoreStandIn.scanned);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent gallery = pick(editor, grid, 1); // 照片
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg(File.createTempFile("gallery", ".jpg")))));
        waitFor("two picture tiles", () -> grid.getChildCount() == 3);
        // Each picked picture is stored as a RecordList row in the ax_android database.
        assertEquals(2, x.getDb(new DbManager.DaoConfig().setDbName("ax_android")).findAll(RecordList.class).size());

        String text = "周六上午花园有跳蚤市场欢迎来逛"; // 15 characters, the least a post takes
        ((EditText) editor.findViewById(R.id.edit_new_article)).setText(text);
        // Drops any start still queued, so the next start read is the return after submitting.
        shadowOf(editor).clearNextStartedActivities();
        find(editor.getWindow().getDecorView(), "提交").performClick();
        Intent[] back = new Intent[1];
        // Up to 20 seconds for the uploads and the post; the assignment inside the lambda keeps
        // the intent, since getNextStartedActivity removes it.
        waitFor("the post", 20000, () -> (back[0] = shadowOf(editor).getNextStartedActivity()) != null);
        assertTrue(editor.isFinishing());
        MainActivity chat = Robolectric.buildActivity(MainActivity.class, back[0]).setup().get();
        assertEquals(2, ((ViewPager) chat.findViewById(R.id.container)).getCurrentItem()); // the chat tab
        PullToRefreshListView list = (PullToRefreshListView) chat.findViewById(R.id.chatIndexList);
        waitFor("the new post", () -> find(list, text) != null);
        View row = rowOf(find(list, text));
        assertEquals("刚刚", text(row, R.id.article_detial_item_time));
        assertEquals(2, ((GridView) row.findViewById(R.id.article_detial_item_pics)).getChildCount());
    }

    /**
     * The main screen's publish button starts the camera: a cancelled shot opens nothing, a taken
     * one opens the editor with its tile. A cancelled pick in the editor adds no tile, and a text
     * one character short gets a toast and no upload.
     */
    @Test
    public void publishButtonsPhotoOpensTheEditorAndCancelledShotsAndShortTextsAreDropped() throws Exception {
        login("13800000001", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_publish).performClick();
        // The cancelled result is sent for the camera intent read from the start list.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity()); // a cancelled shot opens nothing
        main.findViewById(R.id.btn_publish).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        jpeg(MediaStoreStandIn.scanned);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        CreateNewArticleActivity editor = Robolectric.buildActivity(CreateNewArticleActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) editor.findViewById(R.id.createArticlePicsLayout);
        waitFor("the photo's tile", () -> grid.getChildCount() == 2);
        assertTrue(grid.getChildAt(1).findViewById(R.id.imageContent).getLayoutParams().width > 0); // a third of the screen, less a fifth

        // pick() taps the camera item, and the cancelled result is sent for the intent it returns.
        shadowOf(editor).receiveResult(pick(editor, grid, 0), Activity.RESULT_CANCELED, null);
        // Counts the tiles only after the grid has laid out again, so a tile added by the result
        // would be seen.
        waitFor("the grid's layout", () -> !grid.isLayoutRequested());
        assertEquals(2, grid.getChildCount());

        ((EditText) editor.findViewById(R.id.edit_new_article)).setText("十四个字的帖子内容还差一点点");
        find(editor.getWindow().getDecorView(), "提交").performClick();
        assertEquals("最少15字!", ShadowToast.getTextOfLatestToast());
        // No progress dialog is shown, so nothing was uploaded or posted.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /**
     * Replies to seeded post 2, then taps that reply's row to answer it; the answer is shown with
     * an @ and the name of the comment's author.
     */
    @Test
    public void replyToThePostAndToAComment() {
        login("13800000001", "123456");
        ActivityController<ArticleDetialActivity> detail = Robolectric.buildActivity(ArticleDetialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArticleDetialActivity.class).putExtra("id", "2")).setup();
        PullToRefreshListView list = (PullToRefreshListView) detail.get().findViewById(R.id.articleDetialList);
        waitFor("the post", () -> find(list, "周末有没有邻居一起去爬山的") != null);

        detail.get().findViewById(R.id.titleTextRight).performClick(); // 回复
        reply(detail, "我也去，带上孩子");
        waitFor("the reply", () -> find(list, "我也去，带上孩子") != null);
        // Tapping a comment row starts the reply screen for that comment, whose intent reply()
        // reads.
        rowOf(find(list, "我也去，带上孩子")).performClick();
        reply(detail, "好，七点见");
        waitFor("the reply to the comment", () -> find(list, "好，七点见") != null);
        assertEquals("@ 小张 : 好，七点见", find(list, "好，七点见").getText().toString());
    }

    /**
     * While list_blogs answers 503, a pull-up still ends its refresh and leaves only the banner;
     * once the path works, pull-ups load page 1 and then page 2.
     */
    @Test
    public void failedPostPagesEndTheirWaitAndAreAskedForAgain() {
        Activity a = login("13800000001", "123456");
        a.getSharedPreferences("ax_info", Context.MODE_PRIVATE).edit().putString("commId", "2").commit();
        Calls posts = new Calls();
        for (int i = 1; i <= 20; i++) new ChatService().createNewArticle(a, "绿地小区第" + i + "条帖子", new ArrayList<String>(), posts, null);
        waitFor("20 posts", () -> posts.ok == 20);

        StandInServer.breakPaths("/zeus_proj/blog/list_blogs", 503); // the chat tab opens while the server is down
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_chat).performClick();
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.chatIndexList);
        pullUp(list);
        // Checked right after the touch: the pull has started a load.
        assertTrue(list.isRefreshing());
        waitFor("the footer to stop", () -> !list.isRefreshing());
        assertEquals(1, rows(list)); // the banner

        StandInServer.breakPaths(null, 0);
        pullUp(list);
        waitFor("page 1", () -> rows(list) == 21);
        pullUp(list);
        // 22 rows: the banner, the 20 new posts, and the seed post on page 2.
        waitFor("page 2", () -> rows(list) == 22);
    }

    @Test
    public void failedCommentPagesEndTheirWaitAndAreAskedForAgain() throws Exception {
        Activity a = login("13800000001", "123456");
        Calls post = new Calls();
        new ChatService().createNewArticle(a, "有二十一条评论的帖子", new ArrayList<String>(), post, null);
        waitFor("the post", () -> post.ok == 1);
        String id = new JSONObject(post.last).getJSONObject("data").getString("id");
        Calls comments = new Calls();
        // 21 comments: 20 fill page 1 and one waits on page 2.
        for (int i = 1; i <= 21; i++) new ChatService().replay(a, "评论" + i, comments, ChatService.ARTICLE_MAIN, Integer.parseInt(id));
        waitFor("21 comments", () -> comments.ok == 21);

        ArticleDetialActivity detail = Robolectric.buildActivity(ArticleDetialActivity.class,
                new Intent(a, ArticleDetialActivity.class).putExtra("id", id)).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.articleDetialList);
        waitFor("the post and page 1", () -> rows(list) == 21);
        // the server down, then a reply that is no JSON
        for (int status : new int[]{503, 200}) {
            StandInServer.breakPaths("/zeus_proj/blog/list_comments", status);
            pullUp(list);
            assertTrue(list.isRefreshing());
            waitFor("the footer to stop", () -> !list.isRefreshing());
        }
        StandInServer.breakPaths(null, 0);
        pullUp(list);
        // After both failures the same page 2 is asked for again and adds its one comment.
        waitFor("page 2 of the comments", () -> rows(list) == 22);
    }

    /**
     * The reply screen is opened with its extras directly; for a 503 and for a 200 whose body is
     * not JSON, the error dialog shows the matching text and the screen stays open.
     */
    @Test
    public void aReplyThatFailsIsShownAndTheScreenStays() {
        login("13800000001", "123456");
        ReplayArticleActivity reply = Robolectric.buildActivity(ReplayArticleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReplayArticleActivity.class)
                        .putExtra("from", " ").putExtra("pid", "2").putExtra("type", "10")).setup().get();
        ((EditText) reply.findViewById(R.id.edit_new_article)).setText("我也去");
        String[][] cases = {{"503", "HttpCode -> 503"}, {"200", "JSON解析错误"}};
        for (String[] c : cases) {
            StandInServer.breakPaths("/zeus_proj/blog/comment_blog", Integer.parseInt(c[0]));
            find(reply.getWindow().getDecorView(), "提交").performClick();
            waitFor("the failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(c[1], message(ShadowDialog.getLatestDialog()));
            // Cancelled so the next round's wait only succeeds once a new dialog shows.
            ShadowDialog.getLatestDialog().cancel();
            assertFalse(reply.isFinishing());
        }
    }

    /**
     * Two failed uploads each end the progress dialog with a retry toast; an uploaded picture with
     * a failing create_blog brings the error dialog. Once everything answers, one more submit
     * finishes the editor, and the newest blog has one thumbnail, not one per attempt.
     */
    @Test
    public void failedUploadsAndAFailedPostLetThePostBeSentAgainWithEachPictureOnce() throws Exception {
        Activity a = login("13800000001", "123456");
        CreateNewArticleActivity editor = Robolectric.buildActivity(CreateNewArticleActivity.class).setup().get();
        GridView grid = (GridView) editor.findViewById(R.id.createArticlePicsLayout);
        waitFor("the add tile", () -> grid.getChildCount() == 1);
        shadowOf(editor).receiveResult(pick(editor, grid, 1), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg(File.createTempFile("gallery", ".jpg")))));
        waitFor("the picture's tile", () -> grid.getChildCount() == 2);
        String text = "楼下的快递柜今天修好了大家可以用了";
        ((EditText) editor.findViewById(R.id.edit_new_article)).setText(text);
        // The same submit view is tapped in every round below.
        View submit = find(editor.getWindow().getDecorView(), "提交");

        // the upload server down, then answering no JSON: the wait ends each time
        for (int status : new int[]{503, 200}) {
            StandInServer.breakPaths("/zeus_proj/upload/upload", status);
            submit.performClick();
            // Read right after the click, before any answer, so this is the progress dialog of
            // this round.
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait instanceof ProgressDialog);
            waitFor("the upload's failure", () -> !wait.isShowing());
            assertEquals("上传失败,重试", ShadowToast.getTextOfLatestToast());
        }
        // the picture is uploaded but the post fails
        StandInServer.breakPaths("/zeus_proj/blog/create_blog", 503);
        submit.performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Both are needed: the progress dialog has closed and another dialog, the error, has
        // become the latest.
        waitFor("the post's failure", () -> !wait.isShowing() && ShadowDialog.getLatestDialog() != wait);
        assertEquals("HttpCode -> 503", message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().cancel();

        StandInServer.breakPaths(null, 0);
        submit.performClick();
        waitFor("the post", editor::isFinishing);
        Object[] blogs = new Object[1];
        // The chat list's page 1 is read straight from the service; the subclass keeps the result
        // object rather than its string.
        new ChatService().getChatList(a, 1, new Calls() {
            public void onSuccess(Object result) {
                blogs[0] = result;
            }
        });
        waitFor("the chat list", () -> blogs[0] != null);
        // The first entry of page 1 is taken as the newest post.
        Blog newest = ((List<Blog>) blogs[0]).get(0);
        assertEquals(text, newest.getContent());
        assertEquals(1, newest.getThumbList().size());
    }

    /**
     * Each case lies near one side of a boundary: 86405 seconds gives one day, 86370 gives 23
     * hours, 3605 one hour, 3570 59 minutes, 65 one minute, and 30 seconds the just-now form.
     */
    @Test
    public void leftTimeRanges() throws Exception {
        assertEquals("1天前", StringUtils.getLeftTime(ago(86400 + 5)));
        assertEquals("23小时前", StringUtils.getLeftTime(ago(86400 - 30)));
        assertEquals("1小时前", StringUtils.getLeftTime(ago(3600 + 5)));
        assertEquals("59分钟前", StringUtils.getLeftTime(ago(3600 - 30)));
        assertEquals("1分钟前", StringUtils.getLeftTime(ago(60 + 5)));
        assertEquals("刚刚", StringUtils.getLeftTime(ago(30)));
    }

    // ---- helpers ----

    /** Sends the reply screen that the detail screen opened, and comes back to the detail screen. */
    private static void reply(ActivityController<ArticleDetialActivity> detail, String text) {
        Intent open = shadowOf(detail.get()).getNextStartedActivity();
        // pause().stop() moves the detail to the background as opening the reply screen would, and
        // restart().start().resume() below brings it back, which is when it reloads.
        detail.pause().stop();
        ReplayArticleActivity reply = Robolectric.buildActivity(ReplayArticleActivity.class, open).setup().get();
        ((EditText) reply.findViewById(R.id.edit_new_article)).setText(text);
        find(reply.getWindow().getDecorView(), "提交").performClick();
        // The reply screen finishes once the server accepts the reply.
        waitFor("回复成功", reply::isFinishing);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        detail.restart().start().resume();
    }

    /** Taps the editor's add tile and the dialog's item; returns the intent the editor then starts for a result. */
    private static Intent pick(Activity editor, GridView grid, int item) {
        // Position 0 of the grid is the add tile; the dialog item picks the camera for 0 and the
        // gallery for 1, as the callers use it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // The start is popped from the plain list, so a caller reads each start once.
        return shadowOf(editor).getNextStartedActivity();
    }

    /** Writes a small JPEG picture to the file. */
    private static File jpeg(File f) throws Exception {
        // The camera file's directory may not exist yet.
        f.getParentFile().mkdirs();
        // An 8-by-8 RGB image, all black; an image type without alpha is what the JPEG writer
        // accepts.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    private static String ago(long seconds) {
        // Formats the moment that many seconds back in the local time zone: ago(30) is 30,000
        // milliseconds before now.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    private static int rows(PullToRefreshListView list) {
        // Counts the wrapped adapter's items, so the ListView's header and footer views are left
        // out.
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    private static View rowOf(View v) {
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    private static void toEnd(ListView lv) {
        // again while a row grows under it as its pictures come in, until the list can scroll no further
        waitFor("the list's end", () -> {
            // Returning false keeps waitFor polling, so the selection is set again until nothing
            // is left below.
            if (!lv.canScrollVertically(1)) return true;
            lv.setSelection(lv.getCount() - 2); // the last row before the list's own footer
            return false;
        });
    }

    /** Scrolls the list to its end and drags it up past its footer, as a finger pulling up does. */
    private static void pullUp(PullToRefreshListView ptr) {
        // The list must sit at its end for the drag to pull up instead of scrolling.
        toEnd(ptr.getRefreshableView());
        float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 50},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}};
        // Each event is 5 pixels above the bottom minus its offset: with a 600-pixel list the y
        // values are 595, 555, 545, -5 and -5.
        for (int[] m : moves) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], x, y - m[1], 0));
    }

    /** The shown TextView under root whose text contains s, or null. */
    private static TextView find(View root, String s) {
        // Matches a substring, unlike ActivityJobsTest.text, and only views that are shown, so
        // hidden views are skipped.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static String message(Dialog d) {
        // The dialog must have a TextView with the standard message id, as an AlertDialog does.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Counts successes and keeps the last result. */
    static class Calls implements BaseRequest.OnNetWorkCallback {
        /**
         * ok counts successes only; last holds the latest success or error as a string.
         */
        int ok;
        String last;

        public void onSuccess(Object result) {
            ok++;
            last = String.valueOf(result);
        }

        /**
         * Failures leave ok alone, so a wait on ok keeps polling.
         */
        public void onFaild(Object error) {
            last = String.valueOf(error);
        }

        public void onProgress(long total, long current) {
        }
    }
}
