/*
 * Copies edits from a memo row into the matching ViewGroupMemo item, storing the new text and
 * flagging the item changed when the text differs from value; text must not be null and index must
 * be within memoItems.
 */
package app.client;

import com.evrefen.powerbiz.ViewGroupMemo;

public class MemoListenerAdapter implements MemoItemView.MemoItemListener
{
    public final ViewGroupMemo memo;

    public MemoListenerAdapter(ViewGroupMemo memo)
    {
        this.memo = memo;
    }

    public void onMemoItemChanged(int index, String value, String text)
    {
        ViewGroupMemo.MemoItem item = memo.memoItems.get(index);
        item.text = text;
        item.changed = !text.equals(value);
    }
}
