/*
 * Handles a tap on a field's auto-fill button by splitting the field's text and moving the second
 * part into the following row. It clears focus from the other rows and puts this row in edit mode,
 * then switches on the row's tag. A name is split at a separator between this row and a <CALLNAME>
 * row, an address is split at the cursor into an <ADDR1_EXT> row, and a company needs nothing
 * more. The split writes to both the FieldItem models and their row views, marks both items dirty,
 * and happens only when the very next item has the expected key.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewGroupField;

/**
 * 자동채움/이름 분리 클릭 리스너.
 */
public class FieldAutoFillListener extends DebouncedClickListener
{
    public final ViewGroupField.EditItemView fieldHolder;

    public FieldAutoFillListener(ViewGroupField.EditItemView fieldHolder)
    {
        this.fieldHolder = fieldHolder;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        fieldHolder.outer.clearOtherFocus(fieldHolder.position);

        fieldHolder.setEditing(true);
        String newValue = null;
        String rawValue = null;

        switch (fieldHolder.tag)
        {
            case "<NAME>":
            {
                String value = fieldHolder.valueEdit.getText().toString();
                newValue = fieldHolder.extractAfterSeparator(value);

                // The cut point is the first of '/', ',', '_' or '-' in that order of priority,
                // not whichever comes earliest, and only at index 2 or later. So ab,cd/ef keeps
                // ab,cd because '/' is checked first, while a/b stays whole because index 1 is too
                // small.
                rawValue = value;
                if (value!=null)
                {
                    int index = value.indexOf("/");
                    if (index > 1)
                    {
                        rawValue = value.substring(0, index);
                    }
                    else
                    {
                        index = value.indexOf(",");
                        if (index > 1)
                        {
                            rawValue = value.substring(0, index);
                        }
                        else
                        {
                            index = value.indexOf("_");
                            if (index > 1)
                            {
                                rawValue = value.substring(0, index);
                            }
                            else
                            {
                                index = value.indexOf("-");
                                if (index > 1)
                                {
                                    rawValue = value.substring(0, index);
                                }
                            }
                        }
                    }
                }


                // 별도title로 분리한다.
                if (fieldHolder.position + 1 < fieldHolder.outer.items.size())
                {
                    // If this is the last row or the next item is not <CALLNAME>, nothing is
                    // written back and both split values are dropped.
                    ViewGroupField.FieldItem next = fieldHolder.outer.items.get(fieldHolder.position + 1);
                    if (next.key.equals("<CALLNAME>"))
                    {

                        ViewGroupField.FieldItem item = fieldHolder.outer.items.get(fieldHolder.position);
                        item.dirty = true;
                        item.value = rawValue;
                        item.row.setValue(rawValue);

                        next.dirty = true;
                        next.value = newValue;
                        next.row.setValue(newValue);
                    }
                }

            } break;

            case "<COMPANY>":
            {
            } break;

            case "<ADDR1>":
            {
                String value = fieldHolder.valueEdit.getText().toString();
                // getSelectionStart gives -1 when there is no cursor, and in that case, or with
                // the cursor at 0, on the last character or at the end, the method returns with
                // nothing changed.
                int cursor = fieldHolder.valueEdit.getSelectionStart();
                if (cursor <= 0 || cursor >= value.length()-1)
                    return;

                String newAddr = value.subSequence(cursor, value.length()).toString().trim();
                if (newAddr.length() <=0)
                    return;

                // The part before the cursor keeps its trailing space and loses the spaces around
                // hyphens, so with 12 - 3 tail and the cursor at 7, this row becomes 12-3 followed
                // by a space and tail moves to the next row.
                rawValue = value.substring(0, cursor)
                        .replace(" -", "-").replace("- "
                        , "-");

                // 별도title로 분리한다.
                if (fieldHolder.position + 1 < fieldHolder.outer.items.size())
                {
                    ViewGroupField.FieldItem next = fieldHolder.outer.items.get(fieldHolder.position + 1);
                    if (next.key.equals("<ADDR1_EXT>"))
                    {
                        ViewGroupField.FieldItem item = fieldHolder.outer.items.get(fieldHolder.position);
                        item.dirty = true;
                        item.value = rawValue;
                        item.row.setValue(rawValue);

                        next.dirty = true;
                        // Text already in the <ADDR1_EXT> item is kept, and the split-off part is
                        // put in front of it with one space between them.
                        if (next.value==null || next.value.length() <=0)
                            next.value = newAddr;
                        else
                            next.value = newAddr + " " + next.value;
                        next.row.setValue(next.value);
                    }
                }

            } break;
        }
    }
}
