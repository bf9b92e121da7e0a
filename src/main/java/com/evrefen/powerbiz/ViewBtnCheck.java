/*
 * A check row made of an icon and a label. The icon shows iconIds[0] when unchecked and iconIds[1]
 * when checked, and setChecked keeps the checked flag and the image in step. Clicks anywhere on
 * the row go to a CheckToggleClickListener built with this view. In the layout editor the
 * constructor returns before inflating, so the view fields stay null there.
 */
package com.evrefen.powerbiz;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.DebouncedClickListener;
import app.client.DisplaySizes;

public class ViewBtnCheck extends LinearLayout {

    public DebouncedClickListener clickListener;
    public boolean checked;
    public ImageView icon;
    public TextView text;
    public LinearLayout rootView;
    /**
     * Index 0 is the unchecked image and index 1 the checked one. Replacing an entry takes effect
     * on the next setChecked.
     */
    public int[] iconIds = new int[] { R.drawable.check_rect_gray_off, R.drawable.check_rect_gray_on };


    public ViewBtnCheck(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(this.isInEditMode()) return;

        checked = false;

        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(service);
        inflater.inflate(R.layout.view_btn_check, this, true);

        icon = (ImageView) findViewById(R.id.icon);
        icon.setImageResource(iconIds[0]); // 체크 박스(스위치)

        text = (TextView) findViewById(R.id.text);
        // The text starts at DisplaySizes.textMaxSize in dip units, and setTextSize changes it
        // using the same unit.
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMaxSize);

        rootView = (LinearLayout) findViewById(R.id.rootView);
        rootView.setClickable(true);
        rootView.setOnClickListener(new app.client.CheckToggleClickListener(this));

    }

    public String getText(){

        return text.getText().toString();

    }

    public void setChecked(boolean bChecked){ checked = bChecked;

        icon.setImageResource(
            checked ? /*체크 박스(스위치)*/ iconIds[1] : iconIds[0]
        );

    }

    public void setHorizontalCenter(boolean center){
        // Passing false sets NO_GRAVITY rather than restoring any gravity given in the layout.
        rootView.setGravity(center ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY);
    }

    public void setOnClick(DebouncedClickListener listener){
        clickListener = listener;
    }

    public void setText(String strText){
        text.setText(strText);
    }
    public void setTextColor(int color){
        text.setTextColor(color);
    }
    public void setTextSize(int textSize){
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }


    public final void doNothing(){}

}
