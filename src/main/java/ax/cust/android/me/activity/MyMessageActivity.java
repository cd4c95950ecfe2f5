/*
 * Shows the current user's messages in a list. onCreate binds the list and back button, then
 * getDatas posts an empty body to i_tips. The response is parsed with Gson into MyMessageJson, and
 * its data.msgs list is handed to a MyMessageInfo adapter. Failures are ignored, so the list stays
 * empty.
 */
package ax.cust.android.me.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import ax.cust.android.JsonUtils.MyMessage3Json;
import ax.cust.android.JsonUtils.MyMessageJson;
import ax.cust.android.R;
import ax.cust.android.me.adapter.MyMessageInfo;
import ax.cust.android.utils.BaseRequest;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class MyMessageActivity extends AppCompatActivity {

    ListView mlist;
    /**
     * Replaced by each response; the adapter receives this same list.
     */
    ArrayList<MyMessage3Json> infolist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        mlist = (ListView) findViewById(R.id.mMessage_List);
        ImageView Mymessage_back = (ImageView) findViewById(R.id.Mymessage_back);
        Mymessage_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getDatas();
    }

    private void getDatas() {
        JSONObject data = new JSONObject();
        try {
            RequestParams requestParams = BaseRequest.getBaseRequestParams("/zeus_proj/comm/i_tips", this, "", 1, 1, data);
            BaseRequest.requset(requestParams, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    Gson gson = new Gson();
                    // result + "" gives the response text; Gson maps it onto MyMessageJson by
                    // field name, so those names must match the JSON keys.
                    MyMessageJson MessageResult = gson.fromJson(result + "", MyMessageJson.class);
                    infolist = MessageResult.getData().getMsgs();
                    // The emptiness check guards only the log of the first message; an empty list
                    // still gets an adapter.
                    if (!infolist.isEmpty()) {
                        Log.v("@@@@@@@@@@@@@", "" + infolist.get(0).getContent());
                    }
                    MyMessageInfo adapter = new MyMessageInfo(MyMessageActivity.this, infolist);
                    mlist.setAdapter(adapter);
                }

                @Override
                public void onFaild(Object error) {

                }

                @Override
                public void onProgress(long total, long progress) {

                }
            });
        } catch (JSONException e) {
            // Only reached if building the request params throws.
            e.printStackTrace();
        }
    }

}
