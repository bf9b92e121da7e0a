/*
 * A PopupWindow that only passes its context to the base constructor.
 */
package app.client;

import android.content.Context;
import android.widget.PopupWindow;

public class ContextPopup extends PopupWindow
{
    public ContextPopup(Context context)
    {
        super(context);
    }
}
