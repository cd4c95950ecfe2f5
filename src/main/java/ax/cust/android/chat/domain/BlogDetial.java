/*
 * Builds a blog's detail from the get-blog reply and grows its comment list page by page. setData
 * fills the post fields, replaces pics with a Gson parse of the pics array, and hands any embedded
 * comments to addData. addData only appends, and setData does too through it. setData should
 * therefore run once per object and before any addData, or comments repeat.
 */
package ax.cust.android.chat.domain;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ax.cust.android.me.activity.ReportDetialActivity.RDPicItem;

/**
 * One blog from /blog/get_blog with its comments. setData reads the post and, from "comments",
 * page 1 of the comments; addData appends each further page from /blog/list_comments.
 */
public class BlogDetial {
    private String nickname;
    private String createdAt;
    private String content;
    private String picNum;
    private List<RDPicItem> pics = new ArrayList<>();
    private List<Comments> comments = new ArrayList<>();

    public void setData(JSONObject data) throws JSONException {
        nickname = data.optString("nickname");
        createdAt = data.optString("createdAt");
        content = data.optString("content");
        // Unlike the other fields, picNum falls back to "0", so a missing count reads as zero.
        picNum = data.optString("picNum", "0");
        JSONArray p = data.optJSONArray("pics");
        if (p != null) {
            // The org.json array is turned back into text because Gson reads JSON text, not
            // JSONArray; each element maps onto RDPicItem by field name.
            pics = new Gson().fromJson(p.toString(), new TypeToken<List<RDPicItem>>() {
            }.getType());
        }
        JSONArray c = data.optJSONArray("comments");
        if (c != null) {
            addData(c);
        }
    }

    /**
     * Appends each object of array as a Comments. getJSONObject throws JSONException on a
     * non-object element, and the elements before it stay added.
     */
    public void addData(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Comments c = new Comments();
            c.nickname = json.optString("nickname");
            c.replyId = json.optString("replyId");
            c.content = json.optString("content");
            // The comment's time key is read as "createAt", not the post's "createdAt".
            c.createAt = json.optString("createAt");
            comments.add(c);
        }
    }

    public String getNickname() {
        return nickname;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getContent() {
        return content;
    }

    public String getPicNum() {
        return picNum;
    }

    public List<RDPicItem> getPics() {
        return pics;
    }

    public List<Comments> getComments() {
        return comments;
    }

    /**
     * One comment. replyId is what a reply to this comment is sent with; content is HTML.
     */
    public static class Comments {
        private String nickname;
        private String replyId;
        private String content;
        private String createAt;

        public String getNickname() {
            return nickname;
        }

        public String getReplyId() {
            return replyId;
        }

        public String getContent() {
            return content;
        }

        public String getCreateAt() {
            return createAt;
        }
    }
}
