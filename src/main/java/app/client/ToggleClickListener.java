/*
 * Alternates the result view's index between 0 and 1 on each debounced click (0 becomes 1, 1
 * becomes 0), then redraws its images.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewNCardResult;

public class ToggleClickListener extends DebouncedClickListener
{
    public final ViewNCardResult result;

    public ToggleClickListener(ViewNCardResult result)
    {
        this.result = result;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        result.index = ((result.index + 1) % 2);
        result.refreshImages();
    }
}
