/*
 * Robolectric tests of the resident's 我的 screens. Each test first logs in through logIn, opens a
 * screen with an explicit intent, drives its views by clicks and typed text, and waits for the
 * server's answers before asserting what the views show. The profile helpers chain together:
 * profile opens MyInfoActivity and waits until the account field is filled, and save taps confirm
 * and waits for the success toast. saveAndSeeIcon builds on both to check an uploaded picture on a
 * freshly opened profile. Shadows carry the app's outgoing intents, toasts and log lines back to
 * the assertions, and toasts and logs are reset before a wait so that an old entry cannot end it.
 */
package ax.cust.android.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.activity.LoginActivity;
import ax.cust.android.activity.MainActivity;
import ax.cust.android.activity.RegistActivity;
import ax.cust.android.impl.UserServicImpl;
import ax.cust.android.me.activity.AboutActivity;
import ax.cust.android.me.activity.MyInfoActivity;
import ax.cust.android.me.activity.MyMessageActivity;
import ax.cust.android.me.activity.MyNeighborActivity;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.widget.ViewPager;
import ax.cust.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeJobsTest extends AppTestBase {

    /** Logs the test resident in through the app's login service, which stores the session in "ax_info". */
    @Before
    public void logIn() {
        // Runs before every test, so each test starts with this resident's session;
        // changePasswordOpensRegist logs in again with the new password at its end.
        login("13800000112", "123456");
    }

    /** Starts the screen with the intent the me tab's row sends. */
    private static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // caller looks them up.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static String text(Activity a, int id) {
        // Reads the shown text of a TextView by id; a missing id or another view type throws,
        // which fails the test.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MyInfoActivity profile() {
        MyInfoActivity info = start(MyInfoActivity.class);
        // Waiting for the account field to show the logged-in phone keeps callers from reading the
        // fields before the profile has arrived.
        waitFor("profile", () -> text(info, R.id.account).equals("13800000112"));
        return info;
    }

    private static void save(MyInfoActivity info) {
        // Clearing toasts first means a 修改成功 toast left by an earlier save cannot end this wait at
        // once.
        ShadowToast.reset();
        info.findViewById(R.id.Myinfo_confirm).performClick();
        waitFor("saved", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void meTabRowsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches to the me tab so its rows are on screen before they are clicked.
        main.findViewById(R.id.btn_me).performClick();
        int[] rows = {R.id.btn_person_info, R.id.btn_myInfo, R.id.btnMyNeighbor, R.id.btnAbout};
        Class<?>[] screens = {MyInfoActivity.class, MyMessageActivity.class, MyNeighborActivity.class, AboutActivity.class};
        // rows and screens are parallel arrays, so row i must start screen i.
        // getNextStartedActivity removes the intent it returns, so each pass checks only the
        // intent sent by its own click.
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void profileShowsAndSavesEdits() {
        MyInfoActivity info = profile();
        // The community and name values come after a label and a tab. They are read here but not
        // typed into.
        assertEquals("小区: \t绿地小区", text(info, R.id.xiaoqu));
        assertEquals("姓名: \t王五", text(info, R.id.xingming));
        ((EditText) info.findViewById(R.id.nickxxxx)).setText("老王");
        ((EditText) info.findViewById(R.id.emailxxxx)).setText("laowang@example.com");
        ((EditText) info.findViewById(R.id.birthdayxxxx)).setText("1986-06-06");
        ((EditText) info.findViewById(R.id.addressxxxx)).setText("绿地小区3-2-302");
        save(info);

        // A second, freshly created screen loads the profile again, so the four values can only
        // match if the save stored them.
        MyInfoActivity again = profile();
        assertEquals("老王", text(again, R.id.nickxxxx));
        assertEquals("laowang@example.com", text(again, R.id.emailxxxx));
        assertEquals("1986-06-06", text(again, R.id.birthdayxxxx));
        assertEquals("绿地小区3-2-302", text(again, R.id.addressxxxx));
    }

    @Test
    public void genderSentForEachChoice() {
        MyInfoActivity info = profile();
        // Female is saved and checked on a fresh screen, then male is, so a gender that is always
        // sent as one value fails one of the two checks.
        info.findViewById(R.id.rbF).performClick();
        save(info);
        info = profile();
        assertTrue(((RadioButton) info.findViewById(R.id.rbF)).isChecked());
        info.findViewById(R.id.rbM).performClick();
        save(info);
        assertTrue(((RadioButton) profile().findViewById(R.id.rbM)).isChecked());
    }

    /** Writes a picture of the width (and half its height) to the file, as the camera or gallery app would. */
    private static void picture(File file, int width) throws Exception {
        // mkdirs creates the parent folders first, because FileOutputStream fails when they are
        // absent.
        file.getParentFile().mkdirs();
        // The height is half the width, so 24 gives a 24 by 12 picture; only the width is checked
        // later.
        Bitmap bitmap = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Saves the profile once the picture is uploaded and checks that the reopened profile shows it. */
    private static void saveAndSeeIcon(MyInfoActivity info, int width) {
        // The upload counts as done when the app logs a line under tag ax that starts with 上传成功.
        // The log is cleared right after, so the next call's wait cannot match this line.
        waitFor("upload", () -> ShadowLog.getLogsForTag("ax").stream().anyMatch(l -> l.msg.startsWith("上传成功")));
        ShadowLog.clear();
        save(info);
        // A fresh profile screen shows the icon as it is now stored, not the one the open screen
        // picked.
        ImageView icon = (ImageView) profile().findViewById(R.id.ivUserIcon);
        waitFor("icon", () -> icon.getDrawable() instanceof BitmapDrawable);
        // The two pictures in the test differ only in width, 24 and 20, so the width tells whether
        // the second upload replaced the first.
        assertEquals(width, icon.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void pictureFromCameraOrGalleryIsUploadedAndShown() throws Exception {
        MyInfoActivity info = profile();
        info.findViewById(R.id.use_Cameia).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        // The camera request carries an output uri. The picture is written to the file behind that
        // uri before the result is delivered, because the result itself carries no data (null).
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(100, camera.requestCode);
        picture(media.file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 24);
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        saveAndSeeIcon(info, 24);

        info = profile();
        info.findViewById(R.id.use_Album).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(103, gallery.requestCode);
        // media gives the picked file a content uri, and the gallery's answer hands that uri back
        // as the result's data.
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
        picture(picked, 20);
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(media.uriOf(picked)));
        saveAndSeeIcon(info, 20);
    }

    @Test
    public void changePasswordOpensRegist() {
        MyInfoActivity info = profile();
        info.findViewById(R.id.myinfo_btn_edit_password).performClick();
        Intent sent = shadowOf(info).getNextStartedActivity();
        assertEquals(RegistActivity.class.getName(), sent.getComponent().getClassName());
        ActivityController<RegistActivity> c = Robolectric.buildActivity(RegistActivity.class, sent).setup();
        RegistActivity regist = c.get();
        ((EditText) regist.findViewById(R.id.etRegistPhone)).setText("13800000112");
        // The wait ends once the app disables the code button.
        regist.findViewById(R.id.btnRegGetCode).performClick();
        waitFor("the SMS code", () -> !regist.findViewById(R.id.btnRegGetCode).isEnabled());
        // the user reads the code in another app and comes back: still step one, with the phone typed
        c.pause().resume();
        ViewPager pager = regist.findViewById(R.id.registContainer);
        // After pause and resume the pager still has its two steps and the typed phone, so the
        // flow goes on where it was.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("13800000112", text(regist, R.id.etRegistPhone));
        ((EditText) regist.findViewById(R.id.etRegistVerCode)).setText(StandInServer.smsCode("13800000112"));
        ((EditText) regist.findViewById(R.id.etRegistPassword)).setText("654321");
        // StandInServer.smsCode gives the code sent to this phone, so step one is completed with a
        // valid code and the new password.
        regist.findViewById(R.id.btnRegistNext).performClick();
        // Step two is page index 1 of the pager.
        waitFor("step two", () -> pager.getCurrentItem() == 1);

        // A one-element array lets the anonymous callback hand its result to the lambda in the
        // wait below; null means no answer has come yet.
        String[] refused = {null};
        // The old password is hashed with LoginActivity.md5, as the login screen sends it. Being
        // refused shows that the password change took effect.
        new UserServicImpl().login("13800000112", LoginActivity.md5("123456"), info, new BaseRequest.OnNetWorkCallback() {
            public void onSuccess(Object o) { refused[0] = "logged in"; }
            public void onFaild(Object o) { refused[0] = o.toString(); }
            public void onProgress(long t, long p) { }
        });
        waitFor("the old password's answer", () -> refused[0] != null);
        assertEquals("手机号或密码错误", refused[0]);
        // Logging in with the new password proves it works and leaves this session logged in.
        login("13800000112", "654321");
    }

    @Test
    public void messagesListTheCommunityTips() {
        ListView list = (ListView) start(MyMessageActivity.class).findViewById(R.id.mMessage_List);
        // Exactly one message row is expected, and its title, content and time are checked as the
        // server sent them.
        waitFor("messages", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("欢迎入住", ((TextView) row.findViewById(R.id.my_message_title)).getText().toString());
        assertEquals("欢迎入住绿地小区。", ((TextView) row.findViewById(R.id.my_message_content)).getText().toString());
        assertEquals("2016-01-01 10:00:00", ((TextView) row.findViewById(R.id.my_message_time)).getText().toString());
    }

    @Test
    public void neighboursDrawTheLetterBarAndTakeTouches() {
        MyNeighborActivity neighbours = start(MyNeighborActivity.class);
        View bar = neighbours.findViewById(R.id.myNbFastNaviList);
        // The bar must draw every letter of R.array.alpha, in that order.
        assertEquals(Arrays.asList(neighbours.getResources().getStringArray(R.array.alpha)), lettersDrawn(bar));
        // A touch pressed at (10, 100) must be consumed, so dispatchTouchEvent returns true.
        assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0)));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        // The label is 版本 followed by the installed package's versionName.
        assertEquals("版本 " + about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
                text(about, R.id.tvAboutVersion));
    }

    @Test
    public void letterBarDrawsWithoutABackground() {
        MyNeighborActivity neighbours = start(MyNeighborActivity.class);
        View bar = neighbours.findViewById(R.id.myNbFastNaviList);
        // With the background removed, the letters must still be drawn the same way.
        bar.setBackground(null);
        assertEquals(Arrays.asList(neighbours.getResources().getStringArray(R.array.alpha)), lettersDrawn(bar));
    }

    /** The texts the bar draws when its screen is drawn. */
    private static List<String> lettersDrawn(View bar) {
        final List<String> drawn = new ArrayList<>();
        // The bitmap gives the canvas a real 480 by 800 surface, and the override records each
        // drawText string in call order instead of drawing it. Text drawn by the bar's siblings
        // would be recorded too, so the callers' equality checks also require that no other child
        // of the parent draws text this way.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        ((View) bar.getParent()).draw(canvas);
        return drawn;
    }
}
