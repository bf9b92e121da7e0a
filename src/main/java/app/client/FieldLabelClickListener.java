/*
 * Opens the field group's long-click flow when a field label is tapped, with taps debounced. It
 * hides the keyboard from the label first. Then, after a short delay, it hands the row's key, the
 * label's current text and the row's id to the group's changeListener.
 */
package app.client;

import app.util.AppUtil;

import android.os.Handler;
import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

public class FieldLabelClickListener extends DebouncedClickListener {
    public final ViewGroupField.EditItemView holder;

    public FieldLabelClickListener(ViewGroupField.EditItemView holder) {

        super();

        this.holder = holder;
    }

    @Override
    public void onDebouncedClick(View view) {

        // Needs a valid row and a listener. The long-click callback runs 50 ms later, and the
        // listener is checked again then because it may have been cleared.
        if(holder.position >= 0 && holder.outer.changeListener != null) {

            /// for editing...
            AppUtil.setKeyboardVisible(holder.outer.context, holder.labelText, false);

            // The new Handler posts to the looper of the thread that handled the click. The
            // delayed callback therefore runs on that same thread, after the keyboard-hide request
            // has been made.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The item is looked up when the runnable runs, using the row position at that
                    // time.
                    ViewGroupField.FieldItem match = holder.outer.items.get(holder.position);

                    if(holder.outer.changeListener != null)
                        holder.outer.changeListener.onItemLongClick(view, match.key, holder.labelText.getText().toString(), match.id);

                }
            }, 50);

        }
    }
}
