/*
 * Touch handler for a view inside a ScrollView that keeps the ScrollView from taking over the
 * gesture.
 */
package app.client;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public final class ScrollTouchListener implements View.OnTouchListener
{
    public final ScrollView scrollView;

    public ScrollTouchListener(ScrollView scrollView)
    {
        this.scrollView = scrollView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // Calling performClick on release keeps click handling and accessibility events
            // working alongside this touch listener.
            v.performClick();
        }
        scrollView.requestDisallowInterceptTouchEvent(true);
        // Returning false leaves the event to the view's own handling.
        return false;
    }
}
