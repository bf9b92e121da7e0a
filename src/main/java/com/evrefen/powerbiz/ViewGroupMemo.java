package com.evrefen.powerbiz;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.client.MemoItemView;

import java.util.ArrayList;

/**
 * Holds memo editors. Edit state is tracked by the dirty and modified flags and by each item's
 * changed flag.
 */
public class ViewGroupMemo extends LinearLayout {

	public boolean dirty;
	public ViewGroup rootView;
	public ArrayList<MemoItem> memoItems = new ArrayList<ViewGroupMemo.MemoItem>();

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

		this.rootView = (ViewGroup)findViewById(R.id.rootView);
		// The root can take focus, giving the group somewhere to move focus off an editor.
		this.rootView.setFocusable(true);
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
	 * The argument is not read. Every call clears dirty, modified and all item changed flags.
	 */
	public void setDirty(boolean flag)
	{
		this.dirty = this.modified = false;
		for (int i=0; i<this.memoItems.size(); i++)
			this.memoItems.get(i).changed = false;
	}

	/**
	 * Only the first item whose key matches is switched.
	 */
	private void setMultiLine(String type)
	{
		for (int i=0; i<this.memoItems.size(); i++)
		{
			if (this.memoItems.get(i).key.equals(type))
			{
				this.memoItems.get(i).editor.setMultiLine(true);
				break;
			}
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
