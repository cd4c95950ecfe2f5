/*
 * Advert content whose only value is the HTML text to show.
 */
package ax.cust.android.JsonUtils;

//广告内容
public class AdContentRJson {
    /**
     * HTML text.
     */
    private String content;

    public String getContent() {
        return content;
    }
}
