/*
 * Shows the public service detail layout; this code does no loading or handling of its own.
 */
package ax.cust.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ax.cust.android.R;

public class PublicServiceDetialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_service_detial);
    }

}
