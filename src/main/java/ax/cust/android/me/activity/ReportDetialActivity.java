/*
 * Shows one reported incident: its author, time, text and a grid of picture thumbnails. onCreate
 * hides unused header views and sets the title. onResume reads the id extra, requests
 * get_incident, and on success fills the views and builds the grid adapter from the pics array via
 * Gson. Each picture view carries its thumbnail and full URLs as tags and sends taps to this
 * activity's onClick. Request-building and network errors show a dialog.
 */
package ax.cust.android.me.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ax.cust.android.App;
import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.chat.widgets.MGridView;
import ax.cust.android.utils.AlertUtils;
import ax.cust.android.utils.BaseRequest;
import ax.cust.android.utils.ImagesUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ReportDetialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Gson fills these fields by name from each entry of the pics array, so they must match its
     * keys; only url and thumbUrl are read here.
     */
    public class RDPicItem {
        private String id;
        private String incidentId;
        private String url;
        private String thumbUrl;
        private String createdAt;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getIncidentId() {
            return incidentId;
        }

        public void setIncidentId(String incidentId) {
            this.incidentId = incidentId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detial_detial);
        // Hides the message text, message icon and right-hand title views, which this screen
        // leaves unused.
        findViewById(R.id.article_detial_item_message_text).setVisibility(View.GONE);
        findViewById(R.id.article_detial_item_message_icon).setVisibility(View.GONE);
        findViewById(R.id.titleTextRight).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.titleText)).setText("报事详情");
    }

    /**
     * Running in onResume refetches the incident each time the screen returns to the foreground
     * and rebuilds the grid adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The caller must pass id as a numeric String extra; a missing or non-numeric value makes
        // parseInt throw NumberFormatException.
        int id = Integer.parseInt(getIntent().getStringExtra("id"));
        JSONObject data = new JSONObject();
        try {
            // The parsed int is sent back as a String, so extra "007" goes out as "7".
            data.put("id", id + "");
            RequestParams requestParams = BaseRequest.getBaseRequestParams("/zeus_proj/incident/get_incident", this, "", 100, 1, data);
            BaseRequest.requset(requestParams, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    App.log("报事详情:  " + result.toString());
                    try {
                        JSONObject res = new JSONObject(result.toString());
                        // Expects {data:{icon, nickname, createdAt, content, pics:[...]}}; a
                        // missing key throws JSONException, and a toast replaces the rest of the
                        // filling.
                        JSONObject incident = res.getJSONObject("data");
                        x.image().bind((ImageView) findViewById(R.id.article_detial_item_icon), incident.getString("icon"));
                        ((TextView) findViewById(R.id.article_detial_item_name)).setText(incident.getString("nickname"));
                        ((TextView) findViewById(R.id.article_detial_item_time)).setText(incident.getString("createdAt"));
                        ((TextView) findViewById(R.id.article_detial_item_text)).setText(incident.getString("content"));

                        Gson gson = new Gson();
                        // The pics array is re-serialized and parsed into RDPicItem objects; the
                        // TypeToken keeps the List element type at runtime.
                        final List<RDPicItem> datas = gson.fromJson(incident.getJSONArray("pics").toString(), new TypeToken<List<RDPicItem>>() {
                        }.getType());
                        // Declared final so the adapter can read its width.
                        final MGridView picGrid = (MGridView) findViewById(R.id.article_detial_item_pics);
                        picGrid.setAdapter(new BaseAdapter() {
                            @Override
                            public int getCount() {
                                // One grid cell per picture; an empty pics array leaves the grid
                                // empty.
                                return datas.size();
                            }

                            @Override
                            public Object getItem(int position) {
                                // The grid needs only the count and views, so getItem and
                                // getItemId return fixed values.
                                return null;
                            }

                            @Override
                            public long getItemId(int position) {
                                return 0;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // A fresh cell is inflated on every call; convertView is not
                                // reused.
                                View view = View.inflate(ReportDetialActivity.this, R.layout.layout_single_image, null);
                                ImageView imageContent = (ImageView) view.findViewById(R.id.imageContent);
                                x.image().bind(imageContent, datas.get(position).getThumbUrl(), ImagesUtils.getImageOptions());
                                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageContent.getLayoutParams();
                                // Each side is 80% of a third of the grid width, with integer
                                // division first: width 1000 gives 333, then 266.4, truncated to
                                // 266. Before the grid is laid out its width is 0, making the
                                // image 0 by 0.
                                layoutParams.width = (int) (picGrid.getWidth() / 3 * 0.8f);
                                layoutParams.height = (int) (picGrid.getWidth() / 3 * 0.8f);
                                layoutParams.topMargin = 10;
                                imageContent.setLayoutParams(layoutParams);
                                // Keys are the view's own id and id+1, so both URLs travel with
                                // the view to the click handler: id+1 holds the thumbnail and id
                                // holds the full image.
                                imageContent.setTag(imageContent.getId() + 1, datas.get(position).getThumbUrl());
                                imageContent.setTag(imageContent.getId(), datas.get(position).getUrl());
                                // Taps on each picture go to the activity's onClick.
                                imageContent.setOnClickListener(ReportDetialActivity.this);
                                return view;
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ReportDetialActivity.this, "JSON解析错误", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFaild(Object error) {
                    // Network failures show the error's text in a dialog.
                    AlertUtils.showDialog(error.toString(), ReportDetialActivity.this);

                }

                @Override
                public void onProgress(long total, long progress) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Raised if building the body or the request params fails, and reported in a dialog
            // rather than a toast.
            AlertUtils.showDialog("JSON解析错误", this);
        }
    }

    /**
     * Receives taps on the picture views; the tapped ImageView carries the thumbnail URL under
     * id+1 and the full URL under its id.
     */
    @Override
    public void onClick(View v) {

    }
}
