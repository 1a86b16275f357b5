/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager from the recyclerview support
 * library, which is not served here. It reports the visible rows of the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** -1 when the list is empty or not attached. */
    public int findFirstVisibleItemPosition() {
        if (this.recyclerView == null || this.recyclerView.getCount() == 0)
            return -1;
        return this.recyclerView.getFirstVisiblePosition();
    }

    public int findLastVisibleItemPosition() {
        if (this.recyclerView == null || this.recyclerView.getCount() == 0)
            return -1;
        return this.recyclerView.getLastVisiblePosition();
    }
}
