// Stand-in for Cleveroad's FanChildDrawingOrderCallback: the FanLayoutManager stand-in does not
// overlap its cards, so children are drawn in their plain order.
package com.cleveroad.fanlayoutmanager.callbacks;

import android.support.v7.widget.RecyclerView;

import com.cleveroad.fanlayoutmanager.FanLayoutManager;

public class FanChildDrawingOrderCallback implements RecyclerView.ChildDrawingOrderCallback {

    public FanChildDrawingOrderCallback(FanLayoutManager layoutManager) {
    }

    @Override
    public int onGetChildDrawingOrder(int childCount, int i) {
        return i;
    }
}
