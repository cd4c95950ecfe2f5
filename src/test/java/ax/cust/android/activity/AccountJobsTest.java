package ax.cust.android.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.AppTestBase;
import ax.cust.android.R;
import ax.cust.android.chat.activity.CreateNewArticleActivity;
import ax.cust.android.fragment.RegistStepOneFragment;
import ax.cust.android.fragment.RegistStepTwoFragment;
import ax.cust.android.service.PushService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: first run, login, auto-login, register, forgotten password, guest entry, main tabs, logout. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Its shadow records every activity and service the app starts; next() and the peek checks
     * read from that record.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fresh process has no message dialog left over (AlertUtils keeps its one dialog in a static). */
    @Before
    public void noDialogLeft() throws Exception {
        // The first null in set() is the receiver, since the field is static; the second clears
        // it, so no dialog from an earlier test's activity stays in it.
        Field f = AlertUtils.class.getDeclaredField("alertDialog");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void firstRunShowsTheWelcomePagerThenTheSplashThenLogin() {
        // No "ax_first" flag is stored yet, so the splash is expected to hand over to the welcome
        // pager.
        Robolectric.buildActivity(SplashActivity.class).setup();
        WelcomeActivity welcome = next(WelcomeActivity.class);
        ViewGroup pager = welcome.findViewById(R.id.welcomePics0);
        // The three pages only count as loaded once every ImageView has a drawable; they are not
        // all there right after setup.
        waitFor("the welcome pictures", () -> pager.getChildCount() == 3 && picture(pager.getChildAt(0))
                && picture(pager.getChildAt(1)) && picture(pager.getChildAt(2)));
        TextView enter = welcome.findViewById(R.id.tiaoguoText);
        assertEquals("进入", enter.getText().toString());
        enter.performClick();
        // The default passed is true, so the assertion fails if the click stored nothing, not only
        // if it stored true.
        assertFalse(prefs("ax_first").getBoolean("isFirstBlood", true));
        SplashActivity splash = next(SplashActivity.class);
        waitFor("the splash picture", () -> picture(splash.findViewById(R.id.ivSplash)));
        // The splash has started nothing yet; idling the looper's clock 3 s makes its delayed
        // start run, and the login screen follows.
        assertNull(shadowOf(app).peekNextStartedActivity());
        idle(3000);
        next(LoginActivity.class);
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() {
        typeAndLogin("13800000001", "123456");
        // Peek, not get, so the intent stays for next() to check and build.
        waitFor("MainActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        next(MainActivity.class);
        SharedPreferences info = prefs("ax_info");
        // User 101 in community 1 is what the seed gives this phone; the password is kept in "ax"
        // as the same MD5 the screen sends.
        assertEquals("101", info.getString("userId", ""));
        assertEquals("1", info.getString("commId", ""));
        assertFalse(info.getString("sid", "").isEmpty());
        assertEquals(LoginActivity.md5("123456"), prefs("ax").getString("pwd", ""));
    }

    @Test
    public void storedPhoneAndPasswordLogInByThemselves() {
        login("13800000001", "123456");
        // No click follows: the screen fills the stored phone and logs in on its own, so a
        // MainActivity start is the only thing awaited.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000001", text(again, R.id.etPhone));
        waitFor("MainActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        next(MainActivity.class);
    }

    @Test
    public void registerSetsPasswordAndRoomAndHandsThemToLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegistActivity regist = setPassword(login, R.id.btnRegist, "13800000003", "abc123");
        // Opening the agreement and taking its intent with next() leaves only later starts for the
        // checks below.
        regist.findViewById(R.id.user_agreement).performClick();
        next(UserAgreementActivity.class);
        RegistStepTwoFragment two = fragment(regist, RegistStepTwoFragment.class);
        ListView list = two.getView().findViewById(R.id.commsList);
        // The adapter is set only once the phone's communities have arrived from the server.
        waitFor("the phone's communities", () -> list.getAdapter() != null);
        two.getView().findViewById(R.id.btnRegistNext).performClick();
        assertEquals("至少选择一个项目", dialogText());
        // The room is found by its label, not a fixed position, so the order of the seed's rows
        // does not matter.
        int room = 0;
        while (!"绿地小区 3-2-301".equals(((TextView) list.getAdapter().getView(room, null, list)).getText().toString())) room++;
        list.performItemClick(null, room, 0);
        assertEquals("绿地小区 3-2-301", text(two.getView(), R.id.btnSelectCommunity));
        two.getView().findViewById(R.id.btnRegistNext).performClick();
        waitFor("the registration to finish", regist::isFinishing);
        // The login screen started the registration for a result; the two activities were built
        // separately, so the registration's result code and intent are handed back by hand.
        ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(sent.intent, shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());
        assertEquals("abc123", text(login, R.id.etPassword));
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("MainActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        next(MainActivity.class);
        // "2" is the community of the room picked above, not the "1" of the seeded user.
        assertEquals("2", prefs("ax_info").getString("commId", ""));
    }

    @Test
    public void forgottenPasswordReplacesTheOldOne() {
        // The same phone is registered, then given a new password through the forgotten-password
        // button; both go through the same step one.
        setPassword(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btnRegist, "13900000005", "old111");
        setPassword(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btn_login_forgetPwd, "13900000005", "new222");
        typeAndLogin("13900000005", "old111");
        // dialogText() closes the refusal, so the next login's dialog can be told apart from this
        // one.
        assertEquals("手机号或密码错误", dialogText());
        typeAndLogin("13900000005", "new222");
        waitFor("MainActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        next(MainActivity.class);
    }

    @Test
    public void guestPicksACommunityAndEntersMain() {
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.btnSuibian).performClick();
        waitFor("the communities", () -> shadowOf(app).peekNextStartedActivity() != null);
        SuiBianActivity guest = next(SuiBianActivity.class);
        ListView list = guest.findViewById(R.id.commsList_suibian);
        // Row 1 is the community picked; its id, 2, is what the next button must store.
        assertEquals("绿地小区", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 1, 0);
        // Picking a row hides the list; the selector button shows it again.
        assertFalse(list.isShown());
        guest.findViewById(R.id.btnSelectCommunity_suibian).performClick();
        assertTrue(list.isShown());
        guest.findViewById(R.id.btnRegistNext_suibian).performClick();
        assertEquals("2", prefs("ax_info").getString("commId", ""));
        assertEquals("绿地小区", text(next(MainActivity.class), R.id.titleText));
    }

    @Test
    public void mainTabsSelectPagesAndTitles() throws Exception {
        login("13800000001", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting MainActivity up starts PushService; getNextStartedService also removes it from
        // the record.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = {"首页", "E购", "聊吧", "我的"};
        int[] tabs = {R.id.btn_index, R.id.btn_ebuy, R.id.btn_chat, R.id.btn_me};
        // Going from the last tab down to the first makes every click a real page change, since
        // the pager starts on page 0.
        for (int i = 3; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(((CheckedTextView) main.findViewById(tabs[i])).isChecked());
            assertEquals(titles[i], text(main, R.id.titleText));
        }
        // The page is changed without a tab, so the tabs and title must follow the pager itself.
        pager.setCurrentItem(2); // a swipe
        assertTrue(((CheckedTextView) main.findViewById(R.id.btn_chat)).isChecked());
        assertFalse(((CheckedTextView) main.findViewById(R.id.btn_index)).isChecked());
        assertEquals("发帖", text(main, R.id.titleTextRight));
        main.findViewById(R.id.titleTextRight).performClick();
        assertEquals(CreateNewArticleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btn_publish).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(100, camera.requestCode);
        File photo = MediaStoreStandIn.scanned;
        // The file is written before the result is delivered, so it exists when the app handles
        // RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // The data intent is null, so the app has to find the photo from the output it asked for.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateNewArticleActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the file's path, not the content Uri the media store gave back.
        assertEquals(photo.getPath(), editor.getStringExtra("imagePath"));
    }

    @Test
    public void logoutOpensLoginAndTheNextStartShowsLoginAgain() {
        // The first run is marked done, so the later splash goes by the session alone.
        prefs("ax_first").edit().putBoolean("isFirstBlood", false).commit();
        login("13800000001", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_me).performClick();
        assertEquals("退出登录", text(main, R.id.titleTextRight));
        main.findViewById(R.id.titleTextRight).performClick();
        waitFor("the login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        next(LoginActivity.class);
        assertTrue(main.isFinishing());
        // After logout the splash must wait its 3 s and then open login, as with no session; with
        // a sid it would open MainActivity at once.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(shadowOf(app).peekNextStartedActivity());
        idle(3000);
        next(LoginActivity.class);
    }

    @Test
    public void failuresShowTheServersMessage() {
        // Empty fields are refused with a message before anything is sent; each typeAndLogin uses
        // a fresh screen.
        typeAndLogin("", "123456");
        assertEquals("请输入手机号", dialogText());
        typeAndLogin("13800000001", "");
        assertEquals("请输入密码", dialogText());
        LoginActivity login = typeAndLogin("13800000001", "654321");
        assertEquals("手机号或密码错误", dialogText());
        // After the server's refusal, the button is usable again and shows its usual label.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("登录", text(login, R.id.btnLogin));

        RegistActivity regist = registActivity(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btnRegist);
        getCode(regist, "13900000007");
        // Appending a digit makes the code wrong for any code the server sent, for example
        // "123456" becomes "1234560".
        type(regist, R.id.etRegistVerCode, StandInServer.smsCode("13900000007") + "0");
        type(regist, R.id.etRegistPassword, "abc123");
        regist.findViewById(R.id.btnRegistNext).performClick();
        assertEquals("验证码错误", dialogText());
    }

    /** The first-run flag and the stored session decide where the splash screen goes. */
    @Test
    public void splashGoesByTheFlagAndTheSession() {
        prefs("ax_first").edit().putBoolean("isFirstBlood", false).commit();
        prefs("ax_info").edit().putString("commId", "1").putString("userId", "101").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(shadowOf(app).peekNextStartedActivity()); // no sid: no session
        idle(3000);
        next(LoginActivity.class);
        // With a sid added, the splash starts MainActivity during setup, without any idling.
        prefs("ax_info").edit().putString("sid", "s").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(MainActivity.class);
    }

    @Test
    public void passwordsGoOutAsLowerCaseHexMd5() {
        // The MD5 of "123456" as 32 lower-case hex digits; the registration's md5 must give the
        // same digest.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", LoginActivity.md5("123456"));
        assertEquals("a8105204604a0b11e916f3879aae3b0b", LoginActivity.md5("密码"));
        assertEquals(LoginActivity.md5("密码"), RegistStepOneFragment.md5("密码"));
    }

    /** Back during the splash's 3 s wait closes the app: no login screen opens afterwards. */
    @Test
    public void splashLeftWithBackOpensNoLogin() {
        prefs("ax_first").edit().putBoolean("isFirstBlood", false).commit();
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back and then destroying the splash must cancel its delayed start; the 3 s idle would
        // run it otherwise.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        idle(3000);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void guestNextBeforeAPickAsksForACommunity() {
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.btnSuibian).performClick();
        waitFor("the communities", () -> shadowOf(app).peekNextStartedActivity() != null);
        SuiBianActivity guest = next(SuiBianActivity.class);
        // With nothing picked, the next button only shows a message and starts no activity.
        guest.findViewById(R.id.btnRegistNext_suibian).performClick();
        assertEquals("至少选择一个项目", dialogText());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /** A dialog still up when its screen is made anew (the phone turned) does not stop the new screen's messages. */
    @Test
    public void messagesShowAfterTheScreenWithADialogIsRecreated() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        type(c.get(), R.id.etPhone, "13800000001");
        type(c.get(), R.id.etPassword, "654321");
        c.get().findViewById(R.id.btnLogin).performClick();
        // The refusal dialog must be showing when the screen is recreated, so the new screen
        // starts while a dialog is still up.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        c.recreate();
        type(c.get(), R.id.etPhone, "");
        c.get().findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入手机号", dialogText());
    }

    @Test
    public void registrationStepTwoShowsAServerThatIsDown() {
        // Only the community list answers 503; step one still succeeds, and the failure shows on
        // step two.
        StandInServer.breakPaths("/zeus_proj/login/get_community", 503);
        setPassword(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btnRegist, "13900000008", "abc123");
        assertEquals("HttpCode -> 503", dialogText());
    }

    private LoginActivity typeAndLogin(String phone, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etPhone, phone);
        type(login, R.id.etPassword, pwd);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Step one of the registration flow, opened from the login screen's button; returns on step two. */
    private RegistActivity setPassword(LoginActivity login, int button, String phone, String pwd) {
        RegistActivity regist = registActivity(login, button);
        getCode(regist, phone);
        type(regist, R.id.etRegistVerCode, StandInServer.smsCode(phone));
        type(regist, R.id.etRegistPassword, pwd);
        regist.findViewById(R.id.btnRegistNext).performClick();
        ViewPager pager = regist.findViewById(R.id.registContainer);
        // Step two is page 1 of the registration pager; the move happens after the server accepts
        // step one.
        waitFor("step two", () -> pager.getCurrentItem() == 1);
        return regist;
    }

    private RegistActivity registActivity(LoginActivity login, int button) {
        login.findViewById(button).performClick();
        return next(RegistActivity.class);
    }

    private void getCode(RegistActivity regist, String phone) {
        type(regist, R.id.etRegistPhone, phone);
        TextView button = regist.findViewById(R.id.btnRegGetCode);
        button.performClick();
        // The button is disabled on the countdown's first tick, which comes only after the server
        // sends the code.
        waitFor("the SMS code", () -> !button.isEnabled());
        assertEquals("成功获取验证码", ShadowToast.getTextOfLatestToast());
        idle(1000);
        // After one second of the looper's clock, the label must show between 50 and 59 seconds
        // left; the text is used as the failure message.
        assertTrue(button.getText().toString(), button.getText().toString().matches("5\\d秒后重新获取"));
    }

    /** Starts the activity the app asked for last, with the intent it sent. */
    private <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent, so each started activity is checked once, in
        // the order of its start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with the app's own intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <F extends Fragment> F fragment(RegistActivity regist, Class<F> type) {
        // Fails with the fragment's class name if the registration holds no fragment of that type.
        for (Fragment f : regist.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    /** The message of the dialog on screen; the user then closes it. */
    private static String dialogText() {
        // Messages can come after a server reply, hence the wait. The latest dialog must be an
        // AlertDialog that is showing, so a dialog closed earlier is never read again.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog is cancelled as the user would close it; since it is no longer showing, the
        // next dialogText() waits for a new dialog.
        dialog.cancel();
        return message;
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static boolean picture(View v) {
        return ((ImageView) v).getDrawable() != null;
    }

    /**
     * Only the looper's clock moves here, so delayed posts within ms run; there is no real sleep,
     * so server replies may not arrive in time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
