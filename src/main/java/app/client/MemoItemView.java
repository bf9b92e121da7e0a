/*
 * One memo row: a label beside a read-only text and an editable field, plus two image buttons that
 * start hidden. The constructor inflates view_memo_item into this view, looks up the child views
 * and wires the edit field and buttons to their Memo* listeners. Text edits flow through
 * textWatcher to the listener set by setOnNotify, together with the row's index and value fields.
 * updateLayout switches the row between a stacked and a side-by-side arrangement.
 */
package app.client;

import app.util.AppUtil;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrefen.powerbiz.ExEditText;
import com.evrefen.powerbiz.ExTextView;
import com.evrefen.powerbiz.R;

public class MemoItemView extends RelativeLayout
{
    public Context        context;
    public RelativeLayout rootView;
    public LinearLayout   itemView;
    public View           lineBar;
    public TextView       label;
    public ExTextView  valueText;
    public ExEditText  valueEdit;
    public ImageView   actionButton;
    public ImageView   micButton;

    public boolean     editable;

    public MemoItemView(Context context)
    {
        super(context);
        this.context = context;

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated views as children of this RelativeLayout, which is
        // why findViewById below can find them.
        inflater.inflate(R.layout.view_memo_item, this, true);

        {
            rootView = (RelativeLayout) findViewById(R.id.rootView);

            itemView = (LinearLayout) findViewById(R.id.itemView);
            itemView.setOrientation(LinearLayout.HORIZONTAL);

            lineBar = findViewById(R.id.lineBar);
            lineBar.setVisibility(View.GONE);

            label = (TextView) findViewById(R.id.label);
            valueText = (ExTextView) findViewById(R.id.valueText);
            valueEdit = (ExEditText) findViewById(R.id.valueEdit);
            // textWatcher is a field initializer, and Java runs field initializers before the
            // constructor body, so it is already set here.
            valueEdit.addTextChangedListener(textWatcher);
            valueEdit.setOnEditorActionListener(new MemoEditorActionListener(this));
            valueEdit.setOnFocusChangeListener(new MemoFocusChangeListener(this));

            actionButton = (ImageView) findViewById(R.id.action);
            // INVISIBLE, unlike GONE, keeps the button's space in the row, so showing it later
            // does not shift the other views.
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.setOnClickListener(new MemoSaveClickListener(this));

            micButton = (ImageView) findViewById(R.id.selectMic);
            micButton.setVisibility(View.INVISIBLE);
            micButton.setOnClickListener(new MemoCancelClickListener(this));
        }
    }

    /**
     * A true horizontal flag stacks the children vertically, adds 10dp top padding, shows the line
     * bar only for a selected row and makes both buttons 32dp squares. False restores horizontal
     * order, clears all padding and hides the bar.
     */
    public void updateLayout(boolean horizontal, boolean selected)
    {
        if(horizontal == true)
        {
            itemView.setOrientation(LinearLayout.VERTICAL);

            rootView.setPadding(rootView.getPaddingLeft(), AppUtil.dpToPx(context, 10), rootView.getPaddingRight(), rootView.getPaddingBottom());

            if(selected)
            {
                lineBar.setVisibility(View.VISIBLE);
            }
            else
            {
                lineBar.setVisibility(View.GONE);
            }

            ViewGroup.LayoutParams params = null;
            params = label.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            label.setLayoutParams(params);

            params = actionButton.getLayoutParams();
            params.width = AppUtil.dpToPx(context, 32);
            params.height = AppUtil.dpToPx(context, 32);
            actionButton.setLayoutParams(params);

            params = micButton.getLayoutParams();
            params.width = AppUtil.dpToPx(context, 32);
            params.height = AppUtil.dpToPx(context, 32);
            micButton.setLayoutParams(params);
        }
        else    // RESTORE
        {
            itemView.setOrientation(LinearLayout.HORIZONTAL);

            // Only orientation, padding and bar are restored; the label width and 32dp button
            // sizes set by the other branch remain.
            rootView.setPadding(0, 0, 0, 0);

            lineBar.setVisibility(View.GONE);
        }

        // requestLayout makes the new orientation and sizes take effect on the next layout pass.
        itemView.requestLayout();
    }

    public void reset()
    {

    }

    public void setEditFlag(boolean flag)
    {
        this.editable = flag;
    }

    /**
     * A false flag does nothing, so any IME options set earlier remain.
     */
    public void setMultiLine(boolean flag)
    {
        if(flag)
        {
            valueEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }
    }

    public interface MemoItemListener
    {

    }


    // -------------------------------------------------------------------------------
    // 추가 UI
    //
    // -------------------------------------------------------------------------------

    public MemoItemListener listener = null;
    /**
     * The notified object must be a MemoListenerAdapter, because afterTextChanged casts it to that
     * type.
     */
    public void setOnNotify(MemoItemListener notified)
    {
        this.listener = notified;
    }

    public TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Fires after every edit, including text set from code. The trimmed text is passed
            // along with this row's index and value.
            String inputText = valueEdit.getText().toString().trim();

            if(listener != null)
            {
                ((MemoListenerAdapter)listener).onMemoItemChanged(index, value, inputText.trim());
            }
        }
    };

    /**
     * index starts at -1 and value starts empty until the owner assigns them. Both are passed
     * unchanged on every text change.
     */
    public int          index = -1;
    public String       value = "";
}
