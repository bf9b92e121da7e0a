/*
 * Shows a scrollable list of checkable rows with a header checkbox, and returns the values of the
 * checked rows. Callers fill it through addItem, which appends CheckItem records to the adapter's
 * list. getView binds each record to a recycled CheckItemView, and the row checkbox writes its
 * state back to the record, so the records, not the views, hold the check state that getSelect
 * reads. The header checkbox checks or clears every enabled row at once.
 */
package app.client;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrefen.powerbiz.R;

import java.util.ArrayList;
import java.util.List;

public class CheckListView extends LinearLayout {
	public Context context = null;
	public CheckListAdapter adapter = null;

	public class CheckListAdapter extends BaseAdapter {
		public List<CheckItem> items = new ArrayList<>();
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			CheckItem item = items.get(position);
			// A recycled row is reused as is; a new CheckItemView is built only when the ListView
			// passes no view.
			CheckItemView checkView = (CheckItemView) view;
			if (view == null) {
				checkView = new CheckItemView(context);
			}
			// The position is set before setChecked below because setChecked fires the row
			// listener. That listener then writes the same state back to this position's record
			// instead of the row's earlier one.
			checkView.position = position;
			// A negative iconRes means no icon.
			if (item.iconRes >= 0) {
				checkView.iconView.setImageResource(item.iconRes);
			} else {
				checkView.iconView.setImageDrawable(null);
			}
			checkView.titleView.setText(item.title);
			checkView.titleView.setTextColor(Color.BLACK);
			checkView.descView.setText(item.description);
			// description must not be null; an empty one hides the second line.
			if (item.description.length() < 1) {
				checkView.descView.setVisibility(GONE);
			} else {
				checkView.descView.setVisibility(VISIBLE);
			}
			checkView.checkBox.setEnabled(item.enabled);
			checkView.checkBox.setChecked(item.checked);
			return checkView;
		}

		public void setItemChecked(int position, boolean checked) {
			items.get(position).checked = checked;
		}

		/**
		 * Disabled rows keep their state, so a checked disabled row stays in getSelect's result.
		 */
		public void setAllEnabledChecked(boolean checked) {
			for (int i = 0; i < getCount(); i++) {
				CheckItem item = (CheckItem) getItem(i);
				if (item.enabled) {
					item.checked = checked;
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class CheckItemView extends RelativeLayout {
			public int position;
			public TextView titleView;
			public TextView descView;
			public ImageView iconView;
			public CheckBox checkBox;

			public CheckItemView(Context context) {
				super(context);
				LayoutInflater inflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(R.layout.item_list_check, this, true);
				titleView = (TextView) findViewById(R.id.menu);
				descView = (TextView) findViewById(R.id.desc);
				iconView = (ImageView) findViewById(R.id.action);
				checkBox = (CheckBox) findViewById(R.id.checkBox);
				// The listener reads the position field when it fires, so it follows the row as it
				// is rebound to other records.
				checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
					CheckListView.this.adapter.setItemChecked(position, isChecked)
				);
			}
		}

		public class CheckItem {
			public String title;
			public String description;
			public int value;
			public int iconRes;
			public boolean enabled;
			public boolean checked;
			/**
			 * Defaults give no icon (-1), value -1, enabled and unchecked.
			 */
			CheckItem() {
				title = "";
				description = "";
				value = -1;
				iconRes = -1;
				enabled = true;
				checked = false;
			}
		}
	}

	public CheckListView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_list_check, this, true);

        ListView menuList = (ListView) findViewById(R.id.menuList);
		adapter = new CheckListAdapter();
		menuList.setVerticalScrollBarEnabled(true);
		menuList.setAdapter(adapter);

		CheckBox checkBox = findViewById(R.id.checkBox);
		// notifyDataSetChanged redraws the visible rows so their checkboxes match the updated
		// records.
		checkBox.setOnCheckedChangeListener((buttonView, checked) -> {
			adapter.setAllEnabledChecked(checked);
			adapter.notifyDataSetChanged();
		});
	}

	/**
	 * Items show in the order added; nothing here asks the list to redraw.
	 */
	public void addItem(String title, String description, int value,
						int iconRes, boolean checked, boolean enabled)
	{
		CheckListAdapter.CheckItem item = adapter.new CheckItem();
		item.title = title;
		item.description = description;
		item.value = value;
		item.iconRes = iconRes;
		item.enabled = enabled;
		item.checked = checked;
		adapter.items.add(item);
	}

	/**
	 * Two passes: the first counts checked rows to size the array, the second copies their values
	 * in list order. For example, rows with values 10, 20 and 30 where the first and third are
	 * checked give {10, 30}; with none checked the result is an empty array.
	 */
	public int[] getSelect() {
		int count = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			CheckListAdapter.CheckItem item = (CheckListAdapter.CheckItem) adapter.getItem(i);
			if (item.checked) {
				count++;
			}
		}
		int numIndex = 0;
		int[] selections = new int[count];
		for (int i = 0; i < adapter.getCount(); i++) {
			CheckListAdapter.CheckItem item = (CheckListAdapter.CheckItem) adapter.getItem(i);
			if (item.checked) {
				selections[numIndex++] = item.value;
			}
		}
		return selections;
	}
}
