/*
 * A circular button built from a RelativeLayout that holds an icon and a label. setItem binds a
 * slot index, an image and a label. The size, margin and padding setters take dp values and
 * convert them with AppUtil.dpToPx before applying them. Clicks and long clicks on the circle go
 * to app.client handler classes that receive this view. The CircleClickListener given to
 * setOnNotifyViewBtnCircle is kept in notifyListener.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewBtnCircle extends LinearLayout {

    public CircleClickListener notifyListener = null;

    public Context context = null;
    /**
     * Stays -1 until setItem assigns a slot index.
     */
    public int itemIndex = -1;

    public boolean enabled = true;
    public RelativeLayout itemView = null;
    public ImageView iconView = null;
    public TextView labelView = null;

    public boolean selected = false;
    public long lastClickTime;

    public ViewBtnCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        enabled = true;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_btn_circle, this, true);

        itemView = (RelativeLayout) findViewById(R.id.item);
        iconView = (ImageView) findViewById(R.id.icon);
        labelView = (TextView) findViewById(R.id.label);

        // The app.client handlers are written with their full names because the nested
        // CircleClickListener interface hides that simple name inside this class.
        itemView.setOnClickListener(new app.client.CircleClickListener(this));
        itemView.setOnLongClickListener(new app.client.CircleLongClickListener(this));

    }

    public void setItem(int index, int imageKey, String label){

        itemIndex = index;
        // A key of 0 or less keeps the current image.
        if(imageKey > 0){
            iconView.setImageResource(imageKey);
        }

        labelView.setText(label);
        // A null label hides the view with GONE so it takes no space. An empty string still leaves
        // it VISIBLE.
        labelView.setVisibility(label == null ? View.GONE : View.VISIBLE);

    }

    public void setIconMargin(int margin){
        margin = AppUtil.dpToPx(context, margin);
        // The cast needs margin-capable params from the parent; RelativeLayout's own LayoutParams
        // qualify.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)iconView.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        iconView.setLayoutParams(params);
        iconView.requestLayout();
    }

    public void setIconPadding(int padding){

        padding = AppUtil.dpToPx(context, padding);

        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setItemBackground(int resId){
        if(itemView != null){
            itemView.setBackgroundResource(resId);
        }
    }

    public void setIconBackground(int resId){
        if(iconView != null){
            iconView.setBackgroundResource(resId);
        }
    }

    public void setLabelText(String labelText){
        if(labelView != null){
            labelView.setText(labelText);
        }
    }

    public void setItemSize(int itemSize){

        if(itemView != null){
            ViewGroup.LayoutParams lPs = itemView.getLayoutParams();
            // Both sides get the same converted size, so the circle stays square.
            lPs.width = AppUtil.dpToPx(context, itemSize);
            lPs.height = AppUtil.dpToPx(context, itemSize);
            itemView.setLayoutParams(lPs);
        }
    }

    public void setOnNotifyViewBtnCircle(CircleClickListener listener){
        notifyListener = listener;
    }

    public interface CircleClickListener {
        public void onItemClick(View v, int index, String labelText, boolean longClick);
    }

}
