/*
 * A four-slot tool bar. It inflates its layout, binds the four ButtonTabIText items from it and
 * restyles each one with a horizontal container, 2 extra pixels of left label padding, 16sp black
 * text and a square icon. Callers fill slots with updateItem and show or hide them with
 * setItemEnabled. All four items report clicks to the one shared mButtonListener. That listener
 * hands each click to the ItemClickListener from setOnNotify 50 ms later, and only if that slot is
 * still enabled by then.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.client.BaseButtonLayout;

public class ViewBarToolInfo extends LinearLayout {

    public ItemClickListener mItemListener = null;
    public LinearLayout mTopView = null;
    /**
     * Indexes 0 to 3 match item01 to item04 of the layout, and every method checks its index
     * against this fixed count of 4.
     */
    public ButtonTabIText[] mItems = new ButtonTabIText[4];


    public ViewBarToolInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        int textSize;

        for(int i = 0; i < 4; i++){
            mItems[i] = new ButtonTabIText(context);
        }

        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(service);
        // Attaching the layout to this view lets the findViewById lookups below search the
        // inflated children.
        inflater.inflate(R.layout.view_bar_tool_info, this, true);

        mTopView = (LinearLayout) findViewById(R.id.topView);
        View mBottomView =  findViewById(R.id.bottomLine);

        mItems[0] = (ButtonTabIText) findViewById(R.id.item01);
        mItems[1] = (ButtonTabIText) findViewById(R.id.item02);
        mItems[2] = (ButtonTabIText) findViewById(R.id.item03);
        mItems[3] = (ButtonTabIText) findViewById(R.id.item04);

        for(int i = 0; i < 4; i++){
            mItems[i].containerView.setOrientation(LinearLayout.HORIZONTAL);

            // Adds 2 pixels to whatever left padding the layout gave the label, so 8 becomes 10;
            // the other sides are kept as they are.
            int left = mItems[i].labelView.getPaddingLeft() + 2;
            int top = mItems[i].labelView.getPaddingTop();
            int right = mItems[i].labelView.getPaddingRight();
            int bottom = mItems[i].labelView.getPaddingBottom();
            mItems[i].labelView.setPadding(left, top, right, bottom);

            textSize = 16;
            if(mItems[i].labelView != null){
                mItems[i].labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }

            int imageSize = 24;
            // The dpToPx result for 24 is used as both width and height, so the icon stays square
            // whatever the layout declared.
            imageSize = AppUtil.dpToPx(context, imageSize);

            if(mItems[i].iconView != null){
                ViewGroup.LayoutParams imageParams = mItems[i].iconView.getLayoutParams();
                imageParams.height = imageSize;
                imageParams.width = imageSize;
                mItems[i].iconView.setLayoutParams(imageParams);
            }

            if(mItems[i].labelView != null){
                mItems[i].labelView.setTextColor(Color.BLACK);
            }

            // mButtonListener is already set at this point, because field initializers run after
            // super() and before the rest of the constructor body.
            mItems[i].setOnNotifyButtonBase(mButtonListener);
        }

    }

    /**
     * Resets the item to unpressed with the transparent selector background. keyId is kept both in
     * selectedIndex and as the container's tag. A resId of 0 or less leaves the current image.
     */
    public void updateItem(int index, int keyId, String text, int resId){

        if(index < 0 || index >= 4) return;

            mItems[index].pressed = false;
            if(mItems[index].containerView != null){
                mItems[index].containerView.setBackgroundResource(R.drawable.btn_rect_trans_selector);
            }

            mItems[index].selectedIndex = keyId;
            if(mItems[index].containerView != null){
                mItems[index].containerView.setTag(keyId);
            }

            if(mItems[index].iconView != null && resId > 0){
                mItems[index].iconView.setImageResource(resId);
            }

            if(mItems[index].labelView != null){
                mItems[index].labelView.setText(text);
            }

    }


    /**
     * A disabled item is made INVISIBLE, not GONE, so the other items keep their positions.
     * enabled is what the delayed click checks.
     */
    public void setItemEnabled(int index, boolean enabled){
        if(index < 0 || index >= 4) return;

        if(mItems[index].containerView != null){
            mItems[index].containerView.setClickable(enabled);
            // enabled only changes when the container exists, which keeps the flag, the
            // clickability and the visibility in step.
            mItems[index].enabled = enabled;
            mItems[index].containerView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setOnNotify(ItemClickListener listener){
        mItemListener = listener;
    }

    public interface ItemClickListener {
        /**
         * index is the slot, 0 to 3. state, stateCount and longClick are passed through unchanged
         * from the item's button callback.
         */
        public void onItemClick(View v, int index, int state, int stateCount, boolean longClick);
    }

    // Forwards an item's button click to the listener after a short delay, only while the item is enabled
    public BaseButtonLayout.OnNotifyButtonListener mButtonListener = new app.client.BaseButtonLayout.OnNotifyButtonListener(){
        @Override
        public void onButtonClick(View v, int index, String text, int state, int stateCount, final boolean longClick) {

            if(mItemListener != null){
                final int itemIndex = index;
                final View itemView = v;
                // A Handler built with no arguments posts to the looper of the thread that
                // delivered the click, so the listener runs on that same thread.
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The enabled check happens when the delay ends, not at click time, so
                        // disabling a slot within those 50 ms drops the click.
                        if(mItems[itemIndex].enabled){
                            mItemListener.onItemClick(itemView, itemIndex, state, stateCount, longClick);
                        }

                    }
                }, 50);
            }

        }
    };

}
