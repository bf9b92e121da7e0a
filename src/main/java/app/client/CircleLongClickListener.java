/*
 * Long-press handler for a ViewBtnCircle that vibrates when the button is selected and reports the
 * item with the flag set to true. Unlike the click handler, it ignores the enabled flag.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBtnCircle;

public class CircleLongClickListener implements View.OnLongClickListener
{
    public final ViewBtnCircle circle;

    public CircleLongClickListener(ViewBtnCircle circle)
    {
        this.circle = circle;
    }

    @Override
    public boolean onLongClick(View view)
    {
        if(circle.notifyListener != null && circle.selected)
        {
            VibrationHelper.vibrate(circle.context, 30);
        }

        if(circle.notifyListener != null)
            circle.notifyListener.onItemClick(view, circle.itemIndex, circle.labelView.getText().toString(), true);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
