/*
 * Clears one edit item's value when its clear control is clicked. It empties the backing field
 * item and marks it dirty, empties the edit box and puts the hint back in the value text. It then
 * reports the empty value to the group's change listener, if one is set.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

public class ClearItemClickListener extends DebouncedClickListener
{
    public final ViewGroupField.EditItemView item;

    @Override
    public void onDebouncedClick(View v)
    {
        int position = item.position;

        // A negative position makes the click do nothing.
        if (position >= 0)
        {
            ViewGroupField.FieldItem field = item.outer.items.get(position);
            field.value = "";
            field.dirty = true;

            item.valueEdit.setText("");
            item.valueText.setText(item.hintText);

            ViewGroupField.FieldChangeListener listener = item.outer.changeListener;
            if (listener != null)
            {
                listener.onItemChanged(item.position, item.tag, field.value);
            }
        }
    }

    public ClearItemClickListener(ViewGroupField.EditItemView item)
    {
        this.item = item;
    }
}
