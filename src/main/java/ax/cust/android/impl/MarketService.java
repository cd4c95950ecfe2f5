/*
 * Wraps the flea-market endpoints: creating a listing with pictures, paging the community's
 * listings, loading one listing's detail and commenting on it. Each method puts its fields into a
 * JSONObject, turns that into request parameters with BaseRequest.getBaseRequestParams, and sends
 * them with BaseRequest.requset. An anonymous callback then reads the reply's code and calls the
 * caller's onSuccess for 0, or onFaild with the server's msg otherwise. Listings and details are
 * filled by handing raw JSON to MarketItem.setData and MarketDetial.setData. Every failure
 * reaching the caller is a String: transport errors go through toString, and parse errors use one
 * fixed message.
 */
package ax.cust.android.impl;

import android.content.Context;

import ax.cust.android.App;
import ax.cust.android.domain.MarketDetial;
import ax.cust.android.domain.MarketItem;
import ax.cust.android.utils.BaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class MarketService {

    /**
     * Creates a listing with the given text and pictures under the user id from BaseRequest;
     * success is signalled with an empty string.
     */
    public void submitProduct(Context ctx, String content, List<String> pics, final BaseRequest.OnNetWorkCallback callback){
        StringBuilder sb = new StringBuilder();
        // Builds picList as a comma-separated string with no trailing comma, e.g. [p1, p2, p3]
        // becomes "p1,p2,p3" and an empty list becomes ""; pics must be non-null.
        for (int i = 0;i<pics.size();i++){
            if(i == pics.size()-1)
                sb.append(pics.get(i));
            else
                sb.append(pics.get(i)+",");
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId",BaseRequest.getUserId(ctx));
            jsonObject.put("content",content);
            jsonObject.put("picList",sb.toString());
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/flea/create_flea",ctx,"",
                    1,1,jsonObject);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        App.log("跳蚤发帖:  "+jsonObject);
                        if(jsonObject.getInt("code") == 0){
                            callback.onSuccess("");
                        }else{
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFaild("JSON解析错误");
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
            // If building the payload throws, no request is sent and the caller gets the fixed
            // parse-error message.
            callback.onFaild("JSON解析错误");
        }
    }

    /**
     * Loads one page of the community's listings and delivers a List<MarketItem> in the order the
     * server's fleas array gives.
     */
    public void getProductList(Context ctx, int pagenow, final BaseRequest.OnNetWorkCallback callback){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("commId",BaseRequest.getCommId(ctx));

            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/flea/list_fleas",ctx,"",
                    20,pagenow,jsonObject);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    App.log("跳蚤列表: "+result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        // The list is created before the code check but is delivered only for code
                        // 0; an empty fleas array still succeeds, with an empty list.
                        List<MarketItem> ms = new ArrayList<MarketItem>();
                        if(jsonObject.getInt("code") == 0){
                            JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("fleas");
                            for(int i=0;i<jsonArray.length();i++){
                                MarketItem mi = new MarketItem();
                                mi.setData(jsonArray.getJSONObject(i));
                                ms.add(mi);
                            }
                            callback.onSuccess(ms);
                        }else{
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFaild("JSON解析错误");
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
     * Fetches one listing by its string id and returns a MarketDetial built from data; the fixed
     * 30 and 1 go to getBaseRequestParams in place of a caller-chosen page.
     */
    public void getProductDetial(Context ctx, String id, final BaseRequest.OnNetWorkCallback callback){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id",id);
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/flea/get_flea",ctx,"",
                    30,1,jsonObject);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        App.log("跳蚤详情: "+jsonObject);
                        if(jsonObject.getInt("code") == 0){
                            MarketDetial md = new MarketDetial();
                            md.setData(jsonObject.getJSONObject("data"));
                            callback.onSuccess(md);
                        }else{
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFaild("JSON解析错误");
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
     * Comments on a listing; replyId selects the item being answered and the callback gets an
     * empty string on success.
     */
    public void replay(Context ctx, String msg, int replyId, final BaseRequest.OnNetWorkCallback callback){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId",BaseRequest.getUserId(ctx));
            jsonObject.put("content",msg);
            // type is fixed at 10, the same value as ChatService.ARTICLE_MAIN.
            jsonObject.put("type",10);
            jsonObject.put("replyId",replyId);
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/flea/comment_flea",ctx,"",
                    1,1,jsonObject);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        if(jsonObject.getInt("code") == 0){
                            callback.onSuccess("");
                        }else{
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFaild("JSON解析错误");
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
}
