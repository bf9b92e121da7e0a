/*
 * A WebView that turns scroll changes into debounced direction reports and holds back rightward
 * horizontal swipes from the page. onScrollChanged counts consecutive steps in one direction (1
 * when the top offset grows, 2 otherwise) and reports after two in a row, then resets.
 * onTouchEvent tracks the finger in raw screen coordinates, and each scroll moves the start point
 * to the latest finger position, so only movement after a scroll counts toward a swipe.
 */
package com.evrefen.powerbiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ExtWebview extends WebView {

	public interface ScrollCallback{
		void onScrollDirection(int direction);
	}

	public int scrollDirection = -1;
	public int downwardCount = 0;
	public int upwardCount = 0;

	public int downX;
	public int downY;

	public int moveX;
	public int moveY;

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		downY = moveY;
		downX = moveX;

		// A reset direction clears both counters. Example: t 90→100 gives downwardCount 1 and no
		// report; 100→110 gives 2, reports 1 and resets, so steady scrolling reports every second
		// step.
		if (scrollDirection < 0) {
			downwardCount = upwardCount = 0;
		}

		if (t - oldt > 0) {
			if (scrollDirection != 1) {
				downwardCount = 0;
			}
			scrollDirection = 1;
			downwardCount++;

		} else {
			if (scrollDirection != 2) {
				upwardCount = 0;
			}
			scrollDirection = 2;
			upwardCount++;
		}

		if (scrollCallback != null) {
			// scrollCallback must be an ActivityWebview.ScrollHandler or the cast throws
			// ClassCastException; a negative old offset reports 2 at once, without counting.
			if (oldt < 0) ((ActivityWebview.ScrollHandler) scrollCallback).onScrollDirection( 2);//滾動到頂部
			else{
				if( downwardCount>1|| upwardCount>1) {
					((ActivityWebview.ScrollHandler) scrollCallback).onScrollDirection( scrollDirection);
				}else return;
			}	

			scrollDirection = -1;
		}

		return;
	}

	public boolean slide = false;
	public boolean move = false;
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if( event.getPointerCount() ==1 ){
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }
    	}
    	
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                slide = false;
                move = true;
                downX = (int) event.getRawX();
                moveX = (int) event.getRawX();
                downY = (int) event.getRawY();
                moveY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                if (move) {
                    moveX = (int) event.getRawX();
                    moveY = (int) event.getRawY();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (move) {
                    moveX = (int) event.getRawX();
                    moveY = (int) event.getRawY();
                    int xDistance = moveX - downX;
                    int yDistance = Math.abs(moveY - downY);
                    // A slide needs more than 50 px rightward and a horizontal excess over 50 px
                    // that is larger than the vertical drift: down x=100, up x=200, dy=30 gives
                    // 100-50=50>30, a slide.
                    if (xDistance > 50) {
                        if(xDistance - 50 > yDistance)
                            slide = true;
                    }
                }
                move = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                move = false;
                slide = false;
                break;
            default:
                break;
        }
        if (slide) {
            // A slide consumes the event without passing it to WebView; the flag stays set until
            // the next DOWN or CANCEL.
            return true;
        }
        return super.onTouchEvent(event);
    }

	public ScrollCallback scrollCallback;
	
	public ExtWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollCallback getOnScrollChangedCallback() {
		return scrollCallback;
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	public void setOnScrollChangedCallback(
			final ScrollCallback onScrollChangedCallback) {
		this.scrollCallback = onScrollChangedCallback;
	}
}
