// Stand-in for Trinea's AutoScrollViewPager: a ViewPager that, once started, moves to the next page
// every interval, back to the first after the last when cycling, until it leaves the window.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 1500;
    private boolean cycle = true;
    private boolean borderAnimation = true;

    private final Runnable scrollOnce = new Runnable() {
        @Override
        public void run() {
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            int next = getCurrentItem() + 1;
            if (next < count) {
                setCurrentItem(next, true);
            } else if (cycle && count > 0) {
                setCurrentItem(0, borderAnimation);
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        handler.removeCallbacks(scrollOnce);
        handler.postDelayed(scrollOnce, interval);
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    // The stand-in keeps the pager's own scroll speed, so the factor is not used.
    public void setScrollDurationFactor(double factor) {
    }

    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scrollOnce);
        super.onDetachedFromWindow();
    }
}
