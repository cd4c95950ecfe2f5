/*
 * Checked exception raised when a request body is missing.
 */
package ax.cust.android.ebuy.ebuy.exceptions;

public class NullBodyException extends Exception {

    public NullBodyException(String detailMessage) {
        super(detailMessage);
    }
}
