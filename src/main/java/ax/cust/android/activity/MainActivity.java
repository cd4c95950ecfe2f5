/*
 * Hosts the app's four main pages in a ViewPager under a bottom bar of checkable tab buttons, plus
 * a publish button that opens the camera. Clicking a tab moves the pager. The pager's
 * page-selected listener keeps the checked button, the centre title and the right-hand title
 * action in step with the page: posting on the chat page, logout on the me page. The intent's
 * "index" extra carries the page to show; onPause stores it and onResume reads it back and clears
 * it. The publish flow saves the camera output path in the "pic" preferences, and onActivityResult
 * reads it back for request code 100 to open the article editor.
 */
package ax.cust.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.chat.activity.CreateNewArticleActivity;
import ax.cust.android.chat.fragments.ChatFragment;
import ax.cust.android.ebuy.ebuy.fragments.EbuyFragment;
import ax.cust.android.index.fragments.FirstFragment;
import ax.cust.android.me.fragments.MeFragment;
import ax.cust.android.service.PushService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MainActivity extends BaseActivity implements View.OnClickListener {


    @ViewInject(R.id.btn_index)
    private CheckedTextView btn_index;

    @ViewInject(R.id.btn_ebuy)
    private CheckedTextView btn_e;


    @ViewInject(R.id.btn_chat)
    private CheckedTextView btn_chat;

    @ViewInject(R.id.btn_me)
    private CheckedTextView btn_me;

    @ViewInject(R.id.btn_publish)
    private CheckedTextView btn_publish;

    /**
     * Pages sit at positions 0 to 3 in the order initViews adds them to fragments.
     */
    @ViewInject(R.id.container)
    private ViewPager container;

    /**
     * The tab button that is currently checked. checkTab unchecks it before checking the new
     * one, so only one button stays checked. It starts as btn_index in onCreate.
     */
    private CheckedTextView checkedTab;

    /**
     * Set when logout starts, and dismissed in both the success and the failure callback of the
     * logout request.
     */
    ProgressDialog progressDialog;
    @ViewInject(R.id.titleText)
    private TextView titleText;

    /**
     * Filled once in initViews, before the adapter is set. getItem hands back these same
     * instances, so position i is always fragments[i]: 0 home, 1 e-buy, 2 chat, 3 me.
     */
    private List<Fragment> fragments = new ArrayList<>();
    SharedPreferences sharedPreferences;
    @Override
    protected void onResume() {
        super.onResume();
        // The empty catch swallows any failure here, such as a null extras bundle when the
        // launching intent carries none. Resuming therefore never fails on it, and setCurrentItem
        // has already run by then.
        try {
            //读取默认页卡
            int index = getIntent().getIntExtra("index", 0);
            // The default 0 selects the home page. Example: onPause stored 2, so on resume the
            // chat page is selected again and the extra is then cleared.
            container.setCurrentItem(index);
            //删除值
            getIntent().getExtras().clear();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the visible page into this activity's own intent so the next onResume reselects
        // it.
        getIntent().putExtra("index", container.getCurrentItem());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        x.view().inject(this);
        startService(new Intent(this, PushService.class));
        // The "title" preferences hold the home page title under "titlename", and "首页" is the
        // fallback. The onPageSelected listener captures this local, not the field of the same
        // name.
        final SharedPreferences sharedPreferences = getSharedPreferences("title", MODE_PRIVATE);
        btn_index.setChecked(true);
        checkedTab = btn_index;
        String titleName = sharedPreferences.getString("titlename", "首页");
        titleText.setText(titleName);
        // Must run before setAdapter, because the adapter reads fragments at once through
        // getCount; an empty list would show no pages.
        initViews();

        container.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        // With four pages, a limit of 3 keeps every page alive whichever one is selected. For
        // example, from page 0, pages 1 to 3 stay attached.
        container.setOffscreenPageLimit(3);
        container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The home title is read from preferences again on each selection, so a name saved
                // after onCreate is shown.
                if(position == 0){
                    String name = sharedPreferences.getString("titlename", "首页");
                    titleText.setText(name);
                }
                // The right-hand title view is shared by all pages. Each selection resets its text
                // and click listener, or hides it for pages 0 and 1, so an old action never
                // carries over to another page.
                if (position == 2) {
                    findViewById(R.id.titleTextRight).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.titleTextRight)).setText("发帖");
                    findViewById(R.id.titleTextRight).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, CreateNewArticleActivity.class));
                        }
                    });
                } else if (position == 3) {
                    findViewById(R.id.titleTextRight).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.titleTextRight)).setText("退出登录");
                    findViewById(R.id.titleTextRight).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The last argument makes the dialog non-cancelable, so it blocks
                            // input until a callback dismisses it.
                            progressDialog = ProgressDialog.show(MainActivity.this, "", "正在退出登录..", false, false);
                            //退出登录
                            try {
                                JSONObject body = new JSONObject();
                                body.put("userId", BaseRequest.getUserId(MainActivity.this));
                                BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/login/logout", MainActivity.this, "", 1, 1, body), new BaseRequest.OnNetWorkCallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        // On success, both the "ax" and "ax_info" preferences are
                                        // wiped with commit, which writes synchronously, before
                                        // the login screen starts.
                                        SharedPreferences sp = getSharedPreferences("ax", MODE_PRIVATE);
                                        SharedPreferences.Editor edit = sp.edit();
                                        edit.clear();
                                        edit.commit();
                                        getSharedPreferences("ax_info", MODE_PRIVATE).edit().clear().commit();
                                        progressDialog.dismiss();
                                        //clear image cache
                                        x.image().clearMemCache();
                                        // The login screen is started and this activity finishes,
                                        // so Back does not return to the logged-out main screen.
                                        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(loginIntent);
                                        finish();
                                    }

                                    @Override
                                    public void onFaild(Object error) {
                                        // On failure only the dialog closes and the error is
                                        // shown; the stored preferences are left untouched.
                                        progressDialog.dismiss();
                                        App.log(error.toString());
                                        AlertUtils.showDialog(error.toString(), MainActivity.this);
                                    }

                                    @Override
                                    public void onProgress(long total, long progress) {

                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    findViewById(R.id.titleTextRight).setVisibility(View.GONE);
                }
                // Runs for swipes as well as tab clicks, so the checked button always follows the
                // page. Page 0's title is already set above, and pages 1 to 3 get fixed titles
                // here.
                switch (position) {
                    case 0:
                        checkTab(btn_index);
                        break;
                    case 1:
                        checkTab(btn_e);
                        titleText.setText("E购");
                        break;
                    case 2:
                        checkTab(btn_chat);
                        titleText.setText("聊吧");
                        break;
                    case 3:
                        checkTab(btn_me);
                        titleText.setText("我的");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Besides wiring the five buttons, this fixes page order. onClick and onPageSelected rely on
     * that order through their hard-coded positions 0 to 3.
     */
    private void initViews() {
        btn_chat.setOnClickListener(this);
        btn_e.setOnClickListener(this);
        btn_index.setOnClickListener(this);
        btn_me.setOnClickListener(this);
        btn_publish.setOnClickListener(this);
        //初始化tab
        fragments.add(FirstFragment.newInstance());
        fragments.add(new EbuyFragment());
        fragments.add(ChatFragment.newInstance());
        fragments.add(MeFragment.getInstance());
    }

    @Override
    public void onClick(View v) {
        // The checked tab follows the clicked tab button. The publish button opens the camera, not a
        // page, so the checked tab stays. checkTab ignores any view that is not a CheckedTextView.
        if (v.getId() != R.id.btn_publish) {
            checkTab(v);
        }
        // Each tab sends an analytics event through TCAgent and then moves the pager, which in
        // turn fires onPageSelected to update the titles.
        switch (v.getId()) {
            case R.id.btn_index:
                TCAgent.onEvent(this, "N00001");
                container.setCurrentItem(0);
                break;
            case R.id.btn_ebuy:
                TCAgent.onEvent(this, "N00002");
                container.setCurrentItem(1);
                break;
            case R.id.btn_publish:
                TCAgent.onEvent(this,"N00005");
                // The camera output path is kept in persistent preferences, not in a field, so
                // onActivityResult can still find it after the camera returns.
                ImagesUtils.camera(this, new ImagesUtils.OnImagePathCreatedListener() {
                    @Override
                    public void onPathCreated(Uri imagePath) {
                        SharedPreferences sp = getSharedPreferences("pic", MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("imagePath", imagePath.getEncodedPath());
                        edit.commit();
                    }
                });
                break;
            case R.id.btn_chat:
                TCAgent.onEvent(this,"N00003");
                container.setCurrentItem(2);
                break;
            case R.id.btn_me:
                TCAgent.onEvent(this,"N00004");
                container.setCurrentItem(3);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Relies on checkedTab being non-null, which onCreate ensures before any click or page change
     * can reach here.
     */
    private void checkTab(View v) {
        if (v instanceof CheckedTextView) {
            checkedTab.setChecked(false);
            checkedTab = (CheckedTextView) v;
            checkedTab.setChecked(true);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        App.log("onActivityResult");
        switch (requestCode){
            // The stored path is read, then cleared whether or not it is used, so an old path
            // cannot open the editor a second time. The editor opens only if the path is non-empty
            // and the file holds a picture (the system makes it empty before a shot is taken).
            case 100: {
                Intent intent = new Intent(this, CreateNewArticleActivity.class);
                SharedPreferences sp = getSharedPreferences("pic", MODE_PRIVATE);
                // The default is null when nothing was stored; TextUtils.isEmpty below treats null
                // and "" alike.
                String encodedPath = sp.getString("imagePath", null);
                SharedPreferences.Editor edit = sp.edit();
                edit.clear();
                edit.commit();
                if (!TextUtils.isEmpty(encodedPath) && new File(encodedPath).length() > 0) {
                    intent.putExtra("imagePath", encodedPath);
                    App.log("拍摄照片: " + encodedPath);
                    startActivity(intent);
                }
                break;
            }
        }
    }

    /**
     * Has the signature of a layout onClick handler. It opens the article editor without an image
     * path, unlike the camera flow.
     */
    public void submitArticle(View view) {
        startActivity(new Intent(this,CreateNewArticleActivity.class));
    }

    /**
     * The title set here lasts only until the next page selection, because onPageSelected
     * overwrites titleText.
     */
    public void setCenterTitle(String commName) {
        ((TextView)findViewById(R.id.titleText)).setText(commName);
    }
}
