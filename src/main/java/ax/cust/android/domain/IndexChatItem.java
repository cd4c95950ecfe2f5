/*
 * One blog summary on the home page; an instance made by its constructor starts with an empty, not
 * null, pics list.
 */
package ax.cust.android.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页发现圈子: one blog summary.
 */
public class IndexChatItem {
    private String id;
    private String nick;
    private String time;
    private String content;
    private String icon;
    private List<String> pics = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public String getIcon() {
        return icon;
    }

    public List<String> getPics() {
        return pics;
    }
}
