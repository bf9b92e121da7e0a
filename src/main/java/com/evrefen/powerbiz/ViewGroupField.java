/*
 * Builds a form of labelled groups, each holding editable rows keyed by tag, and collects the
 * edited values back as a TextBuffer. addGroup appends a group view to the container, and addItem
 * appends a row to the first group whose tag matches, recording it in items in the same order.
 * Each row's TextWatcher writes the trimmed text into its FieldItem, marks it dirty and calls
 * changeListener. getBulkData and getBulkDataDirty then read items in add order. setPadding and
 * setFontSize affect only rows added after them, and clearItems resets groups, rows and hidden
 * values together.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.client.ClearItemClickListener;
import app.client.DisplaySizes;
import app.client.FieldAutoFillListener;
import app.client.FieldClickListener;
import app.client.FieldLabelClickListener;
import app.client.FieldConfirmListener;
import app.client.FieldFocusChangeListener;
import app.client.FieldFocusClickListener;
import app.client.FieldNextEditorActionListener;
import app.client.FieldSearchListener;
import app.client.GroupClickListener;
import app.client.TextBuffer;

import java.util.ArrayList;

public class ViewGroupField extends LinearLayout {

	public Context context;
	/**
	 * Group-level dirty mark; isDirty reports true when this or any item's own dirty flag is set.
	 */
	public boolean dirtyFlag;
	/**
	 * Padding given to each row's itemView when it is added: 5 by default, or the dp-converted
	 * values from setPadding.
	 */
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	/**
	 * Rows in add order across all groups; a row's place in this list is the position its
	 * EditItemView uses to find its FieldItem.
	 */
	public ArrayList<FieldItem> items;
	/**
	 * Groups in add order; addItem searches this list by tag and takes the first match.
	 */
	public ArrayList<GroupEntry> groups;
	public ViewGroup container;

	/**
	 * Text sizes in dip given to rows created by addItem; both stay 0 until setFontSize is called.
	 */
	public int labelTextSize;
	public int valueTextSize;
	// Values added by addHidden: carried in getBulkData with no row.
	public TextBuffer hiddenData = new TextBuffer();

	public ViewGroupField(Context context)
	{
		super(context);
		init(context);
	}

	public ViewGroupField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * The default padding of 5 is stored as is; only values passed through setPadding are
	 * converted with AppUtil.dpToPx.
	 */
	public final void init(Context context)
	{
		this.items = new ArrayList<ViewGroupField.FieldItem>();
		this.groups = new ArrayList<ViewGroupField.GroupEntry>();
		this.context = context;
		this.dirtyFlag = false;
		this.paddingLeft = 5;
		this.paddingTop = 5;
		this.paddingRight = 5;
		this.paddingBottom = 5;
		// The inflated layout must contain a ViewGroup with id rootView, which becomes the
		// container for every group.
		LayoutInflater inflater= (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_group_field, this, true);
		this.container = (ViewGroup)findViewById(R.id.rootView);
	}

	// Change hook; currently does nothing.
	public final void onValueChanged()
	{
	}

	private void setMultiLine(String tag)
	{
		for (int i=0; i<this.items.size(); i++)
		{
			if (this.items.get(i).key.equals(tag))
			{
				this.items.get(i).row.valueEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
				break;
			}
		}
	}

	/**
	 * Overrides View.isDirty with a data check: true when the group flag or any row's dirty flag
	 * is set, whatever the drawing state.
	 */
	@Override
	public boolean isDirty()
	{
		if (this.dirtyFlag)
			return true;

		for (int i=0; i<this.items.size(); i++)
		{
			if (this.items.get(i).dirty)
				return true;
		}

		return false;
	}

	/**
	 * Overrides View.setPadding without calling super, so this view's own padding is unchanged;
	 * the values are converted from dp and kept for rows added later, and existing rows keep their
	 * old padding.
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		this.paddingLeft = AppUtil.dpToPx(this.context, left);
		this.paddingTop = AppUtil.dpToPx(this.context, top);
		this.paddingRight = AppUtil.dpToPx(this.context, right);
		this.paddingBottom = AppUtil.dpToPx(this.context, bottom);
	}

	/**
	 * Sizes are in dip and only read by addItem, so rows already added keep the sizes they were
	 * built with.
	 */
	public void setFontSize(int labelSize, int valueSize)
	{
		this.labelTextSize = labelSize;
		this.valueTextSize = valueSize;
	}

	/**
	 * Hidden values are included in getBulkData's result and left out of getBulkDataDirty;
	 * clearItems discards them.
	 */
	public void addHidden(String tag, String value)
	{
		this.hiddenData.addString(tag, value);
	}

	/**
	 * Matches items by key, not groups, and recolors every row with that key; the color goes to
	 * FieldItem.color and to the row's textColor, which setEditing(false) uses for non-empty
	 * values.
	 */
	public void setGroupColor(String tag, int color)
	{
		for (int i=0; i<this.items.size(); i++)
		{
			if (this.items.get(i).key.equals(tag))
			{
				this.items.get(i).color = color;
				this.items.get(i).row.setTextColorValue(color);
			}
		}
	}

	public void addGroup(String tag, String label, boolean showAddButton, String tagColor)
	{
		// Using the current child count as the index appends the group after all existing groups.
		int index = this.container.getChildCount();

		GroupEntry group = new GroupEntry();
		group.view = new GroupLabelView(this.context);
		group.tag = tag;
		group.view.tag = tag;

		if (!showAddButton)
			group.view.addButton.setVisibility(View.GONE);

		group.view.labelText.setText(label);
		// A null label hides both header views; the setText(null) above only leaves the text
		// empty.
		if (label == null)
		{
			group.view.labelView.setVisibility(View.GONE);
			group.view.labelText.setVisibility(View.GONE);
		}

		this.container.addView(group.view, index);
		// Group tags are not checked for duplicates; addItem always uses the first group with a
		// matching tag.
		this.groups.add(group);
	}

	/**
	 * If no group has groupTag, nothing is added. With duplicate group tags the row goes to the
	 * first match. labelTextSize and valueTextSize are read here, so set them before adding rows.
	 */
	public void addItem(String groupTag, String tag, String value, String labelName, String hintText, int index, boolean showDivider)
	{
		int groupPos = -1;
		for (int i=0; i<this.groups.size(); i++)
		{
			if (this.groups.get(i).tag.equals(groupTag))
			{
				groupPos = i;
				break;
			}
		}

		onValueChanged();
		// With an unknown groupTag the row is dropped: nothing is added to items or to any view.
		if (groupPos < 0)
			return;

		GroupLabelView parent = this.groups.get(groupPos).view;

		FieldItem item = new FieldItem();
		item.id = -1;
		item.color = Color.BLACK;
		// The caller's index is passed to bind as the row's kind, and setEditing(true) shows the
		// edit bars and checks action icons only for kind 0.
		item.index = index;
		item.key = tag;
		item.dirty = false;
		item.value = value;

		item.row = new EditItemView(this.context);
		item.row.labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.labelTextSize);
		item.row.valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.valueTextSize);
		item.row.valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.valueTextSize);
		// applyTagLayout runs before bind, so it works from the tag argument rather than row.tag;
		// it sets IME_ACTION_NEXT, which setLastItemTag can later change to Done.
		item.row.applyTagLayout(item.row, item.key);
		// The position argument is items.size() before this item is added, so it equals the item's
		// index in items; the row's TextWatcher and setEditing(false) rely on this match.
		item.row.bind(item.index, this.items.size(), tag, labelName, value, hintText);

		// Padding goes straight to itemView; later setPadding calls on this group do not update
		// rows already added.
		item.row.itemView.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
		// Stores the item's color as the row's textColor, used whenever a non-empty value is
		// shown.
		item.row.setTextColorValue(item.color);

		// The null check lets the row layout lack a divider view.
		if (!showDivider)
		{
			View divider = item.row.findViewById(R.id.divider);
			if (divider != null)
				divider.setVisibility(View.GONE);
		}

		// Rows go at the end of the group's contentView, so order within a group follows call
		// order.
		int ix = parent.contentView.getChildCount();
		parent.contentView.addView(item.row, ix);

		this.items.add(item);
	}

	/**
	 * Acts on the last row added overall, which is the last of its own group only if rows were
	 * added group by group; an empty list does nothing.
	 */
	public void hideLastDivider()
	{
		if (this.items.size() > 0)
		{
			FieldItem item = this.items.get(this.items.size()-1);
			View divider = item.row.findViewById(R.id.divider);
			if (divider != null)
				divider.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets IME_ACTION_DONE on the row at index so the keyboard shows Done instead of Next;
	 * out-of-range indexes are ignored.
	 */
	public void setLastItemTag(int index)
	{
		if (index >= 0 && index < this.items.size())
		{
			FieldItem item = this.items.get(index);
			item.row.valueEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
	}

	/**
	 * Clearing groups along with items keeps addItem from finding a group whose view is gone;
	 * padding, font sizes and changeListener are kept.
	 */
	public void clearItems()
	{
		this.items.clear();
		this.groups.clear();
		this.hiddenData = new TextBuffer();
		this.container.removeAllViews();
	}

	/**
	 * Starts from a copy of the hidden values' text, then adds each row's key and value in add
	 * order; a never-edited row contributes the value given to addItem.
	 */
	public TextBuffer getBulkData()
	{
		TextBuffer buffer = new TextBuffer(this.hiddenData.getText());

		for (int i=0; i<getCount(); i++)
		{
			FieldItem item = this.items.get(i);
			buffer.addString(item.key, item.value);
		}

		return buffer;
	}

	/**
	 * Only rows edited since they were added are included; hidden values are not.
	 */
	public TextBuffer getBulkDataDirty()
	{
		TextBuffer buffer = new TextBuffer();

		for (int i=0; i<getCount(); i++)
		{
			FieldItem item = this.items.get(i);
			if (item.dirty)
				buffer.addString(item.key, item.value);
		}

		return buffer;
	}

	public int getCount()
	{
		return this.items.size();
	}

	public void setActivity(Activity activity)
	{
	}

	/**
	 * Overrides View.hasFocus with the rows' focused flags alone, without consulting Android's own
	 * focus state.
	 */
	@Override
	public boolean hasFocus()
	{
		for (int i=0; i<this.items.size(); i++)
		{
			if (this.items.get(i).focused)
				return true;
		}
		return false;
	}

	/**
	 * Ends editing on every row, which also redraws each value or hint, then moves focus to the
	 * container so no EditText keeps it.
	 */
	@Override
	public void clearFocus()
	{
		for (int i=0; i<this.items.size(); i++)
			this.items.get(i).row.setEditing(false);
		this.container.requestFocus();
	}

	/**
	 * The row at index is left alone; only rows flagged focused are switched back, so an
	 * out-of-range index affects every focused row.
	 */
	public void clearOtherFocus(int index)
	{
		for (int i=0; i<this.items.size(); i++)
		{
			if (i != index)
			{
				if (this.items.get(i).focused)
					this.items.get(i).row.setEditing(false);
			}
		}
	}

	/**
	 * clearFocus first ensures at most one row is in edit mode; an index such as -1 leaves all
	 * rows in display mode with the container focused.
	 */
	public void setFocusItem(int index)
	{
		this.clearFocus();

		if (index >= 0 && index < this.items.size())
		{
			FieldItem item = this.items.get(index);
			item.row.setEditing(true);
		}
		else
		{
			this.container.requestFocus();
		}
	}

	/**
	 * Called with onItemChanged from each row's TextWatcher after the item's value is stored; null
	 * means no notifications.
	 */
	public FieldChangeListener changeListener = null;
	public void setOnNotify(FieldChangeListener listener)
	{
		this.changeListener = listener;
	}

	public interface FieldChangeListener
	{
		void onItemChanged(int index, String tag, String value);
		void onItemLongClick(View view, String tag, String value, long id);
		void onItemSelected(int index, String tag);
		void onActionFocus(View view, boolean focus, int position, String tag, String value);
		void onLabelClick(View view, String tag);
	}

	/**
	 * Header for one group: a label row plus contentView, the LinearLayout into which addItem
	 * appends rows.
	 */
	public class GroupLabelView extends LinearLayout
	{
		public String tag;
		public ViewGroupField outer = ViewGroupField.this;
		public TextView labelText;
		public RelativeLayout labelView;
		public LinearLayout contentView;
		public TextView addButton;

		public GroupLabelView(Context context)
		{
			super(context);

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_group_label, this, true);

			this.labelView = (RelativeLayout)findViewById(R.id.labelView);
			this.contentView = (LinearLayout)findViewById(R.id.contentView);
			this.labelText = (TextView)findViewById(R.id.labelText);
			this.labelText.setFocusable(true);
			this.addButton = (TextView)findViewById(R.id.addBtn);

			this.labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize);
			this.addButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMinSize);

			// The add button's listener receives this view, whose tag identifies the group.
			this.addButton.setOnClickListener(new FieldSearchListener(this));
		}
	}

	public  class GroupEntry
	{
		public String tag;
		public GroupLabelView view;
	}

	/**
	 * One editable row: valueText shows the stored value or the hint, valueEdit replaces it while
	 * editing, and applyTagLayout shows or hides the action icons for the row's tag.
	 */
	public class EditItemView extends RelativeLayout
	{
		/**
		 * Set by bind from the addItem index argument; setEditing(true) acts only when it is 0.
		 */
		public int kind;
		public String tag;
		public ViewGroupField outer = ViewGroupField.this;

		public LinearLayout rootView;
		public LinearLayout itemView;
		public RelativeLayout labelHeader;
		public TextView labelText;
		public ExTextView valueText;
		public EditText valueEdit;

		public LinearLayout menuBar;
		public ImageView clearButton;
		public LinearLayout actionBar;
		public View colorBar;
		public ImageView actionIcon1;
		public ImageView actionIcon2;
		public ImageView actionIcon3;

		public EditItemView(Context context)
		{
			super(context);

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.item_db_edit_list, this, true);

			this.itemView = (LinearLayout)findViewById(R.id.itemView);
			this.labelHeader = (RelativeLayout)findViewById(R.id.labelHdr);
			this.menuBar = (LinearLayout)findViewById(R.id.memuBar);
			this.actionBar = (LinearLayout)findViewById(R.id.actionBar);

			// The menu bar starts hidden and is shown only by setEditing(true) on kind 0 rows.
			this.menuBar.setVisibility(View.GONE);

			this.rootView = (LinearLayout)findViewById(R.id.rootView);
			this.rootView.setBackgroundColor(0xFFE0E0E0);
			this.colorBar = findViewById(R.id.colorBar);

			this.actionIcon1 = (ImageView)findViewById(R.id.action01);
			this.actionIcon2 = (ImageView)findViewById(R.id.action02);
			this.actionIcon3 = (ImageView)findViewById(R.id.action03);
			this.clearButton = (ImageView)findViewById(R.id.clearBtn);
			this.labelText = (TextView)findViewById(R.id.labelText);
			this.labelText.setTextColor(Color.BLACK);
			this.labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMaxSize);
			this.valueText = (ExTextView)findViewById(R.id.valueText);
			this.valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMaxSize + 1);
			this.valueEdit = (EditText)findViewById(R.id.valueEdit);
			this.valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMaxSize + 1);

			this.itemView.setBackgroundColor(Color.WHITE);
			this.colorBar.setBackgroundColor(Color.RED);
			// actionIcon3 starts hidden; applyTagLayout shows it for any non-empty tag.
			this.actionIcon3.setVisibility(View.GONE);

			this.rootView.setOnClickListener(new GroupClickListener(this));
			this.labelText.setOnClickListener(new FieldLabelClickListener(this));
			this.clearButton.setOnClickListener(new ClearItemClickListener(this));

			this.valueEdit.setOnClickListener(new FieldFocusClickListener(this));
			this.valueEdit.setOnFocusChangeListener(new FieldFocusChangeListener(this));
			this.valueEdit.setOnEditorActionListener(new FieldNextEditorActionListener(this));

			this.actionIcon3.setOnClickListener(new FieldConfirmListener(this));
			this.actionIcon2.setOnClickListener(new FieldClickListener(this));
			this.actionIcon1.setOnClickListener(new FieldAutoFillListener(this));
		}

		/**
		 * Attached in bind after the initial text is set, so the starting value does not mark the
		 * item dirty, while later setText calls, including setValue, do.
		 */
		public TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// position stays -1 until bind runs, so text changes before then are skipped.
				if (position >= 0)
				{
					FieldItem item = items.get(position);
					String value = valueEdit.getText().toString().trim();
					// Only mobile, phone and fax values are passed through AppUtil.formatPhone before storing.
					// Every value is trimmed first.
					item.value = (tag.equals("<MOB1>") || tag.equals("<TEL1>") || tag.equals("<FAX1>")) ? AppUtil.formatPhone(value) : value;
					onValueChanged();
					item.dirty = true;

					// valueText mirrors the stored value, so display mode shows the trimmed and
					// formatted text.
					valueText.setText(item.value);

					if (changeListener != null)
						changeListener.onItemChanged(position, tag, item.value);
				}
			}
		};

		/**
		 * Returns the text after the first separator that qualifies, trying '/', ',', '_' and '-'
		 * in that order; a separator counts only if its first occurrence is at index 2 or later
		 * and is not the last character, otherwise the result is empty. For example 'X/Y,ZZ' skips
		 * '/' at index 1 and splits at ',' at index 3, giving 'ZZ'; null also gives an empty
		 * string.
		 */
		public final String extractAfterSeparator(String text)
		{
			if (text == null)
				return "";

			int nLength = text.length();
			int nPos = text.indexOf("/");
			if (nPos > 1 && nPos < (nLength - 1))
			{
				text = text.substring(nPos + 1, nLength);
				nLength = text.length();
			}
			else
			{
				nPos = text.indexOf(",");
				if (nPos > 1 && nPos < (nLength - 1))
				{
					text = text.substring(nPos + 1, nLength);
					nLength = text.length();
				}
				else
				{
					nPos = text.indexOf("_");
					if (nPos > 1 && nPos < (nLength - 1))
					{
						text = text.substring(nPos + 1, nLength);
						nLength = text.length();
					}
					else
					{
						nPos = text.indexOf("-");
						if (nPos > 1 && nPos < (nLength - 1))
						{
							text = text.substring(nPos + 1, nLength);
							nLength = text.length();
						}
						else
						{
							text = "";
						}
					}
				}
			}
			return text;
		}

		/**
		 * Switches a row between edit and display mode; true acts only on kind 0 rows.
		 */
		public void setEditing(boolean flag)
		{
			if (flag)
			{
				if (this.kind == 0)
				{
					this.actionBar.setVisibility(View.VISIBLE);
					this.menuBar.setVisibility(View.VISIBLE);
					this.valueText.setVisibility(View.GONE);
					this.valueEdit.setVisibility(View.VISIBLE);
					this.valueEdit.requestFocus();

					String value = this.valueEdit.getText().toString();
					logMessage(ViewGroupField.this, "enableMoreAction::tag="+this.tag+", value="+value);

					boolean bEnabled = false;
					// The first action icon is shown when the field holds enough text: for <NAME>
					// more than one character after a separator, for the address tags more than
					// three characters. For example 'AB/C' gives 'C' and hides the icon, while
					// 'AB/CD' gives 'CD' and shows it.
					if (this.tag.equals("<NAME>"))
					{
						value = extractAfterSeparator(value);
						onValueChanged();

						if (value.length() > 1)
							bEnabled = true;
					}
					else if (this.tag.equals("<ADDR1>"))
					{
						if (value.length() > 3)
							bEnabled = true;
					}
					else if (this.tag.equals("<ADDR2>"))
					{
						if (value.length() > 3)
							bEnabled = true;
					}
					else
					{
						// Other tags leave the action icon as it is.
						return;
					}

					if (bEnabled)
						this.actionIcon1.setVisibility(View.VISIBLE);
					else
						this.actionIcon1.setVisibility(View.GONE);
				}
			}
			else
			{
				// Looks up the item by this row's position, so bind must have run first; position
				// -1 would throw.
				FieldItem item = items.get(this.position);
				item.focused = false;

				// A null or empty value shows the hint in light red and normal weight; any other
				// value shows in textColor and bold.
				if (items.get(position).value == null || items.get(position).value.length() < 1)
				{
					this.valueText.setText(this.hintText);
					this.valueText.setTextColor(0xFFFFB1B1);
					this.valueText.setTypeface(this.valueText.getTypeface(), Typeface.NORMAL);
				}
				else
				{
					this.valueText.setText(items.get(position).value);
					this.valueText.setTextColor(this.textColor);
					this.valueText.setTypeface(this.valueText.getTypeface(), Typeface.BOLD);
				}

				// The bars are made invisible for every kind, then removed from the layout
				// entirely for kind 0 rows.
				this.actionBar.setVisibility(View.INVISIBLE);
				this.colorBar.setVisibility(View.INVISIBLE);

				this.valueText.setVisibility(View.VISIBLE);
				this.valueEdit.setVisibility(View.GONE);

				if (this.kind == 0)
				{
					this.menuBar.setVisibility(View.GONE);
					this.actionBar.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Configures a new row from its tag in two passes, action icons first and then the
		 * keyboard input type. A null tag is treated as empty, which only hides the menu bar. An
		 * unknown non-empty tag still shows actionIcon3 and gets IME_ACTION_NEXT, but keeps its
		 * other icons and input type.
		 */
		public static void applyTagLayout(EditItemView view, String tag)
		{
			if (view == null)
				throw new NullPointerException();

			tag = (tag == null) ? "" : tag;

			if (tag.length() < 1)
			{
				view.menuBar.setVisibility(View.GONE);
			}
			else
			{
				view.actionIcon3.setVisibility(View.VISIBLE);

				int nMode = -1;
				switch (tag)
				{
				case "<MESG>":
					nMode = 0;
					break;
				case "<ADDR1>":
					nMode = 1;
					break;
				case "<ADDR2>":
					nMode = 2;
					break;
				case "<COMPANY>":
					nMode = 3;
					break;
				case "<NAME>":
					nMode = 4;
					break;
				case "<MOB1>":
					nMode = 5;
					break;
				case "<TEL1>":
					nMode = 6;
					break;
				case "<FAX1>":
					nMode = 7;
					break;
				case "<ZIPCODE1>":
					nMode = 8;
					break;
				case "<DUTY>":
					nMode = 10;
					break;
				case "<PART>":
					nMode = 11;
					break;
				case "<ADDR1_EXT>":
					nMode = 12;
					break;
				case "<HOMEPAGE1>":
					nMode = 13;
					break;
				case "<EMAIL1>":
					nMode = 14;
					break;
				case "<GROUP>":
					nMode = 15;
					break;
				case "<CALLNAME>":
					nMode = 9;
					break;
				default:
					break;
				}

				switch (nMode)
				{
				// <MESG> rows lose the label header and action bar and show smaller grey value
				// text.
				case 0:
					view.labelHeader.setVisibility(View.GONE);
					view.actionBar.setVisibility(View.GONE);
					view.valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize);
					view.setTextColorValue(0xFFA0A0A0);
					break;
				case 1:
				case 2:
					view.actionIcon1.setImageResource(R.drawable.icb_action_collapse);
					break;
				case 3:
					view.actionIcon2.setVisibility(View.GONE);
					view.actionIcon1.setImageResource(R.drawable.icb_action_link);
					break;
				case 4:
					view.actionIcon1.setImageResource(R.drawable.icb_action_collapse);
					view.actionIcon2.setVisibility(View.GONE);
					break;
				// Web, email and group rows also hide actionIcon3, then fall through to hide icons
				// 1 and 2 like the phone and text tags; for example <EMAIL1> ends with no action
				// icon visible.
				case 13:
				case 14:
				case 15:
					view.actionIcon3.setVisibility(View.GONE);
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					view.actionIcon2.setVisibility(View.GONE);
					view.actionIcon1.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

			if (tag.length() < 1)
			{
				view.menuBar.setVisibility(View.GONE);
			}
			else
			{
				int nInputMode = -1;
				switch (tag)
				{
				case "<ADDR1>": nInputMode = 4; break;
				case "<COMPANY>": nInputMode = 4; break;
				case "<NAME>": nInputMode = 5; break;
				case "<MOB1>": nInputMode = 1; break;
				case "<TEL1>": nInputMode = 1; break;
				case "<FAX1>": nInputMode = 1; break;
				case "<ZIPCODE1>": nInputMode = 1; break;
				case "<DUTY>": nInputMode = 8; break;
				case "<PART>": nInputMode = 9; break;
				case "<ADDR1_EXT>": nInputMode = 7; break;
				case "<HOMEPAGE1>": nInputMode = 10; break;
				case "<EMAIL1>": nInputMode = 10; break;
				case "<CALLNAME>": nInputMode = 6; break;
				default:
					break;
				}

				// Phone, fax and zip tags get a number keyboard, <HOMEPAGE1> and <EMAIL1> an email
				// text keyboard, and the other listed tags plain text; <MESG>, <ADDR2> and <GROUP>
				// keep the layout's input type.
				switch (nInputMode)
				{
				case 0:
				case 1:
				case 2:
				case 3:
					view.valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					view.valueEdit.setInputType(InputType.TYPE_CLASS_TEXT);
					break;
				case 10:
					view.valueEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
					break;
				default:
					break;
				}
				// Every non-empty tag gets Next here; setLastItemTag changes one row to Done.
				view.valueEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			}
		}

		/**
		 * Stores the color for setEditing(false) and applies it to valueText at once.
		 */
		public void setTextColorValue(int nColor)
		{
			this.textColor = nColor;
			this.valueText.setTextColor(this.textColor);
		}

		public int position = -1;
		public String hintText = null;
		public int textColor = Color.BLACK;

		/**
		 * kind takes the addItem index and position the row's place in items; a null or empty
		 * label hides labelText, and the row starts in display mode with the edit field gone.
		 */
		public void bind(int kind, int position, String tag, String label, String value, String hintText)
		{
			this.kind = kind;
			this.position = position;
			this.tag = tag;

			if (label == null)
				label = "";
			this.labelText.setText(label);
			if (label.length() < 1)
				this.labelText.setVisibility(View.GONE);
			this.hintText = hintText;
			this.valueText.setText(value);
			this.valueEdit.setText(value);
			this.valueEdit.setHint(hintText);
			this.valueEdit.addTextChangedListener(textWatcher);

			if (label.length() < 1)
				this.labelText.setVisibility(View.GONE);
			else
				this.labelText.setVisibility(View.VISIBLE);
			this.valueEdit.setVisibility(View.GONE);
			this.valueText.setVisibility(View.VISIBLE);
		}

		/**
		 * Padding set on the row goes to itemView, leaving the row's own padding unchanged.
		 */
		@Override
		public void setPadding(int left, int top, int right, int bottom)
		{
			this.itemView.setPadding(left, top, right, bottom);
		}

		/**
		 * Sets both texts and moves the cursor to the end; setText on valueEdit runs the
		 * TextWatcher, so the item is marked dirty and the listener is told. A non-empty value
		 * restores textColor in case the hint color was showing.
		 */
		public void setValue(String value)
		{
			this.valueText.setText(value);
			this.valueEdit.setText(value);
			if (this.valueEdit.getText() != null)
				this.valueEdit.setSelection(this.valueEdit.getText().length());

			if (value.length() > 0)
				this.valueText.setTextColor(this.textColor);
		}
	}

	/**
	 * Data for one row, kept in items in add order.
	 */
	public  class FieldItem
	{
		/**
		 * Read by hasFocus and clearOtherFocus; setEditing(false) resets it.
		 */
		public boolean focused;
		/**
		 * Set by the TextWatcher on any edit; read by isDirty and getBulkDataDirty.
		 */
		public boolean dirty;
		public int index;
		public long id;
		public String key;
		public int color;
		/**
		 * The addItem value as given until the first edit, then the trimmed text, formatted for
		 * the phone and fax tags.
		 */
		public String value;
		public EditItemView row;
	}

	// The message itself is not written anywhere.
	public static void logMessage(ViewGroupField group, String msg)
	{
		group.onValueChanged();
	}

}
