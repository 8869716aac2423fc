// Stand-in for Cleveroad's FanLayoutManagerSettings: the card size for the FanLayoutManager
// stand-in. It is its own builder.
package com.cleveroad.fanlayoutmanager;

import android.content.Context;

public class FanLayoutManagerSettings {
    private float viewWidthDp;
    private float viewHeightDp;

    public static FanLayoutManagerSettings newBuilder(Context context) {
        return new FanLayoutManagerSettings();
    }

    // The stand-in lays the cards out flat: fan radius and bounce angle are accepted and unused.
    public FanLayoutManagerSettings withFanRadius(boolean fanRadius) {
        return this;
    }

    public FanLayoutManagerSettings withAngleItemBounce(float angle) {
        return this;
    }

    public FanLayoutManagerSettings withViewWidthDp(float widthDp) {
        viewWidthDp = widthDp;
        return this;
    }

    public FanLayoutManagerSettings withViewHeightDp(float heightDp) {
        viewHeightDp = heightDp;
        return this;
    }

    public FanLayoutManagerSettings build() {
        return this;
    }

    float getViewWidthDp() {
        return viewWidthDp;
    }

    float getViewHeightDp() {
        return viewHeightDp;
    }
}
