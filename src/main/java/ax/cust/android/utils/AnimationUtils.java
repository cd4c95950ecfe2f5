/*
 * Puts a looping loading animation in its own window, centred on screen, and takes it down again.
 * The window manager and the view live in static fields, so any class can call removeAnimation
 * after addAnimation. addAnimation calls removeAnimation first, so an earlier overlay is taken
 * down before a new one goes up.
 */
package ax.cust.android.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import ax.cust.android.R;

public class AnimationUtils {
    private static WindowManager wManager;
    private static ImageView loadingView;

    public static void addAnimation(Context ctx) {
        // an overlay not yet removed goes first: only one is up at a time
        removeAnimation();
        wManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics out=new DisplayMetrics();
        loadingView = new ImageView(ctx);
        wManager.getDefaultDisplay().getMetrics(out);
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                0,
                PixelFormat.TRANSLUCENT);
        // The window is not focusable and not touch-modal, so key input stays with the app below
        // it and touches outside the image reach that app. FLAG_SHOW_WHEN_LOCKED lets the window
        // show over the lock screen.
        mParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        wManager.addView(loadingView, mParams);
        loadingView.setImageResource(R.drawable.loading_animation);
        // The cast needs loading_animation to be an AnimationDrawable, and start() runs its
        // frames.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingView.getDrawable();
        animationDrawable.start();

    }

    public static void removeAnimation(){
        // When no overlay is up, loadingView is null and the first line throws; the empty catch
        // makes the call do nothing in that case.
        try {
            AnimationDrawable animationDrawable = (AnimationDrawable) loadingView.getDrawable();
            animationDrawable.stop();
            wManager.removeViewImmediate(loadingView);
            loadingView = null;
            wManager = null;
        }catch (Exception en){

        }
    }
}
