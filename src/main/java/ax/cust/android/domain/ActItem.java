package ax.cust.android.domain;

import java.util.List;

/**
 * One activity of /activity/list_activities and /activity/my_activity (data.activities[]),
 * filled by Gson, so the field names are the JSON keys. picNum counts the thumbList entries.
 */
public class ActItem {
    private String id;
    private String title;
    private String icon;
    private String beginTime;
    private String endTime;
    private String picNum;
    private List<String> thumbList;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPicNum() {
        return picNum;
    }

    public List<String> getThumbList() {
        return thumbList;
    }
}
