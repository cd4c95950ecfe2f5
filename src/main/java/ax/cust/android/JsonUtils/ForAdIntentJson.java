/*
 * Jump parameter of an advert; the fixed home advert reuses it by subclassing.
 */
package ax.cust.android.JsonUtils;

//广告的跳转参数
public class ForAdIntentJson {
    private String param;

    public String getParam() {
        return param;
    }
}
