/*
 * Handles a debounced tap on a popup grid cell by finding the menu item at the cell's position and
 * passing its fields to the menu's listener.
 */
package app.client;

import android.view.View;

public class PopupItemClickListener extends DebouncedClickListener {
    public final PopupMenu.PopupGridView.GridAdapter.GridItemView itemView;

    public PopupItemClickListener(final PopupMenu.PopupGridView.GridAdapter.GridItemView itemView) {

        this.itemView = itemView;
    }

    @Override
    public void onDebouncedClick(View view) {

        final PopupMenu.PopupGridView gridView = itemView.adapter.grid;
        final PopupMenu popupMenu = gridView.menu;

        int position = itemView.position;

        PopupMenu.MenuItem item = popupMenu.items.get(position);

        PopupMenu.MenuListener listener = popupMenu.listener;

        // The fifth argument is true for a disabled item, and the popup is closed only when a
        // listener exists.
        if(listener != null) {

            listener.onItemSelected(item.id, item.labelColor, item.countColor, item.label, !item.enabled, true);

            popupMenu.popupWindow.dismiss();
        }

    }
}
