package ax.cust.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the manifest's launcher activity with the stand-in server up, lets
 * the app run for a few seconds, following the activities it starts, and prints the screen it
 * shows. With -Dax.start.returning=true the phone is one whose first run is done: the "ax_first"
 * flag is stored as WelcomeActivity stores it. Not a test: surefire runs it only when named.
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("ax.start.returning"))
            app.getSharedPreferences("ax_first", Context.MODE_PRIVATE).edit().putBoolean("isFirstBlood", false).commit();
        Activity shown = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int i = 0; i < 250; i++) { // 5 s of the app's clock
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) shown = launch(next);
            Thread.sleep(20);
        }
        StringBuilder out = new StringBuilder("\n=== screen: " + shown.getClass().getSimpleName() + "\n");
        texts(shown.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("=== dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.println(out);
    }

    private static Activity launch(Intent intent) throws Exception {
        System.out.println("=== start " + intent.getComponent().getShortClassName());
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The texts (or, when empty, the hints) of the visible text views, and the visible pictures. */
    private static void texts(View v, StringBuilder out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.append("  ").append(s).append('\n');
        } else if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) {
            out.append("  [picture]\n");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
