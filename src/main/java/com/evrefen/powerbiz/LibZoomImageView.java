/*
 * Shows an image through a matrix that the user can pan, pinch-zoom and double-tap-zoom, and
 * reports long presses and single taps to a listener. The touch listener copies currentMatrix into
 * savedMatrix when a gesture starts and rebuilds currentMatrix from that copy plus the gesture's
 * offset or factor. constrainMatrix then clamps the result before setImageMatrix. baseScale, the
 * resting scale, is recomputed from the view and drawable sizes on layout or on a new bitmap. Long
 * presses go through a CountdownTask set up on DOWN, and single taps through a delayed fireTap.
 */
package com.evrefen.powerbiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.client.CountdownTask;
import app.client.ZoomVisibilityListener;

public class LibZoomImageView extends ExImageView {
	
    public interface NotifyListener{
        void onZoomChanged(boolean entered);
    }
	
    public boolean autoFit = false;
    public Matrix currentMatrix = new Matrix();
    /**
     * Copy of currentMatrix taken when a gesture starts; drag and pinch apply their total offset
     * or factor to it, not to the last frame.
     */
    public Matrix savedMatrix = new Matrix();
    /**
     * Last matrix accepted by constrainMatrix; an over-limit scale reverts to its values.
     */
    public Matrix previousMatrix = new Matrix();

    public boolean zoomEnabled;
    
    /**
     * 0 idle, 1 one-finger drag, 2 pinch.
     */
    public int touchMode = 0;
    public PointF lastDown = new PointF();
    public PointF zoomCenter = new PointF();
    public float startDistance = 1f;
    public float baseScale;
    public float maxScale = 4f;
    public boolean touchLocked;
    public View touchView;
    /**
     * True only when constrainMatrix leaves both scales exactly at baseScale; while true, a drag
     * does nothing and a double tap zooms in.
     */
    public boolean atBaseScale;
    
	public CountdownTask timer;

	public boolean multiTouch;
	public boolean doubleTapped;
	public boolean pendingLongPress;
	public boolean longPressFired;
	public long lastTapTime;

	public float fitWidthScale;
	public float fitHeightScale;
	
	public int lastHeight;
	public int lastWidth;

    public void setZoomingAction( boolean enable ) {
	    zoomEnabled = enable;
	    // Outside MATRIX, ImageView places the image itself, so setImageMatrix has no visible
	    // effect while zooming is disabled.
	    setScaleType( enable ? ScaleType.MATRIX : ScaleType.CENTER );
		cancelPendingActions();
    } 
    
    public OnTouchListener touchListener = new OnTouchListener() {
    
    @Override
        public boolean onTouch(View v, MotionEvent event) {
    	// Returning true here and at the end consumes every event, so ExImageView's swipe handling
    	// in onTouchEvent never runs while this listener is set.
    	if( touchLocked ) return true;
	    if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        ImageView view = (ImageView) v;
        int mode = event.getAction() & MotionEvent.ACTION_MASK;
        
        switch (mode) {
            case MotionEvent.ACTION_DOWN: {
				LibZoomImageView.this.cancelPendingActions();
                multiTouch = false;
                savedMatrix.set( currentMatrix);
                lastDown.set(event.getX(), event.getY());
				final long now = System.currentTimeMillis();
				final long duration = now - lastTapTime;
				lastTapTime = System.currentTimeMillis();
				// Two DOWNs under 340 ms apart form a double tap (DOWN at 1000 ms, then at 1300
				// ms, gives 300). At base scale this zooms 2x around zoomCenter, which is the last
				// pinch midpoint, or (0,0) before any pinch; otherwise it resets.
				if(duration < 340) {
					doubleTapped = true;
					if (!atBaseScale) {
						resetToBaseScale();
					} else {
						LibZoomImageView.this.cancelPendingActions();
						savedMatrix.set(currentMatrix);
						// With baseScale 3 and maxScale 4, 2x gives 6, which constrainMatrix
						// rejects, keeping the previous matrix.
						currentMatrix.postScale(2.00f, 2.00f, zoomCenter.x, zoomCenter.y);
						LibZoomImageView.this.constrainMatrix(currentMatrix);
						view.setImageMatrix(currentMatrix);
					}
					touchMode = 0;
					LibZoomImageView.scheduleTimer(LibZoomImageView.this, 0);
				} else {
					touchMode = 1;
					doubleTapped = false;
					longPressFired = false;
					pendingLongPress = true;
					// A plain DOWN sets pendingLongPress and passes 800 to scheduleTimer; any
					// later zero-delay call replaces timer with an unstarted task.
					LibZoomImageView.scheduleTimer(LibZoomImageView.this, 800);
				}
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: //多指時放開
                LibZoomImageView.scheduleTimer( LibZoomImageView.this, 0);
                pendingLongPress = false;
                // Lifting one of several fingers ends the gesture mode, so the remaining finger
                // does not pan until a new DOWN.
                touchMode = 0;
                break;
                
            case MotionEvent.ACTION_POINTER_DOWN: {
				LibZoomImageView.this.cancelPendingActions();
                multiTouch = true;
                pendingLongPress = false;
				LibZoomImageView.scheduleTimer(LibZoomImageView.this, 0);
				LibZoomImageView.this.startDistance = pointerSpacing(LibZoomImageView.this, event);
                // Fingers 10 px or less apart start no pinch; touchMode stays 1 from the first
                // DOWN.
                if (startDistance > 10f) {
                    pendingLongPress = false;
                    savedMatrix.set(currentMatrix);
                    zoomCenter.set(
                        (event.getX(0) + event.getX(1)) / 2, 
                        (event.getY(0) + event.getY(1)) / 2
                    );
                    touchMode = 2;
                }
                break;
            }
            
            //--- zoom and pinch ---
            
            case MotionEvent.ACTION_MOVE: {
				// Offsets are measured from the first finger's DOWN point and applied to
				// savedMatrix, so each frame sets the total drag instead of adding to the last
				// one.
				float dx = event.getX() - LibZoomImageView.this.lastDown.x;
				float dy = event.getY() - LibZoomImageView.this.lastDown.y;
				// Outside a pinch, moves under 20 px on both axes are ignored and do not cancel
				// the pending long press. A pinch may move the second finger alone.
				if (touchMode != 2 && Math.max(Math.abs(dx), Math.abs(dy)) < 20f) break;
				pendingLongPress = false;
                if (touchMode == 1) {
					LibZoomImageView.scheduleTimer(LibZoomImageView.this, 0);
					if (LibZoomImageView.this.atBaseScale) break;
                    currentMatrix.set(savedMatrix);
                    currentMatrix.postTranslate(dx, dy);
                }
                else if (touchMode == 2) {
					LibZoomImageView.scheduleTimer(LibZoomImageView.this, 0);
					float distance = pointerSpacing(LibZoomImageView.this, event);
                    if ( distance > 10f) {
                        currentMatrix.set(savedMatrix);

                        // The factor is relative to the spacing at pinch start: 200 px growing to
                        // 300 px gives 1.5x the scale the pinch started from.
                        float factor = distance / startDistance;
                        currentMatrix.postScale(factor, factor, zoomCenter.x, zoomCenter.y);
                    } 
                    else break;
                }
                else break;
                LibZoomImageView.this.constrainMatrix( currentMatrix);
                view.setImageMatrix(currentMatrix);
				break;
            }
            
            case MotionEvent.ACTION_UP: {
				LibZoomImageView.scheduleTimer(LibZoomImageView.this, 0);

                // 170 ms after UP, fireTap reports onZoomChanged(false) only for a plain
                // tap. A second DOWN inside that window sets doubleTapped and suppresses it.
                if( notifyListener != null ) new Handler().postDelayed( () ->  LibZoomImageView.this.fireTap(), 170);

                touchMode = 0;
				break;
            }
        }
        return true;
    }};

	private void setTimer(int delay) {
		if (timer != null) {
			// The previous task's state is set to 1 before its reference is dropped; a zero delay
			// builds a task with state 1 that is never started.
			timer.state = 1;
		}
		timer = new CountdownTask();
		if( delay > 0 ) timer.start( delay );
		else timer.state = 1;
		timer.listener = new CountdownTask.ProgressListener() {
			@Override
			public void onProgress(int progress, int remain) {

			}
			@Override
			public void onFinish(int finishState) {
				// Only finish state 1 counts as a long press; it sets longPressFired, which blocks
				// fireTap, and notifyListener must be a ZoomVisibilityListener or the cast fails.
				if (finishState == 1) {
					longPressFired = true;
					if (notifyListener != null) ((ZoomVisibilityListener) notifyListener).onZoomChanged( true );
				}
			}
		};
	}

	/**
	 * Needs at least two pointers; getX(1) throws when only one is down.
	 */
	public static float pointerSpacing(LibZoomImageView view, MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x*x + y*y);
	}
	
	/**
	 * Scaled sizes below the view on both axes snap back to baseScale. Edges are clamped so no gap
	 * shows. Scales above maxScale (or above baseScale, when that is larger) revert to the last
	 * accepted matrix. An axis smaller than the view is centered.
	 */
	public final void constrainMatrix(Matrix matrix) {
        //limite matrix
        float[] value = new float[9];
        float[] old = new float[9];
        matrix.getValues(value);
        previousMatrix.getValues(old);
        
        Drawable drawable = this.getDrawable();
        // Without a drawable the matrix is left as given and previousMatrix is not updated.
        if (drawable == null) return;
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        int scaleWidth = (int) (width * value[Matrix.MSCALE_X]);
        int scaleHeight = (int) (height * value[Matrix.MSCALE_Y]);
        // Example: a 1000x500 drawable at 0.5 in a 1080x1920 view is 500x250, smaller on both
        // axes, so both scales become baseScale.
        if (scaleWidth < viewWidth && scaleHeight < viewHeight) 
            value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = baseScale;
        scaleWidth = (int) (width * value[Matrix.MSCALE_X]);
        scaleHeight = (int) (height * value[Matrix.MSCALE_Y]);
        // Translation is clamped to [view size − scaled size, 0], so an image larger than the view
        // never leaves a gap at an edge.
        if (value[Matrix.MTRANS_X] < (viewWidth - scaleWidth))
            value[Matrix.MTRANS_X] = (viewWidth - scaleWidth);
        if (value[Matrix.MTRANS_Y] < (viewHeight - scaleHeight))
            value[Matrix.MTRANS_Y] = (viewHeight - scaleHeight);
        if (value[Matrix.MTRANS_X] > 0) value[Matrix.MTRANS_X] = 0;
        if (value[Matrix.MTRANS_Y] > 0) value[Matrix.MTRANS_Y] = 0;
        // Rejection restores the last accepted scale and translation.
        if (value[Matrix.MSCALE_X] > Math.max(maxScale, baseScale) || value[Matrix.MSCALE_Y] > Math.max(maxScale, baseScale) ) {
            value[Matrix.MSCALE_X] = old[Matrix.MSCALE_X];
            value[Matrix.MSCALE_Y] = old[Matrix.MSCALE_Y];
            value[Matrix.MTRANS_X] = old[Matrix.MTRANS_X];
            value[Matrix.MTRANS_Y] = old[Matrix.MTRANS_Y];
        }
        if (scaleWidth < viewWidth) value[Matrix.MTRANS_X] = (viewWidth / 2f - scaleWidth / 2f);
        if (scaleHeight < viewHeight) value[Matrix.MTRANS_Y] = (viewHeight / 2f - scaleHeight / 2f);
        
        // Exact float comparison: a snap or reset reaches it, a pinch that merely ends near
        // baseScale does not.
        atBaseScale = (baseScale==value[Matrix.MSCALE_X] && baseScale==value[Matrix.MSCALE_Y]);
        matrix.setValues(value);
        previousMatrix.set(matrix);
    }

	public static void scheduleTimer(LibZoomImageView view, int delay) { view.setTimer( delay); }

	public final void cancelPendingActions() {
	}

	public NotifyListener notifyListener = null;

	public final void resetToBaseScale() {
		cancelPendingActions();
		// A fresh matrix drops any translation; constrainMatrix then centers axes smaller than the
		// view and sets atBaseScale.
		currentMatrix = new Matrix();
		currentMatrix.postScale(baseScale, baseScale);
		constrainMatrix(currentMatrix);
		this.setImageMatrix(currentMatrix);
	}

	public final void initView() {
        zoomEnabled = false;
		timer = null;
		this.setOnTouchListener(touchListener);
        this.setScaleType(ScaleType.MATRIX);
        touchLocked = false;
        touchView = this;
    }

	public void fireTap() {
		// A tap reports false only if no long press fired, no second finger came down, no move
		// passed 20 px, and no DOWN within 340 ms followed.
		if (!longPressFired && !multiTouch && pendingLongPress && !doubleTapped) {
			((ZoomVisibilityListener) notifyListener).onZoomChanged( false);
		}
	}

	public final void updateBaseScale() {
		Drawable drawable = this.getDrawable();
		if (drawable == null) return;
		// Before layout the size is 0; onLayout calls this again once the view has a size.
		if(this.getWidth() == 0 || this.getHeight() == 0) return;
		fitWidthScale = ((float)this.getWidth()) / drawable.getIntrinsicWidth();
		fitHeightScale = ((float)this.getHeight()) / drawable.getIntrinsicHeight();
		if( autoFit ) {
			// autoFit fills the view and crops (max), otherwise the whole image fits (min).
			// Example: view 1080x1920, image 1000x500 gives 1.08 and 3.84, so 3.84 with autoFit,
			// else 1.08.
			baseScale = Math.max( fitWidthScale, fitHeightScale );
			currentMatrix = new Matrix();
			currentMatrix.postScale(baseScale, baseScale);
			constrainMatrix(currentMatrix);
			setImageMatrix(currentMatrix);
			savedMatrix.set(currentMatrix);
			// A 1% nudge past baseScale leaves atBaseScale false, so a one-finger drag can pan the
			// cropped image; if it exceeds max(maxScale, baseScale), constrainMatrix reverts to
			// base.
			currentMatrix.postScale(1.01F, 1.01F, 0f, 0f);
			constrainMatrix(currentMatrix);
			setImageMatrix(currentMatrix);
		}
		else{
			baseScale = Math.min( fitWidthScale, fitHeightScale );
			resetToBaseScale();
		}
	}
	
	public void setAutoFit(boolean autofit){
		autoFit = autofit;
	}
	
	public void setOnNotify(NotifyListener listener){
		notifyListener = listener;
	}
	
	public LibZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initView();
		initView();
	}
	
	public void setZoom(float scale) {
		// The scale is applied to savedMatrix, not the current matrix, around zoomCenter, then
		// constrained like a pinch.
		currentMatrix.set(savedMatrix);
		currentMatrix.postScale(scale, scale, zoomCenter.x, zoomCenter.y);
		constrainMatrix(currentMatrix);
		setImageMatrix(currentMatrix);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(changed) {
			// Sizes are stored as edge difference plus 1 and compared with the last pair, so a
			// changed layout with the same size does not recompute baseScale.
			int newWidth = (right - left) + 1;
			int newHeight = (bottom - top) + 1;
			if (!(lastWidth == newWidth && lastHeight == newHeight)) {
				updateBaseScale();
				lastWidth = newWidth;
				lastHeight = newHeight;
			}
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Clearing the stored size makes the next changed layout recompute baseScale for the new
		// bitmap too.
		lastWidth = lastHeight = 0;
		if(bm == null) return;
		updateBaseScale();
	}
	
	public void setZoomMax( float ratio ) {
	    // Values below 2 are raised to 2; for example, 1.5 becomes 2.
	    maxScale = Math.max( 2f, ratio );
    }

}
