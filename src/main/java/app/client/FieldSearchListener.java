/*
 * Handles a tap on a group label when the group has a change listener. It hides the soft keyboard
 * for the label and, 50 ms later on the current thread's looper, reports onLabelClick with the
 * label's tag. Without a listener the tap does nothing, not even hiding the keyboard.
 */
package app.client;

import app.util.AppUtil;

import android.os.Handler;
import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

/**
 * 입력칸 레이블 클릭 리스너.
 */
public class FieldSearchListener extends DebouncedClickListener
{
    public final ViewGroupField.GroupLabelView fieldHolder;

    public FieldSearchListener(ViewGroupField.GroupLabelView fieldHolder)
    {
        this.fieldHolder = fieldHolder;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        if (fieldHolder.outer.changeListener != null)
        {
            AppUtil.setKeyboardVisible(fieldHolder.outer.context, fieldHolder.labelText, false);
            // The listener field is read again when the delayed call runs, not when it is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fieldHolder.outer.changeListener
                            .onLabelClick(view, fieldHolder.tag);
                }
            }, 50);
        }
    }
}
