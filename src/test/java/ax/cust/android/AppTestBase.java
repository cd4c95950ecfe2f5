package ax.cust.android;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import ax.cust.android.activity.LoginActivity;
import ax.cust.android.impl.UserServicImpl;
import ax.cust.android.utils.BaseRequest;
import ax.cust.server.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base class of the Robolectric tests: runs them with the stand-in server up (ServerTestRunner),
 * put back to its seed before each test,
 * sets the device up as a phone would (the manifest's permissions granted, as at install for
 * targetSdk 22, a device id and a media store), logs residents in, and waits for asynchronous
 * results by idling the main looper.
 */
@RunWith(ServerTestRunner.class)
public abstract class AppTestBase {

    /** The device id (TelephonyManager.getDeviceId) the tests give the phone: the e-shop's buyer. */
    public static final String DEVICE_ID = "860000000000001";

    private static final long STEP_MS = 20;

    /** The phone's media store, new for each test. */
    protected MediaStoreStandIn media;

    @Before
    public void setUpDevice() throws Exception {
        StandInServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * The phone's media store, as far as the pictures need it: since Android 11, a camera intent with a
     * file:// output from an app of targetSdk 22 has that file scanned in (scan_file) and sends its content
     * Uri instead; a gallery's content Uri maps back to its file (_data).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /** The file scanned last: the camera's output, which the test then writes as the camera would. */
        public static File scanned;
        private final List<String> paths = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned = new File(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uriOf(scanned));
            return out;
        }

        /** The file's content Uri, as a gallery app answers a pick. */
        public Uri uriOf(File file) {
            if (!paths.contains(file.getPath())) paths.add(file.getPath());
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.indexOf(file.getPath()));
        }

        public File file(Uri uri) {
            return new File(paths.get((int) ContentUris.parseId(uri)));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{file(uri).getPath()});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Logs the resident in through the app's login service (with the password's MD5, as the login
     * screen sends it), which stores the session in "ax_info"; returns the activity it ran from.
     */
    public static Activity login(String phone, String password) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] ok = {false};
        new UserServicImpl().login(phone, LoginActivity.md5(password), a, done(ok));
        waitFor("login", () -> ok[0]);
        return a;
    }

    /** A callback that sets the flag on success and fails the test with the app's message otherwise. */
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

    /**
     * Robolectric drops the main looper's queue when a test ends, and an xUtils worker still waiting there
     * for its cache callback would wait for ever, keeping one of xUtils' few threads: those callbacks run
     * first (for at most 10 s).
     */
    @After
    public void letRequestsFinish() {
        long end = System.currentTimeMillis() + 10000;
        while (xUtilsBusy() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean xUtilsBusy() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("org.xutils.http.HttpTask") && e.getMethodName().equals("doBackground")) return true;
        return false;
    }

    /** Waits up to 10 s for the condition; see {@link #waitFor(String, long, BooleanSupplier)}. */
    public static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 10000, done);
    }

    /**
     * Idles the main looper in short steps (moving its clock on by each step, so delayed posts run
     * too) and sleeps between them, so that the server's replies reach their callbacks, until the
     * condition holds; fails with "timed out waiting for <what>" after timeoutMs.
     */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            main.idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
