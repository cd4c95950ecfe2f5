package ax.cust.android.utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * SMS code countdown: the button stays disabled and shows the seconds left until the time is up.
 */
public class TimeCountUtil extends CountDownTimer {
    private Button button;

    public TimeCountUtil(Activity activity, long millisInFuture, long countDownInterval, Button button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        button.setText(millisUntilFinished / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        button.setText("重新获取验证码");
        button.setEnabled(true);
    }
}
