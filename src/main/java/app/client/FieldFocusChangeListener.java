/*
 * Keeps a field item's focused flag in step with its edit view. Each focus change within range is
 * stored on the group's item. On gaining focus, the listener also shows the color bar, moves the
 * cursor to the end of the text and tells the change listener which item was selected. Losing
 * focus only clears the stored flag; the color bar is not hidden here.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

public class FieldFocusChangeListener implements View.OnFocusChangeListener
{
    public final ViewGroupField.EditItemView item;

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        int selectedPos = item.position;
        if ((selectedPos >= 0) && (selectedPos < item.outer.items.size()))
        {
            item.outer.items.get(item.position).focused = hasFocus;
            if (hasFocus)
            {
                item.outer.items.get(item.position).focused = true;
                item.colorBar.setVisibility(View.VISIBLE);
                if (item.valueEdit.getText() != null)
                {
                    item.valueEdit.setSelection(item.valueEdit.getText().length());
                }
                ViewGroupField.FieldChangeListener listener = item.outer.changeListener;
                if (listener != null)
                {
                    listener.onItemSelected(item.position, item.tag);
                }
            }
        }
    }

    public FieldFocusChangeListener(ViewGroupField.EditItemView item)
    {
        this.item = item;
    }
}
