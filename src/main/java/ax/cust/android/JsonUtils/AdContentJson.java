/*
 * Data holder with one data field of type AdContentRJson.
 */
package ax.cust.android.JsonUtils;

public class AdContentJson {
    private AdContentRJson data;

    public AdContentRJson getData() {
        return data;
    }

    public void setData(AdContentRJson data) {
        this.data = data;
    }
}
