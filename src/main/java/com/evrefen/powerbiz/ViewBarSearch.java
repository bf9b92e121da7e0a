/*
 * Builds a search bar from an inflated layout with an edit field, a hint label, and option, close
 * and speech buttons whose clicks go to listener objects that receive this view. All text edits
 * run through one TextWatcher. The first change goes to the OnSearchListener at once. Later
 * changes are held for 300 ms and delivered only if the trimmed keyword differs from lastKeyword.
 * keyword, lastKeyword, ignoreTextChange and the timer fields are public state that the watcher
 * reads and writes on every edit.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.client.SearchOptionClickListener;
import app.client.SearchSpeechClickListener;
import app.client.SearchEditorActionListener;
import app.client.SearchFocusClickListener;
import app.client.SearchClearClickListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * 검색바의 View
 * </p>
 */
public class ViewBarSearch extends LinearLayout {
	/**
	 * Callbacks raised by the search bar. onKeywordChanged receives the keyword trimmed of leading
	 * and trailing spaces.
	 */
	public interface OnSearchListener {
		public abstract void onCloseClicked();

		public abstract void onOptionClicked(View v);

		public abstract void onSearchSubmitted(String text);

		public abstract void onSpeechClicked();

		public abstract void onKeywordChanged(String text);
	}

	/**
	 * While true, afterTextChanged still refreshes keyword but skips the hint toggle and any
	 * callback; onTextChanged still cancels a pending delivery.
	 */
	public boolean ignoreTextChange = false;
	public OnSearchListener listener = null;
	public Context context;
	public boolean enabled = true;
	public boolean speechEnabled = true;
	public String keyword = null;
	/**
	 * Last keyword handed to onKeywordChanged; null means none has been sent yet, so the next edit
	 * is delivered at once without the 300 ms wait.
	 */
	public String lastKeyword = null;
	public RelativeLayout topLayout;
	public EditText searchEdit;
	public TextView hintView;
	public ImageView optionButton;
	public ImageView closeButton;
	public ImageView speechButton;

	/**
	 * Replaced on every debounced edit; onTextChanged cancels the previous one before the new one
	 * is scheduled.
	 */
	public Timer searchTimer;
	public Handler handler;

	@SuppressWarnings("deprecation")
	public ViewBarSearch(Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		ignoreTextChange = false;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_bar_search, this, true);

		topLayout = (RelativeLayout) findViewById(R.id.topView);
		// Focusable so setSearchFocus(false) has a view to move focus onto, away from searchEdit.
		topLayout.setFocusable(true);

		hintView = (TextView) findViewById(R.id.hintText);

		searchEdit = (EditText) findViewById(R.id.searchEdit);
		String hint = (String) searchEdit.getHint();
		searchEdit.addTextChangedListener(textWatcher);
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
		searchEdit.setOnClickListener(new SearchFocusClickListener(this));
		enabled = true;

		closeButton = (ImageView) findViewById(R.id.closeBtn);
		closeButton.setOnClickListener(new SearchClearClickListener(this));

		optionButton = (ImageView) findViewById(R.id.optionBtn);
		optionButton.setOnClickListener(new SearchOptionClickListener(this));
		speechButton = (ImageView) findViewById(R.id.speechBtn);
		speechButton.setOnClickListener(new SearchSpeechClickListener(this));

		hintView.setText("검색어를 입력하세요");
		hintView.setVisibility(GONE);

		// The bar starts with the option button dimmed and unclickable and the speech button
		// hidden.
		setOptionEnabled(false);
		setSpeechVisible(false);
	}

	public TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			// keyword is refreshed before the ignoreTextChange check, so it matches the field even
			// for suppressed edits.
			keyword = searchEdit.getText().toString().trim();
			if (ignoreTextChange) {
				return;
			}
			// The hint label is shown while the trimmed text is non-empty, and hidden when the
			// text is empty or only spaces.
			if (keyword.length() > 0) {
				hintView.setVisibility(VISIBLE);
			} else {
				hintView.setVisibility(GONE);
			}
			if (lastKeyword == null) {
				lastKeyword = keyword;
				if (listener != null) {
					listener.onKeywordChanged(lastKeyword);
				}
			} else {
				// 0.3 초 이후 text change 이벤트를 전달한다
				searchTimer = new Timer(true);
				// Created here, on the thread running afterTextChanged, so the posted Runnable
				// runs on that thread's looper instead of the Timer thread.
				handler = new Handler();
				// The one run comes 300 ms after the edit, unless the next edit cancels the timer
				// first. The equals check keeps an unchanged keyword from being delivered twice.
				searchTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Example: after "a" was delivered, typing "b" gives "ab", which
								// differs and is sent; adding a space trims back to "ab" and is
								// dropped. lastKeyword is updated even when no listener is set.
								if (lastKeyword == null) {
									lastKeyword = keyword;
									if (listener == null) {
										return;
									}
								} else if (lastKeyword.equals(keyword)) {
									return;
								} else {
									lastKeyword = keyword;
									if (listener == null) {
										return;
									}
								}
								listener.onKeywordChanged(lastKeyword);
							}
						});
					}
				}, 300);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			// Runs before afterTextChanged for the same edit, so each keystroke drops the pending
			// 300 ms delivery before a new one is scheduled.
			if (searchTimer != null)
				searchTimer.cancel();
		}
	};

	public void setOptionEnabled(boolean enabled) {
		if (enabled) {
			optionButton.setAlpha(1.0f);
			optionButton.setClickable(true);
		} else {
			optionButton.setClickable(false);
			optionButton.setAlpha(0.5f);
		}
	}

	/**
	 * Only the flag and the alpha change; the button stays clickable either way.
	 */
	public void setSpeechEnabled(boolean enabled) {
		if (enabled) {
			speechEnabled = true;
			speechButton.setAlpha(1.0f);
		} else {
			speechEnabled = false;
			speechButton.setAlpha(0.5f);
		}
	}

	public void setSearchFocus(boolean focus) {
		if (focus) {
			searchEdit.requestFocus();
			AppUtil.setKeyboardVisible(context, searchEdit, true);
		} else {
			topLayout.requestFocus();
			AppUtil.setKeyboardVisible(context, topLayout, false);
		}
	}

	/**
	 * Showing the button also re-enables speech; hiding it leaves speechEnabled as it was.
	 */
	public void setSpeechVisible(boolean visible) {
		if (visible) {
			speechButton.setVisibility(View.VISIBLE);
			setSpeechEnabled(true);
		} else {
			speechButton.setVisibility(View.GONE);
		}
	}

	public void setOnNotify(OnSearchListener listener) {
		this.listener = listener;
	}

}
