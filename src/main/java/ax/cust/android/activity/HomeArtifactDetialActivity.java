/*
 * Shows a vertical list of service entries fetched from the server for the id passed in the
 * launching intent. onCreate attaches a RecyclerView to HADetialAdapter. getDatas then sets the
 * title from the intent and picks one of two endpoints by the "type" extra. Both requests send the
 * same {"id": ...} body and read the same reply shape. On code 0, the "data.services" array is
 * decoded by Gson into SQBLDetial objects and handed to the adapter, which replaces its list and
 * redraws; any other code shows the server's "msg" in a dialog.
 */
package ax.cust.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.chat.domain.SQBLDetial;
import ax.cust.android.protocol.IHomeArtifactService;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;

public class HomeArtifactDetialActivity extends BaseActivity implements View.OnClickListener{

    private Object datas;
    HADetialAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_artifact_detial);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.homeArtifactDetialsContainer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The activity serves twice here: it is the inflation context, held weakly by the adapter,
        // and it is the click listener shared by every row.
        mAdapter = new HADetialAdapter(this ,this);
        recyclerView.setAdapter(mAdapter);
        daoConfig = new DbManager.DaoConfig();
        // The request is issued last, so the adapter is already attached when the reply calls
        // setData.
        getDatas();
    }

    @Override
    public void onClick(View v) {

    }

    public void getDatas(){
        ((TextView)findViewById(R.id.titleText)).setText(getIntent().getStringExtra("title"));
        // Comparing from the constant side means a missing "type" extra (null) falls through to
        // getData2 instead of throwing.
        if("1".equals(getIntent().getStringExtra("type"))){
            getData1();
        }else {
            getData2();
        }
    }

    private void  getData1(){
        JSONObject data = new JSONObject();
        try {
            // If the "id" extra is absent, org.json's put with a null value stores no "id" key, so
            // the request body is just {}.
            data.put("id", getIntent().getStringExtra("id"));
            // The reply arrives later through the callback; nothing after this call may assume the
            // list is loaded.
            BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/sqbl_services", HomeArtifactDetialActivity.this, "", 1, 1, data), new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object response) {
                    App.log("社区便利详情:   " + response.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());
                        // getInt throws JSONException when "code" is missing or not numeric, which
                        // lands in the catch below and shows the parse-error dialog.
                        if (jsonObject.getInt("code") == 0) {
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds SQBLDetial objects rather than untyped maps.
                            List<SQBLDetial> data = gson.fromJson(
                                    jsonObject.getJSONObject("data").getJSONArray("services").toString(),
                                    new TypeToken<List<SQBLDetial>>() {}.getType());
                            mAdapter.setData(data);
                        } else {
                            AlertUtils.showDialog(jsonObject.getString("msg"), HomeArtifactDetialActivity.this);
                        }
                    } catch (JSONException e) {
                        // Also reached when "data" or "services" is missing or has the wrong JSON
                        // type.
                        e.printStackTrace();
                        AlertUtils.showDialog("JSON解析错误", HomeArtifactDetialActivity.this);
                    }
                }

                @Override
                public void onFaild(Object exception) {

                }

                @Override
                public void onProgress(long total, long current) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Differs from getData1 only in the endpoint path; parsing, logging and error dialogs are
     * identical, so a change to the reply format must be made in both.
     */
    private void  getData2(){
        JSONObject data = new JSONObject();
        try {
            data.put("id", getIntent().getStringExtra("id"));
            BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/bm_services", HomeArtifactDetialActivity.this, "", 1, 1, data), new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object response) {
                    App.log("社区便利详情:   " + response.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());
                        if (jsonObject.getInt("code") == 0) {
                            Gson gson = new Gson();
                            List<SQBLDetial> data = gson.fromJson(
                                    jsonObject.getJSONObject("data").getJSONArray("services").toString(),
                                    new TypeToken<List<SQBLDetial>>() {}.getType());
                            mAdapter.setData(data);
                        } else {
                            AlertUtils.showDialog(jsonObject.getString("msg"), HomeArtifactDetialActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AlertUtils.showDialog("JSON解析错误", HomeArtifactDetialActivity.this);
                    }
                }

                @Override
                public void onFaild(Object exception) {

                }

                @Override
                public void onProgress(long total, long current) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders each SQBLDetial as five text lines: the name, then description, address, contact and
     * phone, each behind a fixed label.
     */
    static class HADetialAdapter extends RecyclerView.Adapter<HADeitalHolder>{

        /**
         * Held weakly so the adapter does not keep the activity alive; context.get() is read only
         * while rows are being created.
         */
        private WeakReference<Activity> context;
        private View.OnClickListener mListener;
        /**
         * Starts empty so getItemCount returns 0 before the first reply.
         */
        private List<SQBLDetial> data = new ArrayList<>();
        private IHomeArtifactService iHomeArtifactService;

        public HADetialAdapter(Activity context, View.OnClickListener listener){
            this.context = new WeakReference<Activity>(context);
            mListener = listener;
        }

        public void setData(List<SQBLDetial> data){
            // The caller's list is stored by reference, not copied; notifyDataSetChanged makes
            // every visible row rebind.
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public HADeitalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            HADeitalHolder holder = new HADeitalHolder(View.inflate(context.get(), R.layout.layout_home_artifact_detial, null));
            // The listener is set once per holder, not on every bind, because all rows share it.
            holder.root.setOnClickListener(mListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(HADeitalHolder holder, int position) {
            holder.home_artifact_detial_tv_0.setText(data.get(position).getName());
            holder.home_artifact_detial_tv_1.setText("简介: " + data.get(position).getDesc());
            holder.home_artifact_detial_tv_2.setText("地址: " + data.get(position).getAddr());
            holder.home_artifact_detial_tv_3.setText("联系人: " + data.get(position).getContact());
            holder.home_artifact_detial_tv_4.setText("电话: " + data.get(position).getPhone());
            // Holders are recycled, so the tag is rewritten on every bind; a click handler can
            // read getTag() to find the current row index.
            holder.root.setTag(position);
        }

        @Override
        public int getItemCount() {
            // Guards against a null list passed to setData.
            return data == null ? 0 : data.size();
        }
    }

    /**
     * Looks up the five TextViews once per inflated row so binding does no view searches.
     */
    static class HADeitalHolder extends RecyclerView.ViewHolder{
        private TextView home_artifact_detial_tv_0;
        private TextView home_artifact_detial_tv_1;
        private TextView home_artifact_detial_tv_2;
        private TextView home_artifact_detial_tv_3;
        private TextView home_artifact_detial_tv_4;
        private View  root;

        public HADeitalHolder(View itemView) {
            super(itemView);
            root = itemView;
            home_artifact_detial_tv_0 = (TextView) root.findViewById(R.id.home_artifact_detial_tv_0);
            home_artifact_detial_tv_1 = (TextView) root.findViewById(R.id.home_artifact_detial_tv_1);
            home_artifact_detial_tv_2 = (TextView) root.findViewById(R.id.home_artifact_detial_tv_2);
            home_artifact_detial_tv_3 = (TextView) root.findViewById(R.id.home_artifact_detial_tv_3);
            home_artifact_detial_tv_4 = (TextView) root.findViewById(R.id.home_artifact_detial_tv_4);
        }
    }

    private DbManager.DaoConfig daoConfig;

}
