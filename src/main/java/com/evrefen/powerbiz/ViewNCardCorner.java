/*
 * Shows a bitmap centred in the view with a four-corner quadrilateral over it that the user can
 * drag, and converts the corners between image coordinates and view pixels. Callers supply a
 * bitmap with setImage and image-space corners plus a scale with setCorners. layoutBitmap centres
 * the bitmap once sizes are known, and mapCornersToView turns imageCorners into view positions in
 * mapCorners. onTouchEvent picks the nearest corner on a press, moves it in clamped half-steps
 * while dragging, and a quick second press toggles between the full-bitmap rectangle and the last
 * given corners. onDraw paints the bitmap, outline and handles, plus a same-size copy of the area
 * around a dragged corner, and getImgCorner reads the edited corners back in image space.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewNCardCorner extends View {
    public int bitmapHeight;
    public Bitmap bitmap = null;
    public Context context;
    public boolean dirty = false;
    public boolean dragging = false;
    public Rect srcRect = null;
    /**
     * Corners in image space as x,y pairs, ordered top-left, top-right, bottom-right, bottom-left;
     * only getImgCorner and setCorners write it.
     */
    public int[] imageCorners = new int[8];
    public int offsetX = 0;
    /**
     * Bitmap origin in view pixels; offsetX starts at 0 and offsetY at 100 until layoutBitmap
     * centres a bitmap.
     */
    public int offsetY = 100;
    /**
     * Last view pixel column and row covered by the bitmap, or -1 until layoutBitmap runs.
     */
    public int maxX = -1;
    public int maxY = -1;
    public int lastTouchX;
    public int lastTouchY;
    /**
     * Index into mapCorners of the dragged corner's x value (0, 2, 4 or 6), or -1 when no corner
     * is selected.
     */
    public int selectedIndex = -1;
    /**
     * Half the bitmap width; together with bitmapHeight it sets the size of the patch copied while
     * dragging.
     */
    public int halfBitmapWidth;
    public Paint linePaint;
    public Paint handlePaint;
    public Paint selectedPaint;
    /**
     * Extra vertical reach above and below the bitmap where a press still starts a drag.
     */
    public int touchSlop = 0;
    /**
     * Image units per view pixel: image = (view - offset) * scale and view = image / scale +
     * offset.
     */
    public float scale = 1.0f;
    public float handleRadius = 8.0f;
    public boolean enabled = false;
    public boolean hasCorners = false;
    /**
     * View-pixel corner positions in the same pair order as imageCorners; only slots 0 to 7 are
     * read or written.
     */
    public float[] mapCorners = new float[16];
    /**
     * Time of the last ACTION_DOWN or size change; a press within 400 ms of it counts as a double
     * tap.
     */
    public long lastTapTime;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public Rect destRect = null;
    /**
     * True while mapCorners holds the full-bitmap rectangle from setCornerDefault rather than
     * corners from setCorners; the double tap branches on it.
     */
    public boolean usingDefault = false;
    /**
     * Copy of the last corners passed to setCorners, which a double tap restores.
     */
    public int[] savedCorners = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * enabled ends true, so the view acts on touches from creation; selectedPaint marks the
     * dragged handle and guide lines, and handlePaint fills the other handles.
     */
    public ViewNCardCorner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.hasCorners = false;
        this.bitmap = null;
        this.touchSlop = AppUtil.dpToPx(context, 50);
        this.linePaint = new Paint();
        this.linePaint.setColor(Color.CYAN);
        this.linePaint.setStrokeWidth(AppUtil.dpToPx(context, 1));
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.linePaint.setDither(true);
        this.handlePaint = new Paint();
        this.handlePaint.setStyle(Paint.Style.FILL);
        this.handlePaint.setColor(Color.CYAN);
        this.handlePaint.setStrokeWidth(0.0f);
        this.handlePaint.setTextSize(28.0f);
        this.selectedPaint = new Paint();
        this.selectedPaint.setStyle(Paint.Style.FILL);
        this.selectedPaint.setColor(Color.MAGENTA);
        this.selectedPaint.setStrokeWidth(AppUtil.dpToPx(context, 2));
        this.selectedPaint.setTextSize(28.0f);
        this.enabled = true;
    }

    /**
     * Converts each view corner back to image space, truncating toward zero: with offsetX 40 and
     * scale 2, a view x of 140.7 gives 100.7 * 2 = 201.4, stored as 201. The same array is
     * returned on every call, so a later call overwrites what a caller still holds.
     */
    public int[] getImgCorner() {
        this.imageCorners[0] = (int) ((this.mapCorners[0] - this.offsetX) * this.scale);
        this.imageCorners[1] = (int) ((this.mapCorners[1] - this.offsetY) * this.scale);
        this.imageCorners[2] = (int) ((this.mapCorners[2] - this.offsetX) * this.scale);
        this.imageCorners[3] = (int) ((this.mapCorners[3] - this.offsetY) * this.scale);
        this.imageCorners[4] = (int) ((this.mapCorners[4] - this.offsetX) * this.scale);
        this.imageCorners[5] = (int) ((this.mapCorners[5] - this.offsetY) * this.scale);
        this.imageCorners[6] = (int) ((this.mapCorners[6] - this.offsetX) * this.scale);
        this.imageCorners[7] = (int) ((this.mapCorners[7] - this.offsetY) * this.scale);
        updateCorners();
        return this.imageCorners;
    }

    // Hook run after the corner values change; does nothing.
    public final void updateCorners() {
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    /**
     * Shows a resource drawable dimmed to half alpha; layoutBitmap is not rerun here, so offsets
     * and bounds stay as they were for the previous bitmap.
     */
    public void setEmpty(int id) {
        this.bitmap = BitmapFactory.decodeResource(getResources(), id);
        setAlpha(0.5f);
        invalidate();
    }

    /**
     * Takes ownership of bmp: the previous bitmap is recycled, so a caller must not draw it again.
     * layoutBitmap then recomputes offsets and rebuilds mapCorners from imageCorners.
     */
    public void setImage(Bitmap bmp) {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.bitmap = bmp;
        setAlpha(1.0f);
        layoutBitmap();
    }

    /**
     * Centres the bitmap, clamping each offset at 0 when the bitmap is larger than the view. For
     * example, a 1080x1500 view and a 1000x600 bitmap give offsetX 40, offsetY 450, maxX 1039 and
     * maxY 1049. Before onSizeChanged the view size is 0, so both offsets become 0. Does nothing
     * while no bitmap is set.
     */
    public final void layoutBitmap() {
        if (this.bitmap != null) {
            this.offsetX = Math.max(0, (int) ((this.viewWidth - this.bitmap.getWidth()) / 2.0f));
            this.offsetY = Math.max(0, (int) ((this.viewHeight - this.bitmap.getHeight()) / 2.0f));
            this.maxX = (this.offsetX + this.bitmap.getWidth()) - 1;
            this.maxY = (this.offsetY + this.bitmap.getHeight()) - 1;
            this.bitmapHeight = this.bitmap.getHeight();
            this.halfBitmapWidth = this.bitmap.getWidth() / 2;
            if (this.destRect == null) {
                this.destRect = new Rect();
            }
            if (this.srcRect == null) {
                this.srcRect = new Rect();
            }
            this.handleRadius = AppUtil.dpToPx(this.context, 10);
            // Rebuilding from imageCorners replaces any drag edits that have not yet been read
            // back through getImgCorner.
            mapCornersToView();
        }
    }

    /**
     * While disabled, onTouchEvent consumes touches without acting, onDraw skips the outline and
     * handles, and setCornerDefault returns at once; half alpha shows the state.
     */
    public void setEnable(boolean isEnable) {
        this.enabled = isEnable;
        setAlpha(isEnable ? 1.0f : 0.5f);
        invalidate();
    }

    public boolean getEnable() {
        return this.enabled;
    }

    @Override // android.view.View
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
        this.viewHeight = h;
        layoutBitmap();
        // Starting the tap clock here means a press within 400 ms of a resize is read as a double
        // tap.
        this.lastTapTime = System.currentTimeMillis();
    }

    /**
     * With padding 0, the corners sit on the bitmap's outer pixels at offsetX, offsetY, maxX and
     * maxY; the pad value does not enter the result.
     */
    public void setCornerDefault(int pad) {
        if (!this.enabled) {
            return;
        }
        int padding = 0;
        int padLeft = this.offsetX + padding;
        int padTop = this.offsetY + padding;
        int padRight = this.maxX - padding;
        int padBottom = this.maxY - padding;
        this.mapCorners[0] = padLeft;
        this.mapCorners[1] = padTop;
        this.mapCorners[2] = padRight;
        this.mapCorners[3] = padTop;
        this.mapCorners[4] = padRight;
        this.mapCorners[5] = padBottom;
        this.mapCorners[6] = padLeft;
        this.mapCorners[7] = padBottom;
        this.usingDefault = true;
        this.dirty = true;
        invalidate();
    }

    /**
     * Expects four x,y pairs in image space and ignores any other length. savedCorners keeps the
     * values for a later double tap. No redraw is requested here, so callers invalidate
     * themselves, as the double-tap branch does.
     */
    public void setCorners(int[] corners, float scale) {
        if (corners.length != 8) {
            return;
        }
        System.arraycopy(corners, 0, this.savedCorners, 0, corners.length);
        System.arraycopy(corners, 0, this.imageCorners, 0, corners.length);
        this.hasCorners = true;
        this.scale = scale;
        mapCornersToView();
        this.dirty = true;
        this.usingDefault = false;
        updateCorners();
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so nothing is painted until a live bitmap is set.
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            return;
        }
        prepareDraw();
        canvas.drawBitmap(this.bitmap, this.offsetX, this.offsetY, (Paint) null);
        // hasCorners is set only by setCorners, so until then, or while disabled, only the bitmap
        // appears.
        if (!this.enabled || !this.hasCorners) {
            return;
        }
        // The outline joins the pairs in order 0, 2, 4, 6 and back to 0.
        canvas.drawLine(this.mapCorners[0], this.mapCorners[1], this.mapCorners[2], this.mapCorners[3], this.linePaint);
        canvas.drawLine(this.mapCorners[2], this.mapCorners[3], this.mapCorners[4], this.mapCorners[5], this.linePaint);
        canvas.drawLine(this.mapCorners[4], this.mapCorners[5], this.mapCorners[6], this.mapCorners[7], this.linePaint);
        canvas.drawLine(this.mapCorners[6], this.mapCorners[7], this.mapCorners[0], this.mapCorners[1], this.linePaint);
        for (int i = 0; i <= 6; i += 2) {
            if (i == this.selectedIndex) {
                canvas.drawCircle(this.mapCorners[i], this.mapCorners[i + 1], this.handleRadius, this.selectedPaint);
            } else {
                canvas.drawCircle(this.mapCorners[i], this.mapCorners[i + 1], this.handleRadius, this.handlePaint);
            }
        }
        if (!this.dragging) {
            return;
        }
        // Magnified view of the area around the dragged corner
        int halfRemovedWidth = this.halfBitmapWidth / 2;
        int halfRemovedHeight = this.bitmapHeight / 2;
        int x = 0;
        int y = 0;
        int centerX = 0;
        int centerY = 0;
        // Dragged corner position in bitmap pixels.
        int startX = (int) (this.mapCorners[this.selectedIndex] - this.offsetX);
        int startY = (int) (this.mapCorners[this.selectedIndex + 1] - this.offsetY);
        // Left corners (0 and 6) put the copy at the view's right edge and right corners (2 and 4)
        // at x 0, so it lies on the opposite side; its top is always level with the bitmap's top.
        switch (this.selectedIndex) {
            case 0:
                x = Math.max(0, startX - halfRemovedWidth);
                y = Math.max(0, startY - halfRemovedHeight);
                centerX = this.viewWidth - this.halfBitmapWidth;
                centerY = this.offsetY;
                break;
            case 2:
                // Right corners cap x so the window ends at the bitmap's right edge: width 1000
                // and startX 900 give min(500, 650) = 500.
                x = Math.min(this.bitmap.getWidth() - this.halfBitmapWidth, startX - halfRemovedWidth);
                y = Math.max(0, startY - halfRemovedHeight);
                centerX = 0;
                centerY = this.offsetY;
                break;
            case 4:
                x = Math.min(this.bitmap.getWidth() - this.halfBitmapWidth, startX - halfRemovedWidth);
                // Because bitmapHeight equals the bitmap height this cap is 0, and top corners
                // floor at 0, so for corners inside their drag zones y stays 0 and the whole
                // height is copied.
                y = Math.min(this.bitmap.getHeight() - this.bitmapHeight, startY - halfRemovedHeight);
                centerX = 0;
                centerY = this.offsetY;
                break;
            case 6:
                x = Math.max(0, startX - halfRemovedWidth);
                y = Math.min(this.bitmap.getHeight() - this.bitmapHeight, startY - halfRemovedHeight);
                centerX = this.viewWidth - this.halfBitmapWidth;
                centerY = this.offsetY;
                break;
            default:
                return;
        }
        // Source and destination are the same size, so the patch is copied 1:1, not scaled.
        this.srcRect.set(x, y, this.halfBitmapWidth + x, this.bitmapHeight + y);
        this.destRect.set(centerX, centerY, this.halfBitmapWidth + centerX, this.bitmapHeight + centerY);
        canvas.drawBitmap(this.bitmap, this.srcRect, this.destRect, (Paint) null);
        // Position of the dragged corner inside the copy: its bitmap position shifted by centerX -
        // x and centerY - y.
        int centerX2 = (centerX + startX) - x;
        int centerY2 = (centerY + startY) - y;
        int endX1;
        int endY1;
        int endX2;
        float endCornerY2;
        // Guide lines go from that point to the corner's two neighbours, shifted the same way: 0
        // links to 2 and 6, 2 to 0 and 4, 4 to 2 and 6, and 6 to 0 and 4.
        if (this.selectedIndex == 0) {
            endX1 = ((int) (this.mapCorners[2] - this.offsetX)) + centerX - x;
            endY1 = ((int) (this.mapCorners[3] - this.offsetY)) + centerY - y;
            endX2 = centerX + ((int) (this.mapCorners[6] - this.offsetX)) - x;
            endCornerY2 = this.mapCorners[7];
        } else if (this.selectedIndex == 2) {
            endX1 = ((int) (this.mapCorners[0] - this.offsetX)) + centerX - x;
            endY1 = ((int) (this.mapCorners[1] - this.offsetY)) + centerY - y;
            endX2 = centerX + ((int) (this.mapCorners[4] - this.offsetX)) - x;
            endCornerY2 = this.mapCorners[5];
        } else if (this.selectedIndex == 6) {
            endX1 = ((int) (this.mapCorners[0] - this.offsetX)) + centerX - x;
            endY1 = ((int) (this.mapCorners[1] - this.offsetY)) + centerY - y;
            endX2 = centerX + ((int) (this.mapCorners[4] - this.offsetX)) - x;
            endCornerY2 = this.mapCorners[5];
        } else {
            if (this.selectedIndex != 4) {
                return;
            }
            endX1 = ((int) (this.mapCorners[2] - this.offsetX)) + centerX - x;
            endY1 = ((int) (this.mapCorners[3] - this.offsetY)) + centerY - y;
            endX2 = centerX + ((int) (this.mapCorners[6] - this.offsetX)) - x;
            endCornerY2 = this.mapCorners[7];
        }
        canvas.drawLine(centerX2, centerY2, endX1, endY1, this.selectedPaint);
        canvas.drawLine(centerX2, centerY2, endX2, centerY + ((int) (endCornerY2 - this.offsetY)) - y, this.selectedPaint);
    }

    @Override // android.view.View
    public boolean performClick() {
        return super.performClick();
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.enabled) {
            return true;
        }
        if (this.bitmap == null) {
            return true;
        }
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Other actions only update the last touch point.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                long tapTime = System.currentTimeMillis();
                long elapsed = tapTime - this.lastTapTime;
                this.lastTapTime = tapTime;
                // A second press within 400 ms toggles: from the default rectangle back to the
                // saved corners, otherwise to the default rectangle.
                if (elapsed < 400L) {
                    this.dragging = false;
                    if (this.usingDefault) {
                        setCorners(this.savedCorners, this.scale);
                        invalidate();
                    } else {
                        setCornerDefault(20);
                    }
                } else {
                    int startX = this.offsetX;
                    int endX = this.maxX;
                    int startY = this.offsetY;
                    int endY = this.maxY;
                    // Only presses within the bitmap's columns, and no more than touchSlop above
                    // or below it, start a drag.
                    if (y >= startY - this.touchSlop && y <= endY + this.touchSlop && x >= startX && x <= endX) {
                        this.dragging = true;
                        this.lastTouchX = x;
                        this.lastTouchY = y;
                        this.selectedIndex = -1;
                        // Picks the nearest corner by squared distance; with this starting bound,
                        // a corner farther than about 3162 pixels (the square root of 9,999,999)
                        // is never chosen.
                        double minDistance = 9.999999E06;
                        int i = 0;
                        while (i <= 6) {
                            float dx = this.mapCorners[i] - x;
                            float dy = this.mapCorners[i + 1] - y;
                            double distance = (dy * dy) + (dx * dx);
                            if (distance < minDistance) {
                                this.selectedIndex = i;
                                minDistance = distance;
                            }
                            i += 2;
                        }
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                resetSelection();
                performClick();
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.selectedIndex >= 0 && this.dragging) {
                    this.dirty = true;
                    // The corner moves half the finger's motion since the last event, and integer
                    // division truncates, so a 1-pixel step gives 0 and a 7-pixel step gives 3.
                    int stepX = (x - this.lastTouchX) / 2;
                    int stepY = (y - this.lastTouchY) / 2;
                    // Each corner stays in its own zone, reaching 35% of the bitmap inward from
                    // its two edges. For example, width 1000 with offsetX 40 and maxX 1039 gives
                    // marginX 350, so left corners keep x from 40 to 390 and right corners from
                    // 689 to 1039.
                    int marginX = (int) (this.bitmap.getWidth() * 0.35f);
                    int marginY = (int) (this.bitmap.getHeight() * 0.35f);
                    int bounds0X = this.offsetX;
                    int bounds0Y = this.offsetY;
                    int bounds1X = this.offsetX + marginX;
                    int bounds1Y = this.offsetY + marginY;
                    int bounds2X = this.maxX - marginX;
                    int bounds2Y = this.maxY - marginY;
                    switch (this.selectedIndex) {
                        case 0:
                            this.mapCorners[this.selectedIndex] = Math.max(bounds0X, Math.min(bounds1X, this.mapCorners[this.selectedIndex] + stepX));
                            this.mapCorners[this.selectedIndex + 1] = Math.max(bounds0Y, Math.min(bounds1Y, this.mapCorners[this.selectedIndex + 1] + stepY));
                            break;
                        case 2:
                            this.mapCorners[this.selectedIndex] = Math.min(this.maxX, Math.max(bounds2X, this.mapCorners[this.selectedIndex] + stepX));
                            this.mapCorners[this.selectedIndex + 1] = Math.max(this.offsetY, Math.min(bounds1Y, this.mapCorners[this.selectedIndex + 1] + stepY));
                            break;
                        case 4:
                            this.mapCorners[this.selectedIndex] = Math.min(this.maxX, Math.max(bounds2X, this.mapCorners[this.selectedIndex] + stepX));
                            this.mapCorners[this.selectedIndex + 1] = Math.min(this.maxY, Math.max(bounds2Y, this.mapCorners[this.selectedIndex + 1] + stepY));
                            break;
                        case 6:
                            this.mapCorners[this.selectedIndex] = Math.max(bounds0X, Math.min(bounds1X, this.mapCorners[this.selectedIndex] + stepX));
                            this.mapCorners[this.selectedIndex + 1] = Math.min(this.maxY, Math.max(bounds2Y, this.mapCorners[this.selectedIndex + 1] + stepY));
                            break;
                    }
                    this.dirty = true;
                    invalidate();
                }
                break;
        }
        this.lastTouchX = x;
        this.lastTouchY = y;
        return true;
    }

    /**
     * Requests a redraw only if a drag was showing, which removes the copied patch and the
     * highlighted handle.
     */
    public final void resetSelection() {
        this.lastTouchX = -1;
        this.lastTouchY = -1;
        this.selectedIndex = -1;
        if (this.dragging) {
            invalidate();
        }
        this.dragging = false;
    }

    // Hook run before drawing; does nothing.
    public final void prepareDraw() {
    }

    /**
     * Inverse of getImgCorner, kept as floats: image x 200 with scale 2 and offsetX 40 gives 140.
     * A scale of 0 would turn every corner into infinity, so setCorners needs a nonzero scale.
     */
    public final void mapCornersToView() {
        this.mapCorners[0] = (this.imageCorners[0] / this.scale) + this.offsetX;
        this.mapCorners[1] = (this.imageCorners[1] / this.scale) + this.offsetY;
        this.mapCorners[2] = (this.imageCorners[2] / this.scale) + this.offsetX;
        this.mapCorners[3] = (this.imageCorners[3] / this.scale) + this.offsetY;
        this.mapCorners[4] = (this.imageCorners[4] / this.scale) + this.offsetX;
        this.mapCorners[5] = (this.imageCorners[5] / this.scale) + this.offsetY;
        this.mapCorners[6] = (this.imageCorners[6] / this.scale) + this.offsetX;
        this.mapCorners[7] = (this.imageCorners[7] / this.scale) + this.offsetY;
    }
}
