/*
 * Shows a message in one static AlertDialog that is kept between calls and tied to the Context it
 * was built for. A call from the same context reuses that dialog and drops the new message if the
 * dialog is already showing. A call from another context builds a fresh dialog, and cancelling a
 * dialog clears it so the next call builds another.
 */
package ax.cust.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ax.cust.android.App;

public class AlertUtils {
    private static AlertDialog alertDialog;
    private static Context dialogContext;

    public static void showDialog(String msg, Context context) {
        App.log("dialog " + msg);
        try {
            // the dialog of another screen (closed by now, or under this one) is not reused here
            if (dialogContext != context) {
                alertDialog = null;
            }
            // When alertDialog is null this call throws, and the catch block is where a dialog is
            // built for the context and shown.
            if (!alertDialog.isShowing()) {
                alertDialog.setTitle("提示");
                alertDialog.setMessage(msg);
                alertDialog.show();
            }
        } catch (Exception e) {
            if (alertDialog == null) {
                alertDialog = new AlertDialog.Builder(context).create();
                dialogContext = context;
            }
            try {
                if (!alertDialog.isShowing()) {
                    alertDialog.setTitle("提示");
                    alertDialog.setMessage(msg);
                    alertDialog.show();
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }
                    });
                }
            } catch (Exception en) {

            }

        }
    }
}
