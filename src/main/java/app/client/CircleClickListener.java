/*
 * Debounced click handler for a ViewBtnCircle that acts only when the button is enabled and has a
 * notify listener. In that case it vibrates for a selected button, stamps lastClickTime and then
 * reports the click.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBtnCircle;

public class CircleClickListener extends DebouncedClickListener
{
    public final ViewBtnCircle circle;

    public CircleClickListener(ViewBtnCircle circle)
    {
        this.circle = circle;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        if(circle.enabled &&
                circle.notifyListener != null)
        {
            if(circle.selected)
            {
                VibrationHelper.vibrate(circle.context, 30);
            }

            circle.lastClickTime = System.currentTimeMillis();
            // The last argument is false here, while CircleLongClickListener passes true for the
            // same item.
            circle.notifyListener.onItemClick(view, circle.itemIndex, circle.labelView.getText().toString(), false);
        }
    }
}
