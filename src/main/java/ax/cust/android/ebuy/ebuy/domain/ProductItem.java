package ax.cust.android.ebuy.ebuy.domain;

/**
 * One product of /v1/eshop/goods/pageQuery (data.list[]), filled by Gson, so the field names are
 * the JSON keys. Prices are decimal strings; ifGroup is "0" to "3"; groupEndTime is
 * "yyyy-MM-dd HH:mm:ss".
 */
public class ProductItem {
    private String id;
    private String name;
    private String smallPath;
    private String oldPrice;
    private String currentPrice;
    private String ifGroup;
    private String groupEndTime;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSmallPath() {
        return smallPath;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public String getCurrentPrice() {
        return currentPrice;
    }

    public String getIfGroup() {
        return ifGroup;
    }

    public String getGroupEndTime() {
        return groupEndTime;
    }
}
