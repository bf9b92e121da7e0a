/*
 * On a debounced click, focuses the holder's row in its outer group. For a row tagged <GROUP> it
 * also reports the row's current text to the outer changeListener, passing false and the row
 * position.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

public class GroupClickListener extends DebouncedClickListener {
    public final ViewGroupField.EditItemView holder;

    public GroupClickListener(ViewGroupField.EditItemView holder) {

        super();

        this.holder = holder;
    }

    @Override
    public void onDebouncedClick(View view) {

        holder.outer.setFocusItem(holder.position);

        if(holder.tag.equals("<GROUP>")) {

            if(holder.outer.changeListener != null) {

                String text = holder.valueEdit.getText().toString();

                holder.outer.changeListener.onActionFocus(view, false, holder.position, holder.tag, text);
            }
        }
    }
}
