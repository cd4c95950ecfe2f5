/*
 * Chooses the first screen at launch. A first run goes to WelcomeActivity. Otherwise the splash
 * image is shown: if the stored commId, userId and sid are all non-empty, MainActivity opens at
 * once; if not, a handler message opens LoginActivity after 3 seconds. Leaving early cancels that
 * pending message, and the image memory cache is cleared on destroy.
 */
package ax.cust.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import ax.cust.android.R;
import ax.cust.android.utils.BaseRequest;

import java.lang.ref.WeakReference;

import org.xutils.x;

public class SplashActivity extends AppCompatActivity{

    private SplashHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //判断是否是第一次登陆
        boolean isFirstBlood = getSharedPreferences("ax_first", MODE_PRIVATE).getBoolean("isFirstBlood", true);
        if (isFirstBlood) {//第一次登陆
            startActivity(new Intent(this, WelcomeActivity.class));//启动引导页面
            finish();
        } else {
            //绑定图片
            x.image().bind((ImageView) findViewById(R.id.ivSplash),"assets://splash_01.jpg");
            //未登录时3秒之后启动登录页面
            mHandler = new SplashHandler(this);

            String commId = BaseRequest.getCommId(this);
            String userId = BaseRequest.getUserId(this);
            String sid = BaseRequest.getSid(this);

            if (!TextUtils.isEmpty(commId) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(sid)) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, so Back does not
                // return to the splash.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                // what 0 is the only message value handleMessage acts on.
                mHandler.sendEmptyMessageDelayed(0, 3000);
            }
        }

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // A login screen still waiting (back during the 3 s) is not started after the user left.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        x.image().clearMemCache();
    }

    /**
     * Static and holding the activity weakly, so the 3 second delay does not keep a finished
     * activity in memory; if it is gone, only the cache is cleared.
     */
    static class SplashHandler extends Handler{
        private WeakReference<Activity> context;

        public SplashHandler(Activity activity) {
            context = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            if(msg.what==0){
                if(context.get() != null){
                    context.get().startActivity(new Intent(context.get(),LoginActivity.class));
                    context.get().finish();
                }
                x.image().clearMemCache();
            }
        }
    }
}
