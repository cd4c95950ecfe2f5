/*
 * Supplies fixed, locally built data to home-screen adapters with no network call: nine service
 * category labels, or the integers 0 through 9. Each method appends to the given list and then
 * calls notifyDataSetChanged.
 */
package ax.cust.android.impl;

import android.support.v7.widget.RecyclerView;

import ax.cust.android.protocol.IHomeArtifactService;

import java.util.List;

public class HomeArtifactServiceImpl implements IHomeArtifactService{
    @Override
    public void getData(RecyclerView.Adapter adapter, List data, Object... params) {
        // Appends the nine labels in a fixed order for indexes 0 to 8; the list is not cleared
        // first, so a second call leaves eighteen entries.
        for (int i = 0; i < 9; i++) {
            if (i == 0)
                data.add("家政清洁");
            else if (i == 1)
                data.add("汽车服务");
            else if (i == 2)
                data.add("快递物流");
            else if (i == 3)
                data.add("管道疏通");
            else if (i == 4)
                data.add("家电维修");
            else if (i == 5)
                data.add("搬家服务");
            else if (i == 6)
                data.add("洗衣");
            else if (i == 7)
                data.add("开锁");
            else if (i == 8)
                data.add("月嫂保姆");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void getArtifactsByType(RecyclerView.Adapter adapter, List data, Object... params) {
        // Appends the Integers 0 to 9 after any existing contents.
        for (int i = 0; i < 10; i++) {
            data.add(i);
        }
        adapter.notifyDataSetChanged();
    }
}
