/*
 * Shows a vertical list of memo editors, each a MemoItemView keyed by a name and added with
 * makeMemoItemWithName. Callers find items by name to focus them or read their trimmed text,
 * always taking the first item with that name. Each editor reports to a MemoListenerAdapter built
 * on this view. isDirty combines the group flags dirty and modified with each item's changed flag
 * until setDirty resets them all, and setMemoViewMode switches every editor between editing and
 * reading at once.
 */
package com.evrefen.powerbiz;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.client.MemoItemView;
import app.client.MemoListenerAdapter;

import java.util.ArrayList;

public class ViewGroupMemo extends LinearLayout {

	public boolean dirty;
	public ViewGroup itemLayout;
	/**
	 * Items in add order; an item's place in this list is its editor's index.
	 */
	public ArrayList<MemoItem> memoItems = new ArrayList<ViewGroupMemo.MemoItem>();

	/**
	 * Text sizes in dip read when an item is created; they stay 0 until set, and items already
	 * added keep theirs.
	 */
	public int labelTextSize;
	public int itemTextSize;
	public int hintColor;
	public int textColor;
	public Context context;

	public class MemoItem
	{
		public String key;
		public String text;
		public MemoItemView editor;
		/**
		 * Read by isDirty and reset by setDirty.
		 */
		public boolean changed;
	}

	public boolean modified;

	public ViewGroupMemo(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
		this.dirty = false;
		this.hintColor = 0xFF4F4F4F;
		this.textColor = Color.BLACK;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_group_memo, this, true);

		this.itemLayout = (ViewGroup)findViewById(R.id.rootView);
		this.itemLayout.setFocusable(true);
	}

	@Override
	public boolean isDirty()
	{
		if (this.dirty || this.modified)
			return true;

		for (int i=0; i<this.memoItems.size(); i++)
			if (this.memoItems.get(i).changed)
				return true;

		return false;
	}

	/**
	 * Resets the dirty and modified flags and every item's changed flag, so isDirty returns false
	 * until the next change.
	 */
	public void setDirty(boolean flag)
	{
		this.dirty = this.modified = false;
		for (int i=0; i<this.memoItems.size(); i++)
			this.memoItems.get(i).changed = false;
	}

	/**
	 * Turns on multiline for the first item with this key only.
	 */
	private void setMultiLine(String key)
	{
		for (int i=0; i<this.memoItems.size(); i++)
		{
			if (this.memoItems.get(i).key.equals(key))
			{
				this.memoItems.get(i).editor.setMultiLine(true);
				break;
			}
		}
	}

	public void clearMemo()
	{
		// Removes items and their views; dirty and modified keep their values.
		this.memoItems.clear();
		this.itemLayout.removeAllViews();
	}

	/**
	 * Adds one editor keyed by name. The text is set before the listener is attached, so the
	 * initial value does not mark the item changed.
	 */
	public void makeMemoItemWithName(String text, String name, String hint)
	{
		MemoItem item = new MemoItem();
		item.key = name;
		item.text = text;
		item.editor = new MemoItemView(this.context);
		// The editor's index is the item count before adding, matching its place in memoItems.
		item.editor.index = this.memoItems.size();
		item.editor.value = text;
		// Sizes and colors are taken from the fields at this moment.
		item.editor.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.labelTextSize);
		item.editor.valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.itemTextSize);
		item.editor.valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.itemTextSize);
		item.editor.valueText.setTextColor(this.textColor);
		item.editor.valueEdit.setTextColor(this.textColor);
		item.editor.valueEdit.setHintTextColor(this.hintColor);
		item.editor.valueEdit.setHint(hint);
		item.editor.valueText.setText(text);
		item.editor.valueEdit.setText(text);
		item.editor.setOnNotify(new MemoListenerAdapter(this));
		this.memoItems.add(item);
		this.itemLayout.addView(item.editor);
		// setMultiLine picks the first item with this name, so with a repeated name the earlier
		// editor is set again and the new one is not.
		setMultiLine(name);
	}

	public void setFocusWithName(String name)
	{
		for (int i=0; i<this.memoItems.size(); i++)
		{
			if (this.memoItems.get(i).key.equals(name))
			{
				this.memoItems.get(i).editor.valueEdit.requestFocus();
				break;
			}
		}
	}

	public String getMemoStringWithName(String name)
	{
		for (int i=0; i<this.memoItems.size(); i++)
		{
			if (this.memoItems.get(i).key.equals(name))
				return this.memoItems.get(i).editor.valueEdit.getText().toString().trim();
		}
		return "";
	}

	/**
	 * editable shows the edit field, otherwise the text view. locked is not read.
	 */
	public void setMemoViewMode(boolean editable, boolean locked)
	{
		for (int i=0; i<this.memoItems.size(); i++)
		{
			MemoItemView editor = this.memoItems.get(i).editor;
			editor.setEditFlag(editable);
			editor.valueEdit.setVisibility(editable ? View.VISIBLE : View.GONE);
			editor.valueText.setVisibility(editable ? View.GONE : View.VISIBLE);
		}
	}

	public MemoListener listener = null;
	public void setOnNotify(MemoListener listener)
	{
		this.listener = listener;
	}

	public interface MemoListener
	{
	}
}
