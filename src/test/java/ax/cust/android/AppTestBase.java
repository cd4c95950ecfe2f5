package ax.cust.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import ax.cust.server.StandInServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base class of the Robolectric tests: runs them with the stand-in server up (ServerTestRunner),
 * put back to its seed before each test,
 * sets the device up as a phone would (the manifest's permissions granted, as at install for
 * targetSdk 22, and a device id), and waits for asynchronous results by idling the main looper.
 */
@RunWith(ServerTestRunner.class)
public abstract class AppTestBase {

    /** The device id (TelephonyManager.getDeviceId) the tests give the phone: the e-shop's buyer. */
    public static final String DEVICE_ID = "860000000000001";

    private static final long STEP_MS = 20;

    @Before
    public void setUpDevice() throws Exception {
        StandInServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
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
