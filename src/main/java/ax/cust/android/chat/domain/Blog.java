/*
 * Reads one blog row field by field with optString, so an absent key gives "" instead of throwing.
 * thumbList starts empty and setJsonObject appends to it, so each call adds to the thumbnails
 * already there.
 */
package ax.cust.android.chat.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of /blog/list_blogs (data.blogs[]), copied by hand from its JSON object. Missing keys
 * give "" and an empty thumbList.
 */
public class Blog {
    private String id;
    private String icon;
    private String createdAt;
    private String content;
    private String nickname;
    private String comNum;
    private List<String> thumbList = new ArrayList<>();

    public void setJsonObject(JSONObject json) {
        id = json.optString("id");
        icon = json.optString("icon");
        createdAt = json.optString("createdAt");
        content = json.optString("content");
        nickname = json.optString("nickname");
        comNum = json.optString("comNum");
        JSONArray thumbs = json.optJSONArray("thumbList");
        // A missing or non-array thumbList leaves thumbs null, and the loop condition stops before
        // any read.
        for (int i = 0; thumbs != null && i < thumbs.length(); i++) {
            thumbList.add(thumbs.optString(i));
        }
    }

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getContent() {
        return content;
    }

    public String getNickname() {
        return nickname;
    }

    public String getComNum() {
        return comNum;
    }

    public List<String> getThumbList() {
        return thumbList;
    }
}
