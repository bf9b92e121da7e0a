/*
 * Forwards a debounced tap on a more-tab item to the tab bar's listener as a normal click, not a
 * long one. The view's tag must be an Integer index into items, disabled items are ignored, and
 * the call arrives 50 ms later through a Handler on the current thread's looper.
 */
package app.client;

import android.os.Handler;
import android.view.View;

import com.evrefen.powerbiz.ViewBarTab4More;

/**
 * 롱클릭 여부에 따라 전달.
 */
public class MoreTabClickListener extends DebouncedClickListener
{
    public final ViewBarTab4More moreTab;

    public MoreTabClickListener(ViewBarTab4More moreTab)
    {
        this.moreTab = moreTab;
    }

    @Override
    public void onDebouncedClick(View v)
    {
        if (moreTab.listener !=null)
        {
            int index = (Integer)v.getTag();
            if (moreTab.items[index].enabled)
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moreTab.listener.onItemClick(v, moreTab.items[index].tag, false);
                    }
                }, 50);
            }
        }
    }
}
