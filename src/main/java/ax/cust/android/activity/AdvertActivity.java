/*
 * Loads an advertisement's HTML into a WebView. On create it reads the "id" extra, posts it to the
 * ad-content endpoint and parses the reply with Gson into AdContentInfoJson. The back image
 * finishes the screen. A failed request is only logged, so the WebView stays empty.
 */
package ax.cust.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import ax.cust.android.JsonUtils.AdContentInfoJson;
import ax.cust.android.R;
import ax.cust.android.utils.BaseRequest;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertActivity extends AppCompatActivity{
    WebView mwbView;
    String id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);
        mwbView= (WebView)findViewById(R.id.mWbView);
        id=getIntent().getStringExtra("id");
        ImageView advert_back=(ImageView)findViewById(R.id.advert_back);//返回
        advert_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getContents();
    }

    /**
     * 获取广告内容
     */
    private void getContents() {
        JSONObject body=new JSONObject();
        try {
            // A JSONException here is only logged, and the request is still sent with whatever the
            // body holds.
            body.put("id",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/adv_content", this, "", 1,1,body), new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    Log.v("Adresult",""+result);
                    Gson gson = new Gson();
                   // The raw result is turned into a string before Gson parses it into the
                   // AdContentInfoJson tree.
                   AdContentInfoJson dataResult = gson.fromJson(""+result, AdContentInfoJson.class);
                    dataResult.getData().getData().getContent();
                    // The HTML comes from the nested data.data.content path; a null encoding means
                    // loadData treats it as plain text, not base64.
                    mwbView.loadData(dataResult.getData().getData().getContent(),"text/html;charset=UTF-8",null);
                }
                @Override
                public void onFaild(Object error) {
                    Log.v("Adresult",""+error);
                }
                @Override
                public void onProgress(long total, long progress) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
