/*
 * Runs a first-launch walkthrough: three bundled images are shown one per page in a ViewPager,
 * each loaded through the xUtils image loader at 80% of the screen size. The display metrics field
 * must be filled before the image options are built, since those options read it. Scrolling
 * restyles the tiaoguoText button. Tapping it through doFirstBlood clears the first-launch flag
 * and replaces the whole task with SplashActivity.
 */
package ax.cust.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * Screen size in pixels, filled in onCreate and read to size the images.
     */
    DisplayMetrics out = new DisplayMetrics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ViewPager viewPager = (ViewPager) findViewById(R.id.welcomePics0);
        // With three pages and a limit of 3, no page is ever far enough from the current one to be
        // dropped, so the empty destroyItem is never asked to remove a view.
        viewPager.setOffscreenPageLimit(3);

        final String[] picPaths = new String[]{"assets://flash1.png", "assets://flash2.png", "assets://flash3.png"};
        new WelcomePagerAdapter(picPaths);

        // Must run before the options below are built, because they read widthPixels and
        // heightPixels.
        getWindowManager().getDefaultDisplay().getMetrics(out);


        // Decodes at 80% of the screen, e.g. 1080x1920 gives 864x1536.
        ImageOptions opts = new ImageOptions.Builder().setSize((int) (out.widthPixels * 0.8F), (int) (out.heightPixels * 0.8F)).build();


        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return picPaths.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a page matches
                // only its own view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(WelcomeActivity.this);
                container.addView(iv);
                // picPaths[position] is in range because getCount returns picPaths.length.
                x.image().bind(iv, picPaths[position], opts);
                App.log("welcome  splash " + position + "    " + picPaths[position]);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs many times during each swipe, so the button's label and background are
                // reapplied on every scroll step.
                if (position == picPaths.length - 1) {
                    ((TextView) findViewById(R.id.tiaoguoText)).setText("进入");
                    findViewById(R.id.tiaoguoText).setBackgroundResource(R.drawable.circle_bg);


                } else {
                    ((TextView) findViewById(R.id.tiaoguoText)).setText("进入");
                    findViewById(R.id.tiaoguoText).setBackgroundResource(R.drawable.circle_bg);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoded splash bitmaps that xUtils holds in memory once the walkthrough is
        // gone.
        x.image().clearMemCache();
    }

    /**
     * Public with a single View parameter, the signature a layout android:onClick handler needs.
     */
    public void doFirstBlood(View view) {
        SharedPreferences sp = getSharedPreferences("ax_first", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("isFirstBlood", false);
        // commit writes synchronously, so the flag is stored before SplashActivity starts and
        // reads it.
        edit.commit();


        Intent intent = new Intent(this, SplashActivity.class);

        // CLEAR_TASK with NEW_TASK removes this activity from the back stack, so Back cannot
        // return to the walkthrough.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }




    /**
     * Pager adapter over a path array; it pages the same way as the anonymous adapter in onCreate.
     */
    class WelcomePagerAdapter extends PagerAdapter {
        ImageOptions opts = new ImageOptions.Builder().setSize((int) (out.widthPixels * 0.8F), (int) (out.heightPixels * 0.8F)).build();

        private String[] paths;

        public WelcomePagerAdapter(String[] paths) {
            this.paths = paths;
        }

        @Override
        public int getCount() {
            return paths.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches any view to any key.
            return true;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(WelcomeActivity.this);
            container.addView(iv);
            x.image().bind(iv, paths[position], opts);
            App.log("welcome  splash " + position + "    " + paths[position]);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    }


}
