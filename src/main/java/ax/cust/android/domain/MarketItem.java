/*
 * One market post in a list, filled by setData from a JSONObject. optString turns absent keys into
 * "", except picNum, which becomes "0". thumbList is only appended to, so each setData call adds
 * to what earlier calls put there.
 */
package ax.cust.android.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One flea-market post of /flea/list_fleas (data.fleas[]), copied by hand from its JSON object.
 * status "20" means sold; picNum counts the thumbList entries.
 */
public class MarketItem {
    private String id;
    private String icon;
    private String nickname;
    private String createdAt;
    private String status;
    private String content;
    private String picNum;
    private List<String> thumbList = new ArrayList<>();

    public void setData(JSONObject json) {
        id = json.optString("id");
        icon = json.optString("icon");
        nickname = json.optString("nickname");
        createdAt = json.optString("createdAt");
        status = json.optString("status");
        content = json.optString("content");
        picNum = json.optString("picNum", "0");
        JSONArray thumbs = json.optJSONArray("thumbList");
        // A missing thumbList leaves thumbs null, and the loop condition stops before reading.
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

    public String getNickname() {
        return nickname;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public String getPicNum() {
        return picNum;
    }

    public List<String> getThumbList() {
        return thumbList;
    }
}
