/*
 * A ScrollView that takes its vertical over-scroll distance from bounceEffect, can stop handling
 * touches through touchLocked, and forwards every scroll position change to an optional listener.
 */
package com.evrefen.powerbiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.client.ScrollSettleRunnable;

public class ExScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrolled( int x, int y, int oldX, int oldY);
		void onScrollStopped(int y);
	}

	public Context context;
	public int settleDelay = 100;
	public int lastOffset;
	public ScrollViewListener scrollListener = null;
	public Runnable settleCheck;
	public int bounceEffect;
	public boolean touchLocked;

	public ExScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		touchLocked = false;
		settleCheck = new ScrollSettleRunnable( this );
		// bounceEffect is still 0 here, so this branch does not run; over-scroll stays 0 px until
		// setBounceEffect supplies a value.
		if( bounceEffect > 0  ) bounceEffect = (int) (this.context.getResources().getDisplayMetrics().density * 0);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked, the view never takes touches away from its children.
		if(touchLocked) return false;
	    return super.onInterceptTouchEvent(ev);
	}
	
    public void setScrollViewListener( ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    public void setBounceEffect( int overScrollEffect  ) {
    	bounceEffect = overScrollEffect; 
    }
    
	@Override
	public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,boolean isTouchEvent) {

		// The caller's vertical limit is replaced by bounceEffect in pixels; for example, 40 lets
		// the content travel 40 px past either end.
		maxOverScrollY = bounceEffect;
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
	
	@Override
	public void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if( scrollListener != null) scrollListener.onScrolled( x, y, oldx, oldy);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			performClick();
			break;
		case MotionEvent.ACTION_DOWN:
			// Refusing DOWN while locked means Android delivers no further events of that gesture
			// to this view.
			if(touchLocked)
				return false;
			else
				return super.onTouchEvent(event);
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
