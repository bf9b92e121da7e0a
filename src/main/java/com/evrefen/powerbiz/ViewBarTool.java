/*
 * Builds a tool bar from an inflated layout: a title, an animated sub text, three icon buttons
 * with labels, a door toggle icon and a bottom line. Button clicks and long clicks, and clicks on
 * the title, sub text and door, go to listener objects constructed with this view; setOnNotify
 * stores the OnToolButtonListener. State shared with those listeners sits in public fields such as
 * buttonEnabled and tagStatus. Button setters take an index of 0 to 2; some check it and some do
 * not.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.client.ToolClickListener;
import app.client.ToolLongClickListener;
import app.client.TitleClickListener;
import app.client.SubTextClickListener;
import app.client.DoorClickListener;
import app.client.DisplaySizes;

/**
 * <p>
 * TOOL 형태의 바 View
 * </p>
 */
public class ViewBarTool extends LinearLayout {
	public interface OnToolButtonListener {
		public abstract void onButtonClick(View clickedView, int tag);

		public abstract void onButtonLongClick(View clickedView, int tag);
	}

	public ImageView doorIcon;

	/**
	 * Holds a RelativeLayout[3] at runtime, so only RelativeLayout views can be stored in it;
	 * storing any other ViewGroup throws ArrayStoreException.
	 */
	public ViewGroup[] buttons;
	public ImageView[] icons;
	public TextView[] labels;
	public boolean[] buttonEnabled;
	public RelativeLayout doorLayout;
	public LinearLayout rootLayout;

	public OnToolButtonListener listener = null;

	public View bottomLine;

	public Context context;
	public TextView titleText;
	public ExTextView subText;
	public ObjectAnimator subTextAnimator = null;

	public int barColor;
	public boolean subTextAnimated = false;
	/**
	 * Starts at -1 and changes only through setTagStatus.
	 */
	public int tagStatus;

	public ViewBarTool(Context context, final AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor the constructor returns here, leaving the arrays and views null.
		if (isInEditMode())
			return;

		tagStatus = -1;
		this.context = context;

		buttons = new RelativeLayout[3];
		icons = new ImageView[3];
		labels = new TextView[3];
		buttonEnabled = new boolean[3];

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_bar_tool, this, true);

		rootLayout = (LinearLayout) findViewById(R.id.rootView);

		bottomLine = (View) findViewById(R.id.bottomLineBar);

		titleText = (TextView) findViewById(R.id.barTitleText);
		// The title starts bold at DisplaySizes.textMidSize plus 2, in dp.
		setTitleTextStyle(DisplaySizes.textMidSize + 2, true);
		subText = (ExTextView) findViewById(R.id.barSubText);
		subText.setTypeface(subText.getTypeface(), Typeface.BOLD);
		subText.setVisibility(View.GONE);

		buttons[0] = (ViewGroup) findViewById(R.id.button0);
		buttons[1] = (ViewGroup) findViewById(R.id.button1);
		buttons[2] = (ViewGroup) findViewById(R.id.button2);

		icons[0] = (ImageView) findViewById(R.id.icon0);
		icons[1] = (ImageView) findViewById(R.id.icon1);
		icons[2] = (ImageView) findViewById(R.id.icon2);

		labels[0] = (TextView) findViewById(R.id.text0);
		labels[1] = (TextView) findViewById(R.id.text1);
		labels[2] = (TextView) findViewById(R.id.text2);

		TextView noti = (TextView) findViewById(R.id.notify);
		noti.setVisibility(View.GONE);

		doorLayout = (RelativeLayout) findViewById(R.id.doorView);

		doorIcon = (ImageView) findViewById(R.id.doorIcon);

		buttons[0].setTag(Integer.valueOf(0));
		buttons[1].setTag(Integer.valueOf(1));
		buttons[2].setTag(Integer.valueOf(2));

		// Seeds the cache that setBarColor compares against, so a first setBarColor(0xff000000)
		// does not touch the background.
		barColor = 0xff000000;

		for (int i = 0; i < 3; i++) {
			buttonEnabled[i] = true;
			buttons[i].setOnClickListener(new ToolClickListener(this));
			buttons[i].setOnLongClickListener(new ToolLongClickListener(this));
		}

		titleText.setOnClickListener(new TitleClickListener(this));
		subText.setOnClickListener(new SubTextClickListener(this));
		doorLayout.setOnClickListener(new DoorClickListener(this));
	}

	public void requestTitleFocus() {
		titleText.setFocusable(true);
		// Makes the title focusable and hides the soft keyboard, using the title as the anchor
		// view.
		AppUtil.setKeyboardVisible(context, titleText, false);
	}

	public final void onInitCompleted() {
	}

	public void setButtonAlpha(int index, float alpha) {
		// Sets the view alpha, which applies on top of the image alpha from setButtonEnabled: a
		// disabled icon (128) at alpha 0.5 draws at about a quarter opacity. index is not
		// range-checked.
		icons[index].setAlpha(alpha);
	}

	public void setBarColor(int color) {
		if (color != barColor) {
			barColor = color;
			rootLayout.setBackgroundColor(color);
		}
	}

	/**
	 * n번째 버튼 icon을 설정한다.
	 **/
	public void setButtonIcon(int index, int iconId) {
		if (index >= 0 && index < 3) {
			icons[index].setImageResource(iconId);
		}
	}

	/**
	 * n번째 버튼 enable 여부를 설정한다.
	 **/
	@SuppressLint("NewApi")
	public void setButtonEnabled(int index, boolean enabled) {
		if (index >= 0 && index < 3) {
			// Disabling blocks clicks and draws the icon at image alpha 128 of 255; the button
			// stays visible.
			buttons[index].setClickable(enabled);
			buttonEnabled[index] = enabled;
			if (enabled) {
				icons[index].setImageAlpha(255);
			} else {
				icons[index].setImageAlpha(128);
			}
		}
	}

	public void setDoorState(boolean visible, boolean opened) {
		// Visibility and arrow are set independently: a hidden door keeps its space (INVISIBLE)
		// and still gets the up or down arrow for opened.
		if (visible) {
			doorLayout.setVisibility(View.VISIBLE);
		} else {
			doorLayout.setVisibility(View.INVISIBLE);
		}
		if (opened) {
			doorIcon.setImageResource(R.drawable.icb_arrow_up);
		} else {
			doorIcon.setImageResource(R.drawable.icb_arrow_dn);
		}
	}

	/**
	 * Tool Bar 생성시 설정 Default 값은 -1이며, 임의로 설정 가능하다
	 **/
	public int getTagStatus() {
		return tagStatus;
	}

	/**
	 * n번째 버튼의 아이콘 Padding을 설정한다.
	 **/
	public void setButtonPadding(int index, int padding) {
		// padding goes through AppUtil.dpToPx and is applied equally on all four sides. index is not
		// range-checked and must be 0 to 2.
		int paddingPx = AppUtil.dpToPx(context, padding);
		icons[index].setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
	}

	/**
	 * n번째 버튼의 visible 여부를 설정한다.
	 **/
	public void setButtonVisible(int index, boolean visible) {
		// index is not range-checked. Showing a button makes it clickable again even after
		// setButtonEnabled(false), and buttonEnabled is not updated either way.
		if (visible) {
			buttons[index].setClickable(true);
			buttons[index].setVisibility(View.VISIBLE);
		} else {
			buttons[index].setClickable(false);
			buttons[index].setVisibility(View.INVISIBLE);
		}
	}

	public void setSubText(String param) {
		// Non-null text shows the sub text and starts or stops the color cycle according to
		// subTextAnimated; null stops the cycle before hiding it.
		if (param != null) {
			subText.setVisibility(View.VISIBLE);
			subText.setText(param);
			toggleSubTextAnimation(subTextAnimated);
		} else {
			toggleSubTextAnimation(false);
			subText.setVisibility(View.GONE);
		}
	}

	/**
	 * 보조 텍스트의 크기를 설정한다.
	 **/
	public void setSubTextStyle(int sizeDp, boolean boldFont) {
		// Size is in dp, so it does not follow the user's font scale.
		subText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
		if (boldFont) {
			subText.setTypeface(subText.getTypeface(), Typeface.BOLD);
		} else {
			subText.setTypeface(subText.getTypeface(), Typeface.NORMAL);
		}
	}

	public void blinkTitle(boolean on) {
		// Clearing first stops any running blink, so blinkTitle(false) just ends it and
		// blinkTitle(true) restarts it.
		titleText.clearAnimation();
		if (on) {
			Animation animation = new AlphaAnimation(1.0f, 0.1f); // Change alpha from fully visible to almost invisible
			// After a 1000 ms delay the title fades to 0.1 alpha over 100 ms and back, repeating
			// until cleared.
			animation.setDuration(100);
			animation.setStartOffset(1000);
			animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the title will fade back in
			animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
			titleText.startAnimation(animation);
		}
	}

	public void setTitleTextStyle(int sizeDp, boolean boldFont) {
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
		if (boldFont) {
			titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
		} else {
			titleText.setTypeface(titleText.getTypeface(), Typeface.NORMAL);
		}
	}

	public void setTitleAlign(int gravity) {
		titleText.setGravity(gravity);
	}

	public void setTitleText(String text) {
		titleText.setText(text);
	}

	public void setTitleColor(int color) {
		titleText.setTextColor(color);
	}

	public void setBottomLineVisible(boolean visible) {
		if (visible) {
			bottomLine.setVisibility(View.VISIBLE);
		} else {
			bottomLine.setVisibility(View.INVISIBLE);
		}
	}

	public void toggleSubTextAnimation(boolean on) {
		// Created once on first use and reused; ObjectAnimator calls subText.setTextColor(int) by
		// reflection through the "textColor" property.
		if (subTextAnimator == null) {
			int clrFrom = 0xFF00FF00;
			int clrTo = 0xFFffffff;
			subTextAnimator = ObjectAnimator.ofInt(subText, "textColor", clrFrom, clrTo);
			// ArgbEvaluator blends each color channel; the default int evaluator would step
			// through raw integers and show unrelated colors.
			subTextAnimator.setEvaluator(new ArgbEvaluator());
			subTextAnimator.setDuration(3000); // milliseconds
			subTextAnimator.setRepeatMode(ValueAnimator.REVERSE);
			subTextAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		}
		// Cancelling before start restarts the cycle from green on every on call; when off, the
		// text keeps the color reached at cancel.
		subTextAnimator.cancel();
		if (on) {
			subTextAnimator.start();
		}
	}

	public void setOnNotify(OnToolButtonListener listener) {
		this.listener = listener;
	}

	public void setTagStatus(int status) {
		tagStatus = status;
	}
}
