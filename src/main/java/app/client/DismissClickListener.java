/*
 * Closes the owning MessageDialog on a debounced click. If a result listener is set, it then
 * reports result code 2 with no data, after the dialog is already dismissed.
 */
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
        dialogHolder.owner.dialog.dismiss();
        if(dialogHolder.owner.resultListener != null)
            dialogHolder.owner.resultListener.onResult(2, null);
    }
}
