/*
 * Lets the user pick a community from the JSON passed in the result extra, then continue to
 * MainActivity. getCommInfos parses the extra with Gson, fills the list and opens it. A click in
 * the list stores the community's name in the title preferences and keeps the choice in
 * selectedComm. The Next button refuses until a choice exists, then saves that community's commId
 * under ax_info and starts MainActivity.
 */
package ax.cust.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.JsonUtils.ForNullRegistJson;
import ax.cust.android.JsonUtils.ForNullRegistJson3;
import ax.cust.android.R;
import ax.cust.android.domain.CommInfo;
import ax.cust.android.utils.AlertUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SuiBianActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * This and the two views below are filled by x.view().inject in onCreate and stay null before
     * that call.
     */
    @ViewInject(R.id.btnSelectCommunity_suibian)
    private TextView btnSelectCommunity;
    @ViewInject(R.id.ivDown_suibian)
    private ImageView ivDown;
    @ViewInject(R.id.commsList_suibian)
    private ListView commsList;
    private String pwd;
    private String phone;
    private String result;
    private ForNullRegistJson3 selectedComm;
    private boolean isViewCreated = false;
    private List<CommInfo> commInfos = new ArrayList<>();

    SharedPreferences mySharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sui_bian);
        isViewCreated = true;

        // Holds the chosen community's name under the key titlename.
        mySharedPreferences = getSharedPreferences("title",
                Activity.MODE_PRIVATE);

        // Injection must run after setContentView and before the listeners below, which use the
        // injected views.
        x.view().inject(this);
        btnSelectCommunity.setOnClickListener(this);
        btnSelectCommunity.setOnClickListener(this);
        findViewById(R.id.btnRegistNext_suibian).setOnClickListener(this);
        // getCommInfos parses this at once, so the extra must hold JSON whose data carries the
        // communities list.
        result = getIntent().getStringExtra("result");
        getCommInfos();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // selectedComm is set only by a click in the community list; until then Next asks for one.
            case R.id.btnRegistNext_suibian:
                if (selectedComm == null) {
                    AlertUtils.showDialog("至少选择一个项目", this);
                    break;
                }
                // The id is written with commit, so it is stored before MainActivity starts.
                SharedPreferences infoPreferences = getSharedPreferences("ax_info",
                        Activity.MODE_PRIVATE);
                infoPreferences.edit().putString("commId",
                        selectedComm.getCommId()).commit();
                startActivity(new Intent(SuiBianActivity.this, MainActivity.class));

                break;

            case R.id.btnSelectCommunity_suibian:

                // The button only opens the list; the list closes only when an item is picked.
                if (commsList.getVisibility() != View.VISIBLE) {
                    commsList.setVisibility(View.VISIBLE);
                    commsList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
                    ivDown.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_up));
                }
                break;
        }

    }

    public void getCommInfos() {
        App.log("开始获取用户物业信息:  ");
        Log.v("物业信息@@@@@@@@@@@@@@@@@",result+"");
        Gson gson = new Gson();
        // Gson returns null here for a null or empty result string.
        ForNullRegistJson info = gson.fromJson(result, ForNullRegistJson.class);
        info.getData();
        // comms is final so the adapter and the click listener below both read this same parsed
        // list.
        final List<ForNullRegistJson3> comms = info.getData().getCommunities();
        commsList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return comms.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) View.inflate(SuiBianActivity.this, android.R.layout.simple_list_item_1, null);
                tv.setText(comms.get(position)
                        .getName() + "");
                return tv;
            }
        });


        commsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is shown on the button, the list closes with its slide and rotate
                // animations, and the name is saved as the title before selectedComm is set.
                btnSelectCommunity.setText(comms.get(position).getName());
                commsList.setVisibility(View.GONE);

                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putString("titlename", comms.get(position).getName());
                editor.commit();

                commsList.startAnimation(AnimationUtils.loadAnimation(SuiBianActivity.this, R.anim.slide_out_top));
                ivDown.startAnimation(AnimationUtils.loadAnimation(SuiBianActivity.this, R.anim.rotate_down));
                selectedComm = comms.get(position);
            }
        });

        // The list is opened as soon as it is filled, so the choices show without pressing the
        // select button.
        commsList.setVisibility(View.VISIBLE);
        commsList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));

    }
}
