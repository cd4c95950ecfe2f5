/*
 * Shows the neighbor screen and looks up its FastNaviBar from the layout; nothing else is
 * configured on the bar here.
 */
package ax.cust.android.me.activity;

import android.os.Bundle;

import ax.cust.android.R;
import ax.cust.android.activity.BaseActivity;
import ax.cust.android.me.widgets.FastNaviBar;

public class MyNeighborActivity extends BaseActivity {

    private FastNaviBar myNbFastNaviList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_neighbor);
        initFastNaviList();
    }

    private void initFastNaviList() {
        myNbFastNaviList = (FastNaviBar) findViewById(R.id.myNbFastNaviList);
    }
}
