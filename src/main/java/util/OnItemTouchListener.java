/*
 * Turns single taps on a RecyclerView into item-click callbacks that carry the adapter position
 * and the tapped view. Touch events are fed to a GestureDetector and also store the RecyclerView
 * in rv, which the tap handler needs in order to find the child under the finger.
 */
package util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class OnItemTouchListener implements RecyclerView.OnItemTouchListener {

    private Context context;
    private RecyclerView rv;
    private GestureDetector detector;
    private Events.OnItemClickListener clickListener;

    public OnItemTouchListener(Context ctx, final Events.OnItemClickListener clickListener) {
        this.rv = null;
        this.context = ctx;
        this.clickListener = clickListener;
        detector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // rv is set by the touch callbacks; until an event reaches onInterceptTouchEvent
                // it stays null and taps are ignored.
                if (rv != null) {
                    View view = rv.findChildViewUnder(e.getX(), e.getY());
                    int pos = rv.getChildAdapterPosition(view);

                    // Skips taps outside any child, or on a child without an adapter position,
                    // where the position is negative.
                    if (pos >= 0)
                        clickListener.onItemClick(pos, view);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        this.rv = recyclerView;

        detector.onTouchEvent(motionEvent);
        // Returning false lets the RecyclerView and its children keep handling the touch, so
        // scrolling still works.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        this.rv = recyclerView;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
