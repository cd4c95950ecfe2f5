/*
 * Activity detail with its participants in comments and its pictures as RDPicItem, both element
 * types borrowed from the screens that show them. Neither list has an initial value, so either
 * stays null when the reply lacks it.
 */
package ax.cust.android.domain;

import java.util.List;

import ax.cust.android.me.activity.ReportDetialActivity.RDPicItem;
import ax.cust.android.activity.ActDetialActivity;

/**
 * One activity from /activity/get_activity (data), filled by Gson, so the field names are the
 * JSON keys. comments are the participants; selfPosted and selfEnrolled are "0" or "1".
 */
public class ActDetial {
    private String id;
    private String content;
    private String sponsor;
    private String phone;
    private String beginTime;
    private String endTime;
    private String selfPosted;
    private String selfEnrolled;
    /**
     * Element type is nested in ActDetialActivity, so this model depends on that screen class.
     */
    private List<ActDetialActivity.ActSubItem> comments;
    private List<RDPicItem> pics;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getSponsor() {
        return sponsor;
    }

    public String getPhone() {
        return phone;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getSelfPosted() {
        return selfPosted;
    }

    public String getSelfEnrolled() {
        return selfEnrolled;
    }

    public List<ActDetialActivity.ActSubItem> getComments() {
        return comments;
    }

    public List<RDPicItem> getPics() {
        return pics;
    }
}
