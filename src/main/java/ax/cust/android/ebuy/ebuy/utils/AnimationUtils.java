/*
 * Shows a centred, looping frame animation as a floating window over whatever is on screen, and
 * takes it down again. The two methods share the static window manager and view: addAnimation
 * fills them and starts the drawable, and removeAnimation stops the drawable, detaches the view
 * and clears both fields.
 */
package ax.cust.android.ebuy.ebuy.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import ax.cust.android.R;

public class AnimationUtils {

    /**
     * Hold the overlay now shown, shared by every caller because they are static; both are null
     * before the first overlay and after a completed removal.
     */
    private static WindowManager wManager;
    private static ImageView loadingView;

    /**
     * Each call overwrites both static fields, so an overlay still up from an earlier call is
     * removed first: only the latest one is shown and tracked for removal.
     */
    public static void addAnimation(Context ctx) {
        removeAnimation();
        wManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics out = new DisplayMetrics();
        loadingView = new ImageView(ctx);
        wManager.getDefaultDisplay().getMetrics(out);
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST,
                0, PixelFormat.TRANSLUCENT);
        // The window takes no focus and lets touches outside its bounds reach the windows behind,
        // so the screen stays usable while the animation runs; it also shows over the lock screen.
        mParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.gravity = Gravity.CENTER;
        wManager.addView(loadingView, mParams);// 显示图片
        loadingView.setImageResource(R.drawable.loading_animation);
        // The cast requires loading_animation to be an animation-list drawable; any other drawable
        // type throws ClassCastException here.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingView.getDrawable();
        animationDrawable.start();
    }

    public static void removeAnimation() {
        // Before anything is shown, loadingView is null and the first line throws; the empty catch
        // turns that into a no-op, which lets addAnimation call this unconditionally.
        try {
            AnimationDrawable animationDrawable = (AnimationDrawable) loadingView.getDrawable();
            animationDrawable.stop();
            wManager.removeViewImmediate(loadingView);
            loadingView = null;
            wManager = null;
        } catch (Exception ex) {

        }

    }
}
