/*
 * A circular button that shows two texts, a value and a label, inside one RelativeLayout. Click
 * and long-click handling is handed to app.client handler classes that receive this view. The
 * TextCircleClickListener set through setOnNotify is kept in notifyListener, and enabled and
 * lastClickTime are public state that those handlers can reach.
 */
package com.evrefen.powerbiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewBtnTextCircle extends LinearLayout {

    public TextCircleClickListener notifyListener = null;

    public Context context = null;
    public int itemIndex = -1;

    public boolean enabled = true;
    public RelativeLayout itemView = null;
    public TextView valueView = null;
    public TextView labelView = null;

    public long lastClickTime = 0;

    public ViewBtnTextCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        enabled = true;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_btn_text_circle, this, true);

        itemView = (RelativeLayout) findViewById(R.id.item);
        valueView = (TextView) findViewById(R.id.value);
        labelView = (TextView) findViewById(R.id.label);

        // Both handlers are given this view, so its public itemIndex, labelView, enabled and
        // notifyListener fields are reachable from them.
        itemView.setOnClickListener(new app.client.ThrottledClickAction(this));
        itemView.setOnLongClickListener(new app.client.CircleLongClickAction(this));
    }

    public void setOnNotify(TextCircleClickListener listener){
        notifyListener = listener;
    }

    public interface TextCircleClickListener {
        public void onItemClick(View v, int index, String labelText, boolean longClick);
    }

    public final void doNothing(){}

}
