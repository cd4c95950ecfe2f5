/*
 * Declares one getData call taking a RecyclerView adapter, a list and extra arguments.
 */
package ax.cust.android.protocol;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public interface IPublicService {
    void getData(RecyclerView.Adapter adapter, List list, Object... args);
}
