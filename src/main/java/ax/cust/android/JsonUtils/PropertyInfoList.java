/*
 * Holds a single private commName string and declares no methods.
 */
package ax.cust.android.JsonUtils;

//物业信息
public class PropertyInfoList {
    private String commName;
}
