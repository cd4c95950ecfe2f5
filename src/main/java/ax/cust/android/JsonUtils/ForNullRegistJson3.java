package ax.cust.android.JsonUtils;

//小区
public class ForNullRegistJson3 {
    /**
     * custID is null when the user owns no room in this community.
     */
    private String custID;
    private String commId;
    private String name;

    public String getCustID() {
        return custID;
    }

    public String getCommId() {
        return commId;
    }

    public String getName() {
        return name;
    }
}
