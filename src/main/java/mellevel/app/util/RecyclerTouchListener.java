/*
 * Turns touches on a RecyclerView into item clicks and long presses. Every event that reaches
 * onInterceptTouchEvent is fed to a GestureDetector. When the detector reports a single tap, the
 * child under the touch and its position go to onClick; a long press the detector finds goes to
 * onLongClick. Interception always returns false, so the RecyclerView and its children still
 * handle every touch themselves.
 */
package mellevel.app.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private ClickListener clickListener;

    private GestureDetector gestureDetector;




    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener listener) {
        clickListener = listener;



        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here is what makes gestureDetector.onTouchEvent report the tap
                // back to onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

                // The position comes from the long-press event itself, because this callback fires
                // on the detector's timer rather than from an intercepted event.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onLongClick(child, recyclerView.getChildPosition(child));
                }

            }

        });
    }

    @Override

    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // A single tap on a child counts as a click
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, rv.getChildPosition(child));
        }

        return false;

    }



    /**
     * RecyclerView calls this only after an interception, which never happens here, so it is left
     * empty.
     */
    @Override

    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }


    @Override

    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface ClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }



}
