/*
 * Builds a bottom tab bar of five icon-and-text slots, four tabs plus a "more" slot, from an
 * inflated layout, and keeps each slot's views in a Tab4MoreItem. Every slot container sends
 * clicks and long clicks to listener objects given this view, and setOnNotify stores the
 * OnTab4MoreItemListener. Index-based setters ignore indexes outside 0 to 4, while setIconSize and
 * setItemTextSize apply to all five slots.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.MoreTabClickListener;
import app.client.MoreLongClickListener;

/**
 * <p>
 * 각각의 아이템이 아이콘과 텍스트로 구성된 "더보기"가 추가된 하단 탭바의 View(4 + more)
 * </p>
 */
public class ViewBarTab4More extends LinearLayout {
	public interface OnTab4MoreItemListener {
		public abstract void onItemClick(View clickedView, int clickedTag, boolean longClick);
	}

	/**
	 * tag carries the caller's value; the container's view tag is always the slot index.
	 */
	public class Tab4MoreItem {
		public int tag;
		public ViewGroup container;
		public ImageView icon;
		public TextView label;
		public View bar;
		public boolean enabled;
	}

	public OnTab4MoreItemListener listener = null;
	public LinearLayout rootLayout;
	public int barColor;
	public View topLine;
	public Tab4MoreItem[] items;
	public int selectedIndex;

	public ViewBarTab4More(Context context, final AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor the constructor stops here, so items, rootLayout and every slot
		// view stay null.
		if (isInEditMode())
			return;

		items = new Tab4MoreItem[5];
		for (int i = 0; i < 5; i++) {
			items[i] = new Tab4MoreItem();
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_bar_tab4_more, this, true);

		rootLayout = (LinearLayout) findViewById(R.id.rootView);

		topLine = (View) findViewById(R.id.topLineView);

		items[0].container = (ViewGroup) findViewById(R.id.item0);
		items[0].icon = (ImageView) findViewById(R.id.icon0);
		items[0].label = (TextView) findViewById(R.id.text0);
		items[0].bar = (View) findViewById(R.id.bar0);
		items[1].container = (ViewGroup) findViewById(R.id.item1);
		items[1].icon = (ImageView) findViewById(R.id.icon1);
		items[1].label = (TextView) findViewById(R.id.text1);
		items[1].bar = (View) findViewById(R.id.bar1);
		items[2].container = (ViewGroup) findViewById(R.id.item2);
		items[2].icon = (ImageView) findViewById(R.id.icon2);
		items[2].label = (TextView) findViewById(R.id.text2);
		items[2].bar = (View) findViewById(R.id.bar2);
		items[3].container = (ViewGroup) findViewById(R.id.item3);
		items[3].icon = (ImageView) findViewById(R.id.icon3);
		items[3].label = (TextView) findViewById(R.id.text3);
		items[3].bar = (View) findViewById(R.id.bar3);
		items[4].container = (ViewGroup) findViewById(R.id.item4);
		items[4].icon = (ImageView) findViewById(R.id.icon4);
		items[4].label = (TextView) findViewById(R.id.text4);
		items[4].bar = (View) findViewById(R.id.bar4);

		selectedIndex = -1;

		// Each slot starts enabled, with tag equal to its index until setItem overrides it.
		for (int i = 0; i < 5; i++) {
			items[i].enabled = true;
			items[i].tag = i;
			items[i].container.setTag(Integer.valueOf(i));

			items[i].container.setOnClickListener(new MoreTabClickListener(this));
			items[i].container.setOnLongClickListener(new MoreLongClickListener(this));
		}
	}

	/**
	 * Unlike ViewBarTab4.setItem, the label's visibility is left as it is.
	 */
	public void setItem(int index, String text, int tag, int resId) {
		if (index >= 0 && index < 5) {
			items[index].icon.setImageResource(resId);
			items[index].container.setTag(Integer.valueOf(index));
			items[index].tag = tag;
			items[index].label.setText(text);
		}
	}

	public void setItemIcon(int index, int resId) {
		if (index >= 0 && index < 5) {
			items[index].icon.setImageResource(resId);
			items[index].container.setTag(Integer.valueOf(index));
		}
	}

	public void setItemEnabled(int index, boolean enabled) {
		if (index >= 0 && index < 5) {
			// A disabled slot is INVISIBLE rather than GONE, so it keeps its space and the other
			// slots do not shift.
			items[index].container.setClickable(enabled);
			items[index].enabled = enabled;
			if (enabled) {
				items[index].container.setVisibility(VISIBLE);
			} else {
				items[index].container.setVisibility(INVISIBLE);
			}
		}
	}

	/**
	 * size goes through AppUtil.dpToPx before use. All five icons get the same square width and height.
	 */
	public void setIconSize(Context ctx, int size) {
		int iconSize = AppUtil.dpToPx(ctx, size);
		for (int i = 0; i < 5; i++) {
			// Changes the icon's existing LayoutParams in place, then sets them back so the new
			// size is laid out.
			ViewGroup.LayoutParams lp = items[i].icon.getLayoutParams();
			lp.height = iconSize;
			lp.width = iconSize;
			items[i].icon.setLayoutParams(lp);
		}
	}

	public void setItemTextSize(float size) {
		for (int i = 0; i < 5; i++) {
			// Size is in sp, so it scales with the user's font setting.
			items[i].label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}

	public void setOnNotify(OnTab4MoreItemListener listener) {
		this.listener = listener;
	}
}
