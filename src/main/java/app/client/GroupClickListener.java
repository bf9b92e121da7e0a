package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

public class GroupClickListener extends DebouncedClickListener {
    public final ViewGroupField.EditItemView holder;

    public GroupClickListener(ViewGroupField.EditItemView holder) {

        super();

        this.holder = holder;
    }

    /**
     * Always moves focus to this row; only the <GROUP> field also notifies changeListener with the
     * row's current text and a false focus flag.
     */
    @Override
    public void onDebouncedClick(View view) {

        ViewGroupField.EditItemView holder = this.holder;

        holder.outer.setFocusItem(holder.position);

        if(holder.tag.equals("<GROUP>")) {

            ViewGroupField.EditItemView holder2 = this.holder;

            if(holder2.outer.changeListener != null) {

                String order = holder2.valueEdit.getText().toString();

                holder2.outer.changeListener.onActionFocus(view, false, holder2.position, holder2.tag, order);
            }
        }
    }
}
