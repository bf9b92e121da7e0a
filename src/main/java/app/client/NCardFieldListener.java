/*
 * Reacts to field events from a ViewGroupField on behalf of a ViewNCardResult. It hides the
 * thumbnail once an item is selected, enables the top bar's button 2 only while the "<NAME>" field
 * is non-empty, and asks ActivityNCardRequest to scroll for the focused field. Label clicks and
 * long clicks are ignored.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ActivityNCardRequest;
import com.evrefen.powerbiz.ViewGroupField;
import com.evrefen.powerbiz.ViewNCardResult;

public class NCardFieldListener implements ViewGroupField.FieldChangeListener
{
    public final ViewNCardResult result;

    public NCardFieldListener(ViewNCardResult result)
    {
        this.result = result;
    }

    @Override
    public void onLabelClick(View container, String label)
    {

    }

    @Override
    public void onItemLongClick(View container, String id, String label, long viewId)
    {

    }

    @Override
    public void onItemSelected(int position, String label)
    {
        if(result.thumbnail.getVisibility() == View.VISIBLE)
        {
            result.thumbnail.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemChanged(int position, String label, String value)
    {
        if(label.equals("<NAME>"))
        {
            result.topBar.setButtonEnabled(2, value.length() > 0);
        }
    }

    @Override
    public void onActionFocus(View container, boolean enable, int position, String label, String value)
    {
        // result.activity must be an ActivityNCardRequest for the cast. Losing focus sends
        // position 0 and empty strings.
        if(enable)
        {
            ((ActivityNCardRequest) result.activity).controlScroll(position, label, value);
        }
        else
        {
            ((ActivityNCardRequest) result.activity).controlScroll(0, "", "");
        }
    }

}
