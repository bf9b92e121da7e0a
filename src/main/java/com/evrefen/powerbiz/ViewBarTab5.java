/*
 * Builds a bottom tab bar of exactly five slots from an inflated layout, each slot holding an
 * icon, a label and a second value text kept in a Tab5Item. Every slot container sends clicks and
 * long clicks to listener objects given this view, and setOnNotify stores the OnTab5ItemListener.
 * Setters take an index of 0 to 4 and ignore anything else.
 */
package com.evrefen.powerbiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.client.Tab5ClickListener;
import app.client.Tab5LongClickListener;

/**
 * <p>
 * 각각의 아이템이 아이콘 + Text가 있으며 추가적인 값도 추가할 수 있는 하단 탭바의 View(5개만 가능)
 * </p>
 */
public class ViewBarTab5 extends LinearLayout {
	public interface OnTab5ItemListener {
		public abstract void onItemClick(View clickedView, int clickedTag, boolean longClick);
	}

	/**
	 * value is a second text per slot; setItem hides it and no method here makes it visible.
	 */
	public class Tab5Item {
		public int tag;
		public ViewGroup container;
		public ImageView icon;
		public TextView label;
		public TextView value;
		public boolean enabled;
	}

	public OnTab5ItemListener listener = null;
	public Tab5Item[] items;

	public ViewBarTab5(Context context, final AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor the constructor returns here, so items stays null.
		if (isInEditMode())
			return;

		items = new Tab5Item[5];
		for (int i = 0; i < 5; i++) {
			items[i] = new Tab5Item();
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_bar_tab5, this, true);

		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootView);

		items[0].container = (ViewGroup) findViewById(R.id.item0);
		items[0].icon = (ImageView) findViewById(R.id.icon0);
		items[0].label = (TextView) findViewById(R.id.text0);
		items[0].value = (TextView) findViewById(R.id.value0);
		items[1].container = (ViewGroup) findViewById(R.id.item1);
		items[1].icon = (ImageView) findViewById(R.id.icon1);
		items[1].label = (TextView) findViewById(R.id.text1);
		items[1].value = (TextView) findViewById(R.id.value1);
		items[2].container = (ViewGroup) findViewById(R.id.item2);
		items[2].icon = (ImageView) findViewById(R.id.icon2);
		items[2].label = (TextView) findViewById(R.id.text2);
		items[2].value = (TextView) findViewById(R.id.value2);
		items[3].container = (ViewGroup) findViewById(R.id.item3);
		items[3].icon = (ImageView) findViewById(R.id.icon3);
		items[3].label = (TextView) findViewById(R.id.text3);
		items[3].value = (TextView) findViewById(R.id.value3);
		items[4].container = (ViewGroup) findViewById(R.id.item4);
		items[4].icon = (ImageView) findViewById(R.id.icon4);
		items[4].label = (TextView) findViewById(R.id.text4);
		items[4].value = (TextView) findViewById(R.id.value4);

		for (int i = 0; i < 5; i++) {
			items[i].enabled = true;
			items[i].tag = i;
			// The view tag is the slot index; items[i].tag starts equal to it, and setItem may
			// replace only the latter.
			items[i].container.setTag(Integer.valueOf(i));

			items[i].container.setOnClickListener(new Tab5ClickListener(this));
			items[i].container.setOnLongClickListener(new Tab5LongClickListener(this));
		}
	}

	/**
	 * Example: setItem(4, "Menu", v, 9, res) sets slot 4's icon and "Menu" label, stores 9 as
	 * items[4].tag and leaves the view tag at 4; the value view is set GONE.
	 */
	public void setItem(int index, String label, String value, int tag, int resId) {
		if (index >= 0 && index < 5) {
			items[index].icon.setImageResource(resId);
			items[index].container.setTag(Integer.valueOf(index));
			items[index].tag = tag;
			items[index].value.setVisibility(GONE);
			items[index].label.setText(label);
		}
	}

	public void setItemEnabled(int index, boolean enabled) {
		if (index >= 0 && index < 5) {
			// A disabled slot is GONE, so it takes no space and the remaining slots lay out
			// without it, unlike ViewBarTab4More, which uses INVISIBLE.
			items[index].container.setClickable(enabled);
			items[index].enabled = enabled;
			if (enabled) {
				items[index].container.setVisibility(VISIBLE);
			} else {
				items[index].container.setVisibility(GONE);
			}
		}
	}

	public void setOnNotify(OnTab5ItemListener listener) {
		this.listener = listener;
	}
}
