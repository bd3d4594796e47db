// Small replacement of ShimmerRecyclerView (com.cooltechworks.views.shimmer): while the content loads it shows
// placeholder rows that pulse.
package com.cooltechworks.views.shimmer;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ShimmerRecyclerView extends RecyclerView {

    public enum LayoutMangerType {
        LINEAR_VERTICAL, LINEAR_HORIZONTAL
    }

    /**
     * The placeholder count is fixed at ten and the constructor reads no shimmer attributes. The
     * library instead takes the count and the row layout from XML attributes such as
     * shimmer_demo_child_count.
     */
    private static final int DEMO_CHILD_COUNT = 10;

    private LayoutMangerType demoLayoutManager = LayoutMangerType.LINEAR_VERTICAL;

    public ShimmerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDemoLayoutManager(LayoutMangerType type) {
        demoLayoutManager = type;
    }

    public void showShimmerAdapter() {
        final boolean horizontal = demoLayoutManager == LayoutMangerType.LINEAR_HORIZONTAL;
        setLayoutManager(new LinearLayoutManager(getContext(),
                horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));
        final float density = getResources().getDisplayMetrics().density;
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                        horizontal ? (int) (160 * density) : ViewGroup.LayoutParams.MATCH_PARENT,
                        horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (90 * density));
                int margin = (int) (8 * density);
                lp.setMargins(margin, margin, margin, margin);
                row.setLayoutParams(lp);
                row.setBackgroundColor(Color.LTGRAY);
                return new ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                AlphaAnimation pulse = new AlphaAnimation(1f, 0.4f);
                pulse.setDuration(700);
                pulse.setRepeatMode(Animation.REVERSE);
                pulse.setRepeatCount(Animation.INFINITE);
                holder.itemView.startAnimation(pulse);
            }

            @Override
            public int getItemCount() {
                return DEMO_CHILD_COUNT;
            }
        });
    }
}
