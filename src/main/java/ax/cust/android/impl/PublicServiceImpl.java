/*
 * Fills a list with eight fixed public-service category labels in a set order and tells the
 * RecyclerView adapter to refresh; no network call is made.
 */
package ax.cust.android.impl;

import android.support.v7.widget.RecyclerView;

import ax.cust.android.protocol.IPublicService;

import java.util.List;

public class PublicServiceImpl implements IPublicService{
    @Override
    public void getData(RecyclerView.Adapter adapter, List data, Object... params) {
        // Appends rather than replaces, so calling getData twice leaves sixteen entries.
        for (int i = 0; i < 8; i++) {
            if (i == 0)
                data.add("政府");
            else if (i == 1)
                data.add("街道");
            else if (i == 2)
                data.add("派出所");
            else if (i == 3)
                data.add("银行");
            else if (i == 4)
                data.add("学校");
            else if (i == 5)
                data.add("医院");
            else if (i == 6)
                data.add("公交");
            else if (i == 7)
                data.add("电信");
        }
        adapter.notifyDataSetChanged();
    }
}
