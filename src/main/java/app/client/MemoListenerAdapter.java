package app.client;

import com.evrefen.powerbiz.ViewGroupMemo;

public class MemoListenerAdapter implements MemoItemView.MemoItemListener
{
    public final ViewGroupMemo memo;

    public MemoListenerAdapter(ViewGroupMemo memo)
    {
        this.memo = memo;
    }
}
