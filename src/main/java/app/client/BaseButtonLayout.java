/*
 * Base class for button-like layouts. Each constructor clears the three view references and then
 * calls the abstract init, where a subclass inflates its layout and fills iconView, labelView and
 * containerView. Clicks go to notifyListener through OnNotifyButtonListener. Because init runs
 * inside this constructor, a subclass's own field initializers have not run yet and run after it,
 * so they can overwrite anything init put in those fields.
 */
package app.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseButtonLayout extends LinearLayout {
    public ImageView iconView;
    public TextView labelView;
    public LinearLayout containerView;
    public OnNotifyButtonListener notifyListener = null;
    public int selectedIndex = -1;
    public boolean enabled = true;
    public boolean pressed = false;
    public int stateIndex = -1;
    public int stateCount = -1;

    public interface OnNotifyButtonListener {
        void onButtonClick(View v, int index, String text, int state, int stateCount, boolean longClick);
    }

    /**
     * The fields are reset to null before init so that init's assignments are the last ones.
     */
    public BaseButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.iconView = null;
        this.labelView = null;
        this.containerView = null;
        init(context);
    }

    public BaseButtonLayout(Context context) {
        super(context);
        this.iconView = null;
        this.labelView = null;
        this.containerView = null;
        init(context);
    }

    public abstract void init(Context context);

    public void setOnNotifyButtonBase(OnNotifyButtonListener listener) {
        this.notifyListener = listener;
    }
}
