/*
 * Handles the confirm tap on an input row: like a plain tap it clears the other rows' focus and
 * enters edit mode, but it first copies the edited text into the row's FieldItem and then calls
 * onActionFocus with true.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

/**
 * 입력완료 클릭 리스너.
 */
public class FieldConfirmListener extends DebouncedClickListener
{
    public final ViewGroupField.EditItemView fieldHolder;

    public FieldConfirmListener(ViewGroupField.EditItemView fieldHolder)
    {
        this.fieldHolder = fieldHolder;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        fieldHolder.outer.clearOtherFocus(fieldHolder.position);

        fieldHolder.setEditing(true);
        ViewGroupField.FieldItem item = fieldHolder.outer.items.get(fieldHolder.position);
        // The value is stored without setting dirty, unlike the auto-fill splits.
        item.value = fieldHolder.valueEdit.getText().toString();
        fieldHolder.valueEdit.getSelectionStart();

        if (fieldHolder.outer.changeListener != null)
        {
            fieldHolder.outer.changeListener.onActionFocus(view, true, fieldHolder.position, fieldHolder.tag, fieldHolder.valueEdit.getText().toString());
        }
    }
}
