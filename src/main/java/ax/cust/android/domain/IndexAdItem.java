package ax.cust.android.domain;

/**
 * 首页广告: picture and caption. The jump target (param) is read as ForAdIntentJson.
 */
public class IndexAdItem {
    private String pic;
    private String desc;

    public String getPic() {
        return pic;
    }

    public String getDesc() {
        return desc;
    }
}
