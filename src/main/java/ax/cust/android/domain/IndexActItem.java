/*
 * Summary of the first home-page activity; one made by its constructor has an empty, not null,
 * pics list.
 */
package ax.cust.android.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页活动: the first activity on the home page.
 */
public class IndexActItem {
    private String id;
    private String icon;
    private String title;
    private String begin_time;
    private String nick;
    private List<String> pics = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getBegin_time() {
        return begin_time;
    }

    public String getNick() {
        return nick;
    }

    public List<String> getPics() {
        return pics;
    }
}
