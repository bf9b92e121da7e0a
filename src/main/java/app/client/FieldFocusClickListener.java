/*
 * Sends a click on whatever view this is attached to on to the item's edit field by requesting
 * focus there.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

public class FieldFocusClickListener
       implements View.OnClickListener
{
    public final ViewGroupField.EditItemView item;

    @Override
    public void onClick(View v)
    {
        this.item.valueEdit.requestFocus();
    }

    public FieldFocusClickListener(ViewGroupField.EditItemView item)
    {
        this.item = item;
    }
}
