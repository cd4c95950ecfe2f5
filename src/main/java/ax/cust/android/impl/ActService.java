/*
 * Wraps the server's activity endpoints: listing the community's activities, listing the current
 * user's own, fetching one activity's detail and creating a new one. Each method builds a JSON
 * payload from its arguments plus the user or community id that BaseRequest reads from the
 * Context. It wraps that payload with BaseRequest.getBaseRequestParams under an endpoint path and
 * sends it with BaseRequest.requset. An anonymous callback then parses the reply envelope, treats
 * code 0 as success, and forwards either a converted result or the server's msg to the caller's
 * callback. Results reach the caller only through that callback; the methods return nothing.
 */
package ax.cust.android.impl;

import android.content.Context;

import ax.cust.android.App;
import ax.cust.android.domain.ActDetial;
import ax.cust.android.domain.ActItem;
import ax.cust.android.utils.BaseRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Has no fields, so every call builds its own payload and response handler and calls do not share
 * state.
 */
public class ActService {

    /**
     * Requests one page of the community's activities; on success the callback receives a
     * List<ActItem> decoded from data.activities, otherwise the server's msg or a transport error
     * string.
     */
    public void getPublicActList(Context ctx, int pagenow, final BaseRequest.OnNetWorkCallback callback){
        try {
            JSONObject data = new JSONObject();
            // The community id comes from BaseRequest, so the list is scoped to whichever
            // community the Context resolves to at call time.
            data.put("commId",BaseRequest.getCommId(ctx));

            // The 20 and pagenow are passed through unchanged, so page numbering is whatever the
            // caller supplies.
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/activity/list_activities", ctx,
                    "",20,pagenow,data);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        // getInt throws JSONException if code is missing or not a number, which
                        // goes to the catch below instead of either callback branch.
                        int code = jsonObject.getInt("code");
                        if(code == 0){
                            Gson gson = new Gson();
                            List<ActItem> acts = new ArrayList<>();

                            JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("activities");
                            // The anonymous TypeToken subclass keeps the generic List<ActItem>
                            // type at runtime so Gson builds ActItem elements; the org.json array
                            // is re-serialised to text because Gson reads JSON text, not org.json
                            // objects.
                            acts = gson.fromJson(jsonArray.toString(),new TypeToken<List<ActItem>>(){}.getType());
                            App.log("活动列表:  "+acts.toString());
                            // The list travels as the Object result, so the caller must cast it
                            // back to List<ActItem>.
                            callback.onSuccess(acts);

                        }else{
                            // A non-zero code is passed on with the server's msg text.
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFaild(Object error) {
                    // Transport failures are forwarded in string form, so the caller receives a
                    // String on both failure paths.
                    callback.onFaild(error.toString());
                }

                @Override
                public void onProgress(long total, long current) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the payload throws, no request is sent and the caller receives the fixed
            // parse-error message.
            callback.onFaild("JSON解析错误");
        }
    }
    /**
     * Same flow as getPublicActList, but keyed by the user id and sent to my_activity, so it lists
     * the current user's activities; the result is again a List<ActItem> from data.activities.
     */
    public void getMyActList(Context ctx, int pagenow, final BaseRequest.OnNetWorkCallback callback){
        try {
            JSONObject data = new JSONObject();
            data.put("userId",BaseRequest.getUserId(ctx));
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/activity/my_activity", ctx,
                    "",20,pagenow,data);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int code = jsonObject.getInt("code");
                        if(code == 0){
                            Gson gson = new Gson();
                            List<ActItem> acts = new ArrayList<ActItem>();

                            JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("activities");
                            acts = gson.fromJson(jsonArray.toString(),new TypeToken<List<ActItem>>(){}.getType());
                            App.log("活动列表:  "+acts.toString());
                            callback.onSuccess(acts);

                        }else{
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFaild(Object error) {
                    callback.onFaild(error.toString());
                }

                @Override
                public void onProgress(long total, long current) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFaild("JSON解析错误");
        }
    }

    /**
     * Fetches one activity by id together with the user id and hands the callback a single
     * ActDetial decoded from data.
     */
    public void getActDetial(Context ctx, String id, final BaseRequest.OnNetWorkCallback callback){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId",BaseRequest.getUserId(ctx));
            jsonObject.put("id",id);
            RequestParams requestParams = BaseRequest.getBaseRequestParams("/zeus_proj/activity/get_activity",
                    ctx,"",10,1,jsonObject);

            BaseRequest.requset(requestParams, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The raw reply is logged before parsing, so an unparseable body still shows
                    // up in the log.
                    App.log("活动详情:   "+result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int code = jsonObject.getInt("code");
                        if(code ==0){
                            Gson gson = new Gson();
                            // Gson maps the data object onto ActDetial fields by name.
                            ActDetial data = gson.fromJson(jsonObject.getJSONObject("data").toString(),ActDetial.class);
                            callback.onSuccess(data);
                            App.log(data.toString());
                        }else{
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFaild(Object error) {
                    // Unlike the list methods, the transport error object is forwarded as is, not
                    // converted to a string.
                    callback.onFaild(error);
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
     * Creates an activity from the form fields and a list of picture references; success is
     * reported with an empty string, so the caller gets no id or object back.
     */
    public void submitAct(Context ctx, String title, String content,
                          final String beginTime, final String endTime, String phone,List<String> list,
                          final BaseRequest.OnNetWorkCallback callback){
        JSONObject jsonObject = new JSONObject();

        // Joins the pictures with commas and no trailing separator: [a, b, c] gives "a,b,c", a
        // single item gives just that item, and an empty list gives "". The list must be non-null
        // because size() is called on it.
        StringBuilder sb = new StringBuilder();
        for (int i = 0 ;i< list.size();i++){
            if(i==list.size()-1)
                sb.append(list.get(i));
            else
                sb.append(list.get(i)+",");
        }
        try{
            jsonObject.put("title",title);
            jsonObject.put("content",content);
            jsonObject.put("beginTime",beginTime);
            jsonObject.put("endTime",endTime);
            // The owner is the user id BaseRequest reads from the Context, not an argument.
            jsonObject.put("userId",BaseRequest.getUserId(ctx));
            jsonObject.put("phone",phone);
            jsonObject.put("picList",sb.toString());
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/activity/create_activity", ctx,
                    "",1,1,jsonObject);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    App.log("活动发帖"+result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int code = jsonObject.getInt("code");
                        if(code == 0){
                            // Only the code is checked; anything else in a successful reply is
                            // dropped.
                            callback.onSuccess("");
                        }else{
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFaild(Object error) {
                    callback.onFaild(error);
                }

                @Override
                public void onProgress(long total, long current) {

                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
