/*
 * Order data type with no fields or methods.
 */
package ax.cust.android.ebuy.ebuy.domain;

public class OrderData {
}
