/*
 * Forwards a long press on a tab to the bar's listener with the long-click flag true, without
 * checking whether the item is enabled.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBarTab4;

/**
 * 롱클릭 여부에 따라 전달.
 */
public class TabLongClickListener implements View.OnLongClickListener
{
    public final ViewBarTab4 tabView;

    public TabLongClickListener(ViewBarTab4 tabView)
    {
        this.tabView = tabView;
    }

    @Override public boolean onLongClick(View view)
    {
        if (tabView.listener !=null)
        {
            int index = (Integer)view.getTag();
            tabView.listener.onItemClick(view, tabView.items[index].tag, true);
        }
        // Returning true consumes the long press even when no listener is set, so no normal click
        // follows it.
        return true;
    }
}
