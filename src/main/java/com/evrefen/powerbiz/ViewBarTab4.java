/*
 * Builds a bottom tab bar of four icon-and-text slots from an inflated layout and keeps each
 * slot's views and state in a Tab4Item. Clicks and long clicks on every slot container go to
 * listener objects that receive this view, and setOnNotify stores the OnTab4ItemListener. Setters
 * address slots by index 0 to 3 and silently ignore any other index.
 */
package com.evrefen.powerbiz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.TabClickListener;
import app.client.TabLongClickListener;

/**
 * <p>
 * 각각의 아이템이 아이콘과 텍스트로 구성된 하단 탭바의 View
 * </p>
 */
public class ViewBarTab4 extends LinearLayout {
	public interface OnTab4ItemListener {
		public abstract void onItemClick(View clickedView, int clickedTag, boolean longClick);
	};

	/**
	 * tag is the caller's value for the slot, while the container's view tag always holds the slot
	 * index.
	 */
	public class Tab4Item {
		public int tag;
		public ViewGroup container;
		public ImageView icon;
		public TextView label;
		public boolean enabled;
	}

	public Context context;
	public OnTab4ItemListener listener = null;
	public LinearLayout rootLayout;
	public int barColor;
	public Tab4Item[] items;
	public int selectedIndex;

	public ViewBarTab4(Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		items = new Tab4Item[4];
		for (int i = 0; i < 4; i++) {
			items[i] = new Tab4Item();
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_bar_tab4, this, true);

		rootLayout = (LinearLayout) findViewById(R.id.rootView);

		items[0].container = (ViewGroup) findViewById(R.id.item0);
		items[0].icon = (ImageView) findViewById(R.id.icon0);
		items[0].label = (TextView) findViewById(R.id.text0);
		items[1].container = (ViewGroup) findViewById(R.id.item1);
		items[1].icon = (ImageView) findViewById(R.id.icon1);
		items[1].label = (TextView) findViewById(R.id.text1);
		items[2].container = (ViewGroup) findViewById(R.id.item2);
		items[2].icon = (ImageView) findViewById(R.id.icon2);
		items[2].label = (TextView) findViewById(R.id.text2);
		items[3].container = (ViewGroup) findViewById(R.id.item3);
		items[3].icon = (ImageView) findViewById(R.id.icon3);
		items[3].label = (TextView) findViewById(R.id.text3);

		selectedIndex = -1;

		for (int i = 0; i < 4; i++) {
			items[i].enabled = true;
			items[i].tag = i;
			// The view tag starts as the slot index; setItem and setItemIcon reset it to the
			// index, never to the caller's tag.
			items[i].container.setTag(Integer.valueOf(i));

			items[i].container.setOnClickListener(new TabClickListener(this));
			items[i].container.setOnLongClickListener(new TabLongClickListener(this));
		}
	}

	/**
	 * Example: setItem(2, "Home", 7, res) shows res and "Home" in slot 2, stores 7 as items[2].tag
	 * and keeps the container's view tag at 2. The label is also set VISIBLE.
	 */
	public void setItem(int index, String text, int tag, int resId) {
		if (index >= 0 && index < 4) {
			items[index].icon.setImageResource(resId);
			items[index].container.setTag(Integer.valueOf(index));
			items[index].tag = tag;
			items[index].label.setText(text);
			items[index].label.setVisibility(VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	public void setItemEnabled(int index, boolean enabled) {
		if (index >= 0 && index < 4) {
			// Disabling stops clicks on the slot and draws its icon at half image alpha (128 of
			// 255); the slot stays visible.
			items[index].container.setClickable(enabled);
			items[index].enabled = enabled;
			if (enabled) {
				items[index].icon.setImageAlpha(255);
			} else {
				items[index].icon.setImageAlpha(128);
			}
		}
	}

	public void setItemIcon(int index, int resId) {
		if (index >= 0 && index < 4) {
			items[index].icon.setImageResource(resId);
			items[index].container.setTag(Integer.valueOf(index));
		}
	}

	public void setOnNotify(OnTab4ItemListener listener) {
		this.listener = listener;
	}
}
