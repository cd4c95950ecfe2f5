/*
 * JSON data holder for a list of ForNullRegistJson3 entries, stored in the communities field and
 * read and written through its getter and setter.
 */
package ax.cust.android.JsonUtils;

import java.util.ArrayList;

//小区列表
public class ForNullRegistJson2 {
    private ArrayList<ForNullRegistJson3> communities;

    public ArrayList<ForNullRegistJson3> getCommunities() {
        return communities;
    }

    public void setCommunities(ArrayList<ForNullRegistJson3> communities) {
        this.communities = communities;
    }
}
