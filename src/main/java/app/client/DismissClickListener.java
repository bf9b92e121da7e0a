package app.client;

import android.view.View;

public class DismissClickListener extends DebouncedClickListener
{
    public final MessageDialog.MessageView dialogHolder;

    public DismissClickListener(MessageDialog.MessageView dialogHolder)
    {
        this.dialogHolder = dialogHolder;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        dialogHolder.outer.dialog.dismiss();
        if(dialogHolder.outer.resultListener != null)
            dialogHolder.outer.resultListener.onResult(2, null);
    }
}
