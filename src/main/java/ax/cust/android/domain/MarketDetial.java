/*
 * Fills a flea-market post from one JSONObject in a single setData call. Plain fields come from
 * optString, pics from Gson reading the array's text, and comments from a hand loop into
 * MarketDetialComment. Missing strings become "", a missing picNum becomes "0", and missing arrays
 * leave pics and comments as their empty initial lists. comments is only appended to, so a second
 * setData on the same object keeps the earlier comments and adds the new ones.
 */
package ax.cust.android.domain;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ax.cust.android.me.activity.ReportDetialActivity.RDPicItem;

/**
 * One flea-market post from /flea/get_flea with all its comments (they are not paged).
 * commentedAt is the post's own time; selfPosted "1" marks the user's own post.
 */
public class MarketDetial {
    private String id;
    private String nickname;
    private String commentedAt;
    private String content;
    private String selfPosted;
    private String status;
    private String picNum;
    private List<RDPicItem> pics = new ArrayList<>();
    private List<MarketDetialComment> comments = new ArrayList<>();

    public void setData(JSONObject data) throws JSONException {
        id = data.optString("id");
        nickname = data.optString("nickname");
        commentedAt = data.optString("commentedAt");
        content = data.optString("content");
        selfPosted = data.optString("selfPosted");
        status = data.optString("status");
        // picNum alone falls back to "0", so a missing count reads as zero rather than "".
        picNum = data.optString("picNum", "0");
        JSONArray picArray = data.optJSONArray("pics");
        if (picArray != null) {
            // Replaces the initial empty list; Gson reads the array's text and maps each element
            // onto RDPicItem by field name.
            pics = new Gson().fromJson(picArray.toString(), new TypeToken<List<RDPicItem>>() {
            }.getType());
        }
        JSONArray commentArray = data.optJSONArray("comments");
        // The null test in the condition covers a missing comments key. getJSONObject throws
        // JSONException on a non-object element, and comments read before it remain.
        for (int i = 0; commentArray != null && i < commentArray.length(); i++) {
            JSONObject json = commentArray.getJSONObject(i);
            MarketDetialComment comment = new MarketDetialComment();
            comment.nickname = json.optString("nickname");
            comment.content = json.optString("content");
            comment.createdAt = json.optString("createdAt");
            comments.add(comment);
        }
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCommentedAt() {
        return commentedAt;
    }

    public String getContent() {
        return content;
    }

    public String getSelfPosted() {
        return selfPosted;
    }

    public String getStatus() {
        return status;
    }

    public String getPicNum() {
        return picNum;
    }

    public List<RDPicItem> getPics() {
        return pics;
    }

    public List<MarketDetialComment> getComments() {
        return comments;
    }

    /**
     * One comment's author, text and time; the enclosing setData writes its private fields
     * directly, as Java allows for a nested class.
     */
    public static class MarketDetialComment {
        private String nickname;
        private String content;
        private String createdAt;

        public String getNickname() {
            return nickname;
        }

        public String getContent() {
            return content;
        }

        public String getCreatedAt() {
            return createdAt;
        }
    }
}
