/*
 * One message of the reply: title, text and creation time, all kept as plain strings with no
 * setters.
 */
package ax.cust.android.JsonUtils;

//消息
public class MyMessage3Json {
    private String title;
    private String content;
    private String createdAt;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
