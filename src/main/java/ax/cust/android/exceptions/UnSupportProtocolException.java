/*
 * Checked exception that carries only a detail message, with no cause or extra fields.
 */
package ax.cust.android.exceptions;

public class UnSupportProtocolException extends Exception {
    public UnSupportProtocolException(String detailMessage) {
        super(detailMessage);
    }
}
