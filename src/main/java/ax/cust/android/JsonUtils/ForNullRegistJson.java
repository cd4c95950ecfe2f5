/*
 * Wraps the community-list reply; its data object holds the communities.
 */
package ax.cust.android.JsonUtils;

//小区列表接口的返回
public class ForNullRegistJson {
    private ForNullRegistJson2 data;

    public ForNullRegistJson2 getData() {
        return data;
    }
}
