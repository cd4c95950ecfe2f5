/*
 * Declares two calls that each take a RecyclerView adapter, a list and any number of extra
 * arguments.
 */
package ax.cust.android.protocol;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public interface IHomeArtifactService {
    void getData(RecyclerView.Adapter adapter, List list, Object... args);

    void getArtifactsByType(RecyclerView.Adapter adapter, List list, Object... args);
}
