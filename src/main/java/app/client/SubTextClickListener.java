/*
 * Forwards every click on the sub-text to the tool bar's listener as button index 3, and ignores
 * the click while no listener is set.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBarTool;

public class SubTextClickListener implements View.OnClickListener
{
    public final ViewBarTool tool;

    public SubTextClickListener(ViewBarTool tool)
    {
        this.tool = tool;
    }

    @Override
    public void onClick(View view)
    {
        if(tool.listener != null)
        {
            tool.listener.onButtonClick(view, 3);
        }
    }
}
