package ax.cust.android.domain;

/**
 * One reported incident of /incident/list_incidents (data.incidents[]), filled by Gson, so the
 * field names are the JSON keys. status "10" means pending.
 */
public class Incidents {
    private String id;
    private String content;
    private String createdAt;
    private String status;
    private String nickname;
    private String icon;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getStatus() {
        return status;
    }

    public String getNickname() {
        return nickname;
    }

    public String getIcon() {
        return icon;
    }
}
