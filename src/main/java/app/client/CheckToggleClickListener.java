/*
 * Flips a ViewBtnCheck's checked flag on a debounced click, swaps its icon to match, and then
 * forwards the click to the button's own listener, which therefore already sees the new state.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBtnCheck;

public class CheckToggleClickListener extends DebouncedClickListener
{
    public final ViewBtnCheck check;

    public CheckToggleClickListener(ViewBtnCheck check)
    {
        this.check = check;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        check.checked = !check.checked;
        check.doNothing();

        // iconIds[1] is shown when checked and iconIds[0] when unchecked, so the array needs at
        // least two entries.
        if(check.checked)
        {
            check.icon.setImageResource(check.iconIds[1]);
        }
        else
        {
            check.icon.setImageResource(check.iconIds[0]);
        }

        if(check.clickListener != null)
        {
            check.clickListener.onDebouncedClick(view);
        }
    }
}
