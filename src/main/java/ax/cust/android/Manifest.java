/*
 * Declares one permission name as a string constant in the nested permission class.
 */
package ax.cust.android;

public final class Manifest {
    public static final class permission {
        public static final String android = "getui.permission.GetuiService.ax.cust.android";
    }
}
