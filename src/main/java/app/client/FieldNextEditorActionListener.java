/*
 * Moves focus forward when the keyboard's done, go, next, search or none action fires in an edit
 * item. It logs the action, then scans the group's later items for the first whose index is 0 and
 * focuses that one. If the scan finds nothing, it clears focus and hides the keyboard. Any other
 * action returns false so the field's default handling runs.
 */
package app.client;

import app.util.AppUtil;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.util.text.StringHelper;

import com.evrefen.powerbiz.ViewGroupField;

public class FieldNextEditorActionListener
        implements TextView.OnEditorActionListener
{
    public final ViewGroupField.EditItemView item;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if ((actionId != EditorInfo.IME_ACTION_DONE)
                && (actionId != EditorInfo.IME_ACTION_GO)
                && (actionId != EditorInfo.IME_ACTION_NEXT)
                && (actionId != EditorInfo.IME_ACTION_SEARCH)
                && (actionId != EditorInfo.IME_ACTION_NONE))
        {
            return false; // Needed to add default behavior
        }
        int next;
        ViewGroupField group = item.outer;

        ViewGroupField.logMessage(group,
                StringHelper.newBuilder("onEditorAction()::Tag=")
                        .append(item.tag)
                        .append(", id = ")
                        .append(item.position)
                        .toString());
        // find the next item with index 0, 9999 when there is none
        for (next = item.position + 1; next < group.items.size(); next++)
        {
            ViewGroupField.FieldItem candidate = group.items.get(next);
            if (candidate.index == 0)
            {
                break;
            }
        }
        // When the scan runs off the end, next becomes 9999, so the getCount test below sends
        // control to the clear-focus branch for any group of up to 9999 items. Example: with 5
        // items and position 2, items 3 and 4 both have a nonzero index, so next reaches 5 and
        // becomes 9999.
        if (next >= group.items.size())
        {
            next = 9999;
        }
        if (next < group.getCount())
        {
            group.setFocusItem(next);
        }
        else
        {
            // With no later item, focus is cleared with -1 before AppUtil.setKeyboardVisible is called with the edit
            // field.
            group.setFocusItem(-1);
            AppUtil.setKeyboardVisible(group.context, item.valueEdit, false);
        }
        return true;
    }

    public FieldNextEditorActionListener(ViewGroupField.EditItemView item)
    {
        this.item = item;
    }

}
