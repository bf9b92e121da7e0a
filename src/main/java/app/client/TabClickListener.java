/*
 * Forwards a debounced tap on a tab to the bar's listener at once as a normal click; the view's
 * tag must be an Integer index into items, and disabled items are ignored.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBarTab4;

/**
 * 롱클릭 여부에 따라 전달.
 */
public class TabClickListener extends DebouncedClickListener
{
    public final ViewBarTab4 tabView;

    public TabClickListener(ViewBarTab4 tabView)
    {
        this.tabView = tabView;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        if (tabView.listener !=null)
        {
            int index = (Integer)view.getTag();
            if (tabView.items[index].enabled)
                tabView.listener.onItemClick(view, tabView.items[index].tag, false);
        }
    }
}
