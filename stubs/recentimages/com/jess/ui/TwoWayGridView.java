// Small replacement of TwoWayGridView (com.jess.ui): a list adapter's views in one horizontal strip; a tap
// on an item goes to the item-click listener with the adapter's id of that item.
package com.jess.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    private ListAdapter listAdapter;

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Always a single horizontal strip here. The library's TwoWayGridView is an AdapterView
        // whose scroll direction and row or column count come from its layout attributes.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FrameLayout cell = new FrameLayout(parent.getContext());
                cell.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {
                FrameLayout cell = (FrameLayout) holder.itemView;
                View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                final View item = listAdapter.getView(position, old, cell);
                if (item != old) {
                    cell.removeAllViews();
                    cell.addView(item);
                }
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int at = holder.getAdapterPosition();
                        if (onItemClickListener != null && at != NO_POSITION) {
                            onItemClickListener.onItemClick(TwoWayGridView.this, item, at, listAdapter.getItemId(at));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return listAdapter == null ? 0 : listAdapter.getCount();
            }
        });
    }
}
