package ax.cust.android.ebuy.ebuy.domain;

/**
 * One advert of /v1/eshop/advert/query (data.list[]), filled by Gson, so the field names are the
 * JSON keys. A position starting with "1_" puts it in the carousel; url says what a tap opens.
 */
public class ScrollAd {
    private String position;
    private String url;
    private String smallPath;

    public String getPosition() {
        return position;
    }

    public String getUrl() {
        return url;
    }

    public String getSmallPath() {
        return smallPath;
    }
}
