package ax.cust.android.activity;

import android.os.Bundle;

import ax.cust.android.R;

/**
 * Shows the user agreement, a fixed text in the layout.
 */
public class UserAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
    }
}
