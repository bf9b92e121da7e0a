/*
 * An AppCompatImageView that skips drawing a missing or recycled bitmap and turns a mostly
 * horizontal rightward drag into a single slide notification. onTouchEvent records the DOWN point
 * and measures each MOVE against it. A qualifying drag calls the listener and clears dragging, so
 * the rest of that gesture cannot fire it again.
 */
package com.evrefen.powerbiz;

import androidx.appcompat.widget.AppCompatImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class ExImageView extends AppCompatImageView {

	public interface OnSlideListener {
		void onSlide( boolean open);
	}

	public OnSlideListener slideListener = null;

	public void setOnSlideNotify(OnSlideListener listener) {
		slideListener = listener;
	}

	public ExImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ExImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (getDrawable() instanceof BitmapDrawable) {
			// Drawing a recycled bitmap makes Canvas throw, so such frames are skipped.
			if (((BitmapDrawable) getDrawable()).getBitmap() == null) return;
			if ( ((BitmapDrawable) getDrawable()).getBitmap().isRecycled()) {
                Log.d("ExImageView", "isRecycled()............");
				return;
			}
		}
		super.onDraw(canvas);
	}

	public boolean dragging;
	public boolean slideConsumed;
	public PointF lastTouch = new PointF();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int mode = event.getAction() & MotionEvent.ACTION_MASK;

		boolean stop = false;
		switch (mode) {
			case MotionEvent.ACTION_DOWN: {
				dragging = true;
				slideConsumed = false;
				lastTouch.set(event.getX(), event.getY());
				break;
			}
			case MotionEvent.ACTION_UP: {
				dragging = false;
				// After a slide, UP skips the superclass handler, but performClick below still
				// runs on every UP.
				if (slideConsumed) {
					slideConsumed = false;
					stop = true;
				}
				performClick();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (dragging) {

					float dx = event.getX() - lastTouch.x;
					float dy = event.getY() - lastTouch.y;

					// dx must exceed both 80 px and |dy|, which forces dx positive, so only
					// rightward drags qualify. Example: dx=100, dy=30 notifies; dx=100, dy=60
					// passes here but fails the 50 px check, and dragging stays set so a later
					// MOVE can still notify.
					if (Math.abs(dx) > 80 && dx > Math.abs(dy) ){
						Log.d("ACTION_MOVE", "On Drag Right...");
						if (Math.abs(dy) < 50) {
							if (slideListener != null) slideListener.onSlide( dx > 0 );
							slideConsumed = true;
							dragging = false;
						}
						return false;
					}
				}
				break;
			}
		}
		if (stop) return false;

		return super.onTouchEvent(event);
	}


	@Override
	public boolean performClick() {
		return super.performClick();
	}

}
