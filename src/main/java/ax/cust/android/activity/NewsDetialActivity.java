/*
 * Shows one news article. It reads the "id" extra, sends it in the body of a get_news request, and
 * loads the HTML found at data.data.content of the reply into a WebView. A reply with a non-zero
 * code, or a network failure, is shown in an alert dialog instead. The WebView is destroyed along
 * with the activity.
 */
package ax.cust.android.activity;

import android.os.Bundle;
import android.webkit.WebView;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetialActivity extends BaseActivity {

    WebView newsDetial;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detial);
        String id = getIntent().getStringExtra("id");
        newsDetial = (WebView) findViewById(R.id.newsDetial);
        // Sets the encoding used for content that declares no charset of its own.
        newsDetial.getSettings().setDefaultTextEncodingName("UTF-8");
        //request web
        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            BaseRequest.requset(BaseRequest.getBaseRequestParams("/zeus_proj/comm/get_news", this, "", 1, 1, body), new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        if(jsonObject.getInt("code")==0){
                            // The content sits two "data" levels deep. A null encoding makes
                            // loadData treat the string as plain text rather than base64, and the
                            // charset in the MIME type decodes it as UTF-8.
                            newsDetial.loadData(jsonObject.getJSONObject("data").getJSONObject("data").getString("content"), "text/html;charset=UTF-8", null);
                        }else{
                            AlertUtils.showDialog(jsonObject.getString("msg"), NewsDetialActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFaild(Object error) {
                    AlertUtils.showDialog(error.toString(), NewsDetialActivity.this);
                }

                @Override
                public void onProgress(long total, long progress) {
                    App.log(total + "   " + progress);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the WebView's resources once the activity goes away.
        newsDetial.destroy();
    }
}
