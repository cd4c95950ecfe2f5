/*
 * Talks to the blog endpoints: paging through the community's posts, loading a post's detail,
 * paging its comments into that detail, creating a post and replying. Every method follows one
 * pattern: build a JSON payload, wrap it with BaseRequest.getBaseRequestParams under an endpoint
 * path, and send it with BaseRequest.requset. An anonymous callback then reads the reply envelope,
 * where code 0 means success. Posts and details are built by handing raw JSONObjects to
 * Blog.setJsonObject and BlogDetial.setData rather than through Gson. Loading a thread takes two
 * steps: getBlogDetial produces the BlogDetial that getReplayList later fills with comments.
 */
package ax.cust.android.impl;

import android.content.Context;

import ax.cust.android.App;
import ax.cust.android.chat.domain.Blog;
import ax.cust.android.chat.domain.BlogDetial;
import ax.cust.android.chat.domain.RecordList;
import ax.cust.android.utils.BaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class ChatService {

    /**
     * These are two type codes, 10 and 20; ARTICLE_MAIN equals the 10 that MarketService.replay
     * always sends as type.
     */
    public static final int ARTICLE_MAIN = 10;
    public static final int ARTICLE_SUB = 20;

    /**
     * Loads one page of the community's posts and delivers a List<Blog> built one element at a
     * time from data.blogs.
     */
    public void  getChatList(Context context, int pagenow, final BaseRequest.OnNetWorkCallback callback){
      try{
          JSONObject data = new JSONObject();
          data.put("commId",BaseRequest.getCommId(context));

          RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/blog/list_blogs",context,"",
                      20,pagenow,data);


          BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
              @Override
              public void onSuccess(Object result) {
                  try {
                      // String.valueOf turns a null result into the text "null", which fails the
                      // JSONObject parse and reaches the parse-error branch instead of throwing a
                      // NullPointerException here.
                      JSONObject jsonObject = new JSONObject(String.valueOf(result));
                      App.log("获取帖子列表:  "+ jsonObject);
                      // Any non-zero code is reported with the fixed no-data message rather than
                      // the server's msg.
                      if(jsonObject.getInt("code") == 0){
                        JSONArray array =   jsonObject.getJSONObject("data").getJSONArray("blogs");
                          List<Blog> blogList = new ArrayList<>();
                          int len = array.length();
                          // Each array element becomes its own Blog; an empty array still
                          // succeeds, with an empty list.
                          for(int i=0;i<len;i++){
                              Blog blog = new Blog();
                              blog.setJsonObject(array.getJSONObject(i));
                              blogList.add(blog);
                          }
                          callback.onSuccess(blogList);
                      }else{ callback.onFaild("暂无数据");
                      }
                  } catch (JSONException e) {
                      e.printStackTrace();
                      // A reply that cannot be parsed is reported to the caller with the fixed
                      // parse-error message.
                      callback.onFaild("JSON解析错误");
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
          callback.onFaild("JSON解析错误");
      }
    }

    /**
     * Loads a single post by numeric id and delivers a BlogDetial filled from data; its comments
     * come separately from getReplayList.
     */
    public void getBlogDetial(Context ctx, int id, final BaseRequest.OnNetWorkCallback callback){
        JSONObject data = new JSONObject();
        try {
            data.put("id",id);
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/blog/get_blog",ctx,"",
                    20,1,data);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        JSONObject jsonObject = new JSONObject(String.valueOf(result));
                        App.log("获取帖子详情:" + jsonObject);
                        if(jsonObject.getInt("code")!=0){
                            callback.onFaild(jsonObject.getString("msg"));
                        }else{
                            BlogDetial bd = new BlogDetial();
                            bd.setData(jsonObject.getJSONObject("data"));
                            callback.onSuccess(bd);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFaild("JSON解析错误");
                    }catch (Exception e){
                        e.printStackTrace();
                        callback.onFaild("JSON解析错误");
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of comments for post id and hands data.comments to bd.addData. It then
     * passes that same bd instance to onSuccess, so the caller's object is the one that changes.
     */
    public void getReplayList(Context ctx, int pagenow, int id, final BaseRequest.OnNetWorkCallback callback, final BlogDetial bd){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",id);
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/blog/list_comments",ctx,"",
                    20,pagenow,jsonObject);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    App.log("回复列表:  "+result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int code = jsonObject.getInt("code");

                        if(code == 0){
                            // bd is modified before the callback runs; a failure reply leaves it
                            // untouched.
                            bd.addData(jsonObject.getJSONObject("data").getJSONArray("comments"));
                            callback.onSuccess(bd);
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
     * 发新帖
     * @param ctx
     * @param content
     * @param pics
     * @param callback
     * @param rs
     */
    public void createNewArticle(Context ctx, String content, List<String> pics, final BaseRequest.OnNetWorkCallback callback, List<RecordList> rs) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Comma-joins pics with no trailing separator, e.g. [x, y] gives "x,y"; an empty list
            // leaves picList as the empty string.
            StringBuilder sb =new StringBuilder();
            if(pics.size()!=0){
                for(int i = 0;i<pics.size();i++){
                    if(i == pics.size()-1)
                        sb.append(pics.get(i));
                    else
                        sb.append(pics.get(i)+",");
                }
            }

            jsonObject.put("userId", BaseRequest.getUserId(ctx));
            jsonObject.put("content", content);
            // The post carries both the user id and the community id from BaseRequest; getChatList
            // filters on that same community id.
            jsonObject.put("commId",BaseRequest.getCommId(ctx));
            jsonObject.put("picList",sb.toString());

            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/blog/create_blog",ctx,"",
                    1,1,jsonObject);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    App.log(result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        if(jsonObject.getInt("code") == 0){
                            // Success forwards the raw reply object, not a parsed value, unlike
                            // replay, which sends an empty string.
                            callback.onSuccess(result);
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
                    callback.onFaild(error);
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
     * Posts a comment, sending type and pid to the server as type and replyId; the callback
     * receives an empty string on success.
     */
    public void replay(Context ctx, String content, final BaseRequest.OnNetWorkCallback callback,
                       int type, int pid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId",BaseRequest.getUserId(ctx));
            jsonObject.put("content",content);
            jsonObject.put("type",type);
            jsonObject.put("replyId",pid);
            RequestParams params = BaseRequest.getBaseRequestParams("/zeus_proj/blog/comment_blog", ctx,
                    "",1,1,jsonObject);
            BaseRequest.requset(params, new BaseRequest.OnNetWorkCallback() {
                @Override
                public void onSuccess(Object result) {
                    App.log("回帖"+result.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int code = jsonObject.getInt("code");
                        if(code == 0){
                            callback.onSuccess("");
                        }else {
                            callback.onFaild(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFaild("JSON解析错误");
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
