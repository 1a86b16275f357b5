/*
 * Stand-in for android.support.v7.widget.RecyclerView from the recyclerview support library, which
 * is not served here. Only the members the app calls; it builds on ListView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Unlike the real RecyclerView, which extends ViewGroup, this stub is a ListView, so items scroll
 * and recycle as ListView rows do.
 */
public class RecyclerView extends ListView {
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    private int lastFirstVisible = 0;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Rows rather than pixels: dy is how many rows the first visible one moved.
                int dy = firstVisibleItem - lastFirstVisible;
                lastFirstVisible = firstVisibleItem;
                for (OnScrollListener listener : scrollListeners)
                    listener.onScrolled(RecyclerView.this, 0, dy);
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter == null ? null : new Bridge(adapter));
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        this.scrollListeners.add(listener);
    }

    /** Hands the RecyclerView adapter's items to ListView. */
    private static class Bridge extends BaseAdapter {
        private final Adapter adapter;

        Bridge(Adapter adapter) {
            this.adapter = adapter;
            adapter.bridge = this;
        }

        @Override
        public int getCount() {
            return this.adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // The real RecyclerView accepts any int as a view type, but here ListView needs
            // getItemViewType to stay between 0 and 7.
            return 8;
        }

        @Override
        public int getItemViewType(int position) {
            return this.adapter.getItemViewType(position);
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = this.adapter.onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.position = position;
            this.adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        private BaseAdapter bridge;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (this.bridge != null)
                this.bridge.notifyDataSetChanged();
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        private int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this holder was last bound to. */
        public final int getLayoutPosition() {
            return this.position;
        }
    }

    public static abstract class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
