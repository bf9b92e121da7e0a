/*
 * On a debounced click, logs the target's tag text and gives the target focus through
 * setFocus(true).
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewEditInput;

public class EditInputClickListener extends DebouncedClickListener {

    public final ViewEditInput target;

    public EditInputClickListener(ViewEditInput target) {

        super();

        this.target = target;
    }

    @Override
    public void onDebouncedClick(View view) {

        this.target.log("m_valueText::onSingleClick()::" + this.target.tagText);

        this.target.setFocus(true);
    }
}
