package ax.cust.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ax.cust.android.App;

public class AlertUtils {
    private static AlertDialog alertDialog;

    public static void showDialog(String msg, Context context) {
        App.log("dialog " + msg);
        try {
            if (!alertDialog.isShowing()) {
                alertDialog.setTitle("提示");
                alertDialog.setMessage(msg);
                alertDialog.show();
            }
        } catch (Exception e) {
            if (alertDialog == null) {
                alertDialog = new AlertDialog.Builder(context).create();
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
