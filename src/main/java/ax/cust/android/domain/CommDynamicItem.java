/*
 * One news entry: id, type, title, picture and content, all kept as strings with no setters.
 */
package ax.cust.android.domain;

/**
 * 社区动态: one news item.
 */
public class CommDynamicItem {
    private String id;
    private String type;
    private String title;
    private String pic;
    private String content;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPic() {
        return pic;
    }

    public String getContent() {
        return content;
    }
}
