/*
 * Handles a tap on an input row: focus is cleared from every other row and the row enters edit
 * mode. The group's change listener, when set, then gets onActionFocus with false and the row's
 * current text, and unlike the confirm tap the text is not copied into the item.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

/**
 * 입력칸 클릭 리스너.
 */
public class FieldClickListener extends DebouncedClickListener
{
    public final ViewGroupField.EditItemView fieldHolder;

    public FieldClickListener(ViewGroupField.EditItemView fieldHolder)
    {
        this.fieldHolder = fieldHolder;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        fieldHolder.outer.clearOtherFocus(fieldHolder.position);

        fieldHolder.setEditing(true);

        if (fieldHolder.outer.changeListener != null)
        {
            fieldHolder.outer.changeListener
                    .onActionFocus(view, false, fieldHolder.position, fieldHolder.tag, fieldHolder.valueEdit.getText().toString());
        }
    }
}
