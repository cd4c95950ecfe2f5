/*
 * Wraps the advert-content reply; its data object holds the actual content.
 */
package ax.cust.android.JsonUtils;

//广告内容接口的返回
public class AdContentInfoJson {
    private AdContentJson data;

    public AdContentJson getData() {
        return data;
    }
}
