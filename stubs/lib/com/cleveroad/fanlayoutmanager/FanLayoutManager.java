// Stand-in for Cleveroad's FanLayoutManager: lays the cards side by side in one horizontally
// scrolling row, vertically centred, at the size the settings give (no fan animation).
package com.cleveroad.fanlayoutmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

public class FanLayoutManager extends RecyclerView.LayoutManager {
    private final int itemWidth;
    private final int itemHeight;
    private int scrollX;

    public FanLayoutManager(Context context, FanLayoutManagerSettings settings) {
        float density = context.getResources().getDisplayMetrics().density;
        itemWidth = Math.round(settings.getViewWidthDp() * density);
        itemHeight = Math.round(settings.getViewHeightDp() * density);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(itemWidth, itemHeight);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fill(Math.min(scrollX, maxScroll(state)), recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int old = scrollX;
        fill(Math.max(0, Math.min(scrollX + dx, maxScroll(state))), recycler, state);
        return scrollX - old;
    }

    private int maxScroll(RecyclerView.State state) {
        return Math.max(0, getPaddingLeft() + state.getItemCount() * itemWidth + getPaddingRight() - getWidth());
    }

    // Lays out the cards that show at offset x; the ones that no longer show are recycled.
    private void fill(int x, RecyclerView.Recycler recycler, RecyclerView.State state) {
        scrollX = x;
        detachAndScrapAttachedViews(recycler);
        int top = (getHeight() - itemHeight) / 2;
        for (int i = x / itemWidth; i < state.getItemCount(); i++) {
            int left = getPaddingLeft() + i * itemWidth - x;
            if (left >= getWidth()) break;
            View view = recycler.getViewForPosition(i);
            addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY));
            // Each card is placed upright on a straight row, unlike the library's manager, which
            // rotates the cards along an arc.
            layoutDecorated(view, left, top, left + itemWidth, top + itemHeight);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }
}
