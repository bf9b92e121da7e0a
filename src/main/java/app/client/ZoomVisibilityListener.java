/*
 * Flips the result thumbnail's visibility on every zoom change, ignoring whether zoom was entered
 * or left. Visible becomes gone, and gone or invisible becomes visible, so the two stay in step
 * only if each change is reported once.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.LibZoomImageView;
import com.evrefen.powerbiz.ViewNCardResult;

public class ZoomVisibilityListener implements LibZoomImageView.NotifyListener
{
    public final ViewNCardResult result;

    public ZoomVisibilityListener(ViewNCardResult result)
    {
        this.result = result;
    }

    @Override
    public void onZoomChanged(boolean entered)
    {
        if(result.thumbnail.getVisibility() == View.VISIBLE)
        {
            result.thumbnail.setVisibility(View.GONE);
        }
        else
        {
            result.thumbnail.setVisibility(View.VISIBLE);
        }
    }
}
