/*
 * A labelled input field that keeps one value in two views: valueText shows it and valueEdit edits
 * it, and only one of them is visible at a time. setTypedValue and setTextValue load both views
 * and clear dirty. Unless the field is readOnly, setFocus(true) swaps in the editor and raises the
 * keyboard. Losing focus swaps back and copies the trimmed text, or shows the hint in the colour
 * 0xFFF4A460 when that text is empty. textWatcher mirrors every edit into valueText and sets
 * dirty. An IME action of DONE, GO, SEARCH, NEXT or NONE calls the InputDoneListener and hides the
 * keyboard, and getValue reads the trimmed editor text.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.client.DebouncedClickListener;
import app.client.DisplaySizes;
import app.client.InputDoneListener;

import java.text.SimpleDateFormat;

public class ViewEditInput extends RelativeLayout {

    /**
     * Selects the keyboard type in setTypedValue. The value "user_pwd" also masks valueText
     * whenever it holds text.
     */
    public String tagText;
    public InputDoneListener notifyListener = null;
    public DebouncedClickListener clickListener = null;
    public String hint;
    public Context context;
    public View primeView;
    public TextView headView;
    public RelativeLayout editView;
    public ExTextView valueText;
    public EditText valueEdit;
    public TextView tailView;
    public int textColor;
    /**
     * Holds a number set by setDate or setLongValue. setDate keeps the number even when no text is
     * shown for it.
     */
    public long longValue;
    public ImageView actionButton;
    /**
     * textWatcher sets this on every edit. Both setters clear it after writing the editor, so
     * programmatic loads do not count as edits.
     */
    public boolean dirty = false;
    public int editBackground;
    public boolean readOnly;
    /**
     * When true, getValue removes every plain space, so " 12 34 56 " becomes "123456" after
     * trimming.
     */
    public boolean stripSpaces = false;


    public ViewEditInput(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        longValue = 0;
        hint = null;
        textColor = Color.BLACK;
        readOnly = false;
        editBackground = R.drawable.shape_rect_round_white;

        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(service);
        inflater.inflate(R.layout.item_input_value, this, true);

        primeView = (View) findViewById(R.id.prime);
        // The optional parts start GONE, here and for the head, tail and action button, so a plain
        // field shows only its value.
        primeView.setVisibility(View.GONE);

        headView = (TextView) findViewById(R.id.head);
        headView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize);
        headView.setVisibility(View.GONE);

        tailView = (TextView) findViewById(R.id.tail);
        tailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMinSize + 1);
        tailView.setVisibility(View.GONE);

        actionButton = (ImageView) findViewById(R.id.actBtn);
        actionButton.setVisibility(View.GONE);
        // Clicks on the action button go to a DelegatingClickListener built with this view.
        actionButton.setOnClickListener(new app.client.DelegatingClickListener(this));
        
        editView = (RelativeLayout) findViewById(R.id.editView);
        editView.setBackgroundResource(editBackground);

        valueText = (ExTextView) findViewById(R.id.valueText);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMaxSize + 1);
        valueText.setClickable(true);

        valueEdit = (EditText) findViewById(R.id.valueEdit);
        valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMaxSize + 1);
        valueEdit.setOnEditorActionListener(this::onEditorAction);

        valueText.setOnClickListener(new app.client.EditInputClickListener(this));
        valueEdit.setOnClickListener(this::onValueClick);
        valueEdit.setOnFocusChangeListener(this::onValueFocusChange);

    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        Log.d("ItemInputValue", "onEditorAction()::actionId=" + actionId);

        // Any of these five actions ends input. Other action ids skip this block and return false,
        // so the default handling runs.
        if (
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_NONE
        ) {

            if (notifyListener != null) {
               notifyListener.onInputDone();
            }
            // The keyboard is hidden after the listener returns, on every accepted action.
            AppUtil.setKeyboardVisible(context, valueEdit, false);

            return true;

        }

        return false;
    }

    public void onValueClick(View v) {

        Log.d("ItemInputValue", "m_valueEdit::onSingleClick()::" + tagText);

        // Requesting focus here leads to onValueFocusChange once focus moves to the editor.
        valueEdit.requestFocus();

    }

    public void onValueFocusChange(View v, boolean hasFocus) {

        Log.d("ItemInputValue", "m_valueEdit::onFocusChange()::" + tagText + "->" + hasFocus);
        Editable editable = valueEdit.getText();

        if (hasFocus) {

            if (editable != null) {
                // Puts the cursor after the last character; for "abc" it lands at 3.
                valueEdit.setSelection(valueEdit.getText().length());
            }

        } else {

            String text = editable.toString().trim();

            valueEdit.setVisibility(View.GONE);
            if (text.length() < 1) {
                valueText.setText(hint);
                // Uses the plain text type so the hint is not shown masked, even in a password
                // field.
                valueText.setInputType(InputType.TYPE_CLASS_TEXT);
                valueText.setTextColor(0xFFF4A460);

            } else {
                valueText.setText(text);
                if (tagText != null) {
                    if (tagText.equals("user_pwd")) {
                        // Only a user_pwd field gets masked display text. Other tags keep whatever
                        // type valueText already has.
                        valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
                valueText.setTextColor(textColor);
            }
            valueText.setVisibility(View.VISIBLE);
        }

    }


    /**
     * tagText and value must not be null: the value's length is read and the tag is switched
     * on. tagText picks the keyboard type for valueEdit.
     */
    public void setTypedValue(String tagText, String value, String strHint) {

        Log.d("ItemInputValue", "setTextValue()::tsz_value=" + value + ", Hint=" + strHint);

        this.tagText = tagText;
        this.hint = strHint;

        // An empty value shows the hint in the hint colour. The editor still gets the empty value,
        // and the hint through setHint.
        if (value.length() > 0) {
            valueText.setText(value);
            valueText.setTextColor(textColor);

        } else {
            valueText.setText(hint);
            valueText.setTextColor(0xFFF4A460);
        }

        valueEdit.setText(value);
        // Cleared after setText, so a watcher attached by an earlier call does not leave the field
        // marked as edited.
        dirty = false;
        valueEdit.setHint(strHint);

        // "price" and "date" have no statements of their own and fall through to the numeric
        // keyboard of "tel", "mob" and "fax". Tags that match no case get plain text.
        switch (tagText) {

            case "user_pwd":
                valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                if (value.length() > 0) {
                    // valueText is masked only when it holds a real value, so the hint stays
                    // readable.
                    valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    valueText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;

            case "price":
            case "date":

            case "tel":
            case "mob":
            case "fax":
                valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            case "content":
            case "memo":
                int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                valueText.setInputType(inputType);
                valueEdit.setInputType(inputType);
                valueText.setLines(8);
                valueText.setMaxLines(32);
                valueEdit.setLines(8);
                valueEdit.setMaxLines(32);
                break;

                default:
                    valueEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
        }

        valueEdit.addTextChangedListener(textWatcher);
        // The field always ends in display mode here; setFocus(true) switches it to the editor.
        valueEdit.setVisibility(View.GONE);
        valueText.setVisibility(View.VISIBLE);

    }

    public void setDate(long date) {
        this.longValue = date;
        String text = "";
        // A date of 0 or less leaves the text empty, so setTextValue shows the hint instead.
        if (date >= 1) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", java.util.Locale.KOREA);
            // The long is boxed and formatted as epoch milliseconds with the pattern yyyy.MM.dd: a
            // four-digit year, then two-digit month and day, separated by dots.
            text = sdf.format(date);
        }
        setTextValue(text);
    }


    public boolean getDirty() { return dirty; }
    public long getLongValue() { return longValue; }

    //텍스트 값 얻기
    public String getValue() {
        // Reads the editor, not the display view, so hint text is never returned; an empty field
        // gives an empty string.
        String text = valueEdit.getText().toString().trim();
        if (stripSpaces) {
            text = text.replace(" ", "");
        }
        return text;
    }

    public void log(String msg) {
        Log.d("ItemInputValue", msg);
    }

    public String getTagText() {
        return this.tagText;
    }

    public void setFocus(boolean bFocus) {

        // Display mode is forced when focus is dropped or the field is read-only, and the value
        // text is set bold as well.
        if (!bFocus || readOnly) {
            valueText.setVisibility(View.VISIBLE);
            valueEdit.setVisibility(View.GONE);
            valueText.setTypeface(valueText.getTypeface(), Typeface.BOLD);
            return;
        }

        valueText.setVisibility(View.GONE);
        valueEdit.setVisibility(View.VISIBLE);
        valueEdit.requestFocus();
        // The keyboard request is posted 100 ms later, after the editor is visible and has been
        // asked for focus.
        new Handler().postDelayed(() -> {
            AppUtil.setKeyboardVisible(context, valueEdit, true);
        }, 100);


    }

    //TextWatcher
    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            return;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            return;
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Copies the trimmed editor text without the hint fallback, so clearing the editor
            // blanks valueText until focus is lost.
            String text = valueEdit.getText().toString().trim();
            valueText.setText(text);
            dirty = true;

            return;
        }

    };

    public void setLongValue(long value) { this.longValue = value; }

    public void setMultiLine(boolean bMulti) {

        if (bMulti) {
            // IME_NULL drops the editor's action options. Passing false leaves the current options
            // unchanged.
            valueEdit.setImeOptions(EditorInfo.IME_NULL);
        }

        return;
    }

    public void setOnClick(DebouncedClickListener listener) {
        clickListener = listener;
    }

    public void setOnNotify(InputDoneListener listener) {
        notifyListener = listener;
    }

    public void setTextColor(int color) {
        textColor = color;
        valueText.setTextColor(textColor);
        valueEdit.setTextColor(textColor);
    }

    public void setTextSize(int size) {
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setTextValue(String text) {

        // Accepts null, unlike setTypedValue. Both views get the text first, and a null or empty
        // text then shows the hint.
        valueText.setText(text);
        valueEdit.setText(text);
        // Cleared after both views are written, because setText on the editor may fire
        // textWatcher, which sets dirty.
        this.dirty = false;

        //hint
        if ( (text != null) && (text.length() >= 1)) {
            valueText.setTextColor(textColor);

        } else {
            valueText.setText(hint);
            valueText.setTextColor(0xFFF4A460);
        }

        //password
        if (tagText != null) {
            if (tagText.equals("user_pwd")) {
                if (text != null && text.length() > 0) {
                    valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    valueText.setInputType(InputType.TYPE_CLASS_TEXT);
                }

            }
        }


    }

}
