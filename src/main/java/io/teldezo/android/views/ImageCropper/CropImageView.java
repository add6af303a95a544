/*
 * Keeps two rectangles in view coordinates: mImageRect, where the bitmap is scaled to fit and
 * centred, and mCropRect, the square frame. layoutRects recomputes both whenever the bitmap or the
 * view size changes, which also moves the frame back to the centre. onTouchEvent slides the frame
 * by the finger's movement, limited to mImageRect. onDraw paints the picture, the dimmed border,
 * the guidelines and the frame. getCroppedImage maps the frame back into bitmap pixels.
 */
package io.teldezo.android.views.ImageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture scaled to fit, with a square crop frame that the user can drag over it.
 */
public class CropImageView extends View {

    /**
     * When the rule-of-thirds lines are drawn inside the crop frame.
     */
    public enum Guidelines {
        /**
         * onDraw shows the lines never for OFF, only while a finger is down for ON_TOUCH, and
         * always for ON.
         */
        OFF, ON_TOUCH, ON
    }

    private Bitmap mBitmap;

    private Guidelines mGuidelines = Guidelines.ON_TOUCH;

    /**
     * Where the picture is drawn, in view coordinates.
     */
    private final RectF mImageRect = new RectF();

    /**
     * The crop frame, in view coordinates; always inside mImageRect.
     */
    private final RectF mCropRect = new RectF();

    /**
     * Position of the previous touch event, so each ACTION_MOVE moves the frame by the distance
     * since the last event rather than since touch-down.
     */
    private float mLastX;
    private float mLastY;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; with ON_TOUCH this decides whether
     * guidelines are drawn.
     */
    private boolean mTouching;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint();
    private final Paint mGuidelinePaint = new Paint();

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // An alpha of 160 out of 255 black darkens the area outside the frame by roughly 63
        // percent.
        mDimPaint.setColor(Color.argb(160, 0, 0, 0));
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * density);
        mGuidelinePaint.setColor(Color.argb(170, 255, 255, 255));
        mGuidelinePaint.setStrokeWidth(density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        layoutRects();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        mGuidelines = guidelines;
        invalidate();
    }

    /**
     * @return the part of the picture inside the crop frame, or null when there is no picture
     */
    public Bitmap getCroppedImage() {
        // The width is still 0 until layoutRects has run with a non-zero view size.
        if (mBitmap == null || mImageRect.width() <= 0) {
            return null;
        }
        // One factor serves both axes because the fit keeps the aspect ratio. Example: a 2000x1000
        // bitmap in a 1000x1000 view is drawn at (0,250)-(1000,750), so scale is 2; the centred
        // 500-pixel frame at (250,250) gives x 500, y 0 and a 1000x1000 crop.
        float scale = mBitmap.getWidth() / mImageRect.width();
        int x = Math.round((mCropRect.left - mImageRect.left) * scale);
        int y = Math.round((mCropRect.top - mImageRect.top) * scale);
        // The min keeps rounding from pushing x + width past the bitmap edge, which would make
        // createBitmap throw.
        int width = Math.min(Math.round(mCropRect.width() * scale), mBitmap.getWidth() - x);
        int height = Math.min(Math.round(mCropRect.height() * scale), mBitmap.getHeight() - y);
        return Bitmap.createBitmap(mBitmap, x, y, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first real layout happens here when the bitmap was set before the view had a size.
        layoutRects();
    }

    /**
     * Fits the picture into the view and centres the largest square crop frame on it.
     */
    private void layoutRects() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The smaller ratio makes the whole picture fit. Example: a 2000x1000 bitmap in a
        // 1000x1000 view gives min(0.5, 1.0) = 0.5, so it is drawn at 1000x500.
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        float imageWidth = mBitmap.getWidth() * scale;
        float imageHeight = mBitmap.getHeight() * scale;
        mImageRect.set((getWidth() - imageWidth) / 2, (getHeight() - imageHeight) / 2,
                (getWidth() + imageWidth) / 2, (getHeight() + imageHeight) / 2);
        // The square's side equals the picture's shorter drawn side, so the frame fills that
        // dimension fully.
        float side = Math.min(imageWidth, imageHeight);
        mCropRect.set(mImageRect.centerX() - side / 2, mImageRect.centerY() - side / 2,
                mImageRect.centerX() + side / 2, mImageRect.centerY() + side / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN does not move the frame; mLastX and mLastY are set below, so the
                // first ACTION_MOVE measures from the touch-down point.
                mTouching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves the frame with the finger, kept inside the picture.
                float dx = event.getX() - mLastX;
                float dy = event.getY() - mLastY;
                // Clamps the step so the frame stops at the picture's edge. Example: the frame is
                // 10 pixels from the right edge and the finger moves 30, so dx becomes min(10, 30)
                // = 10. The lower bound, image left minus frame left, is zero or negative and
                // limits leftward moves the same way.
                dx = Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, dx));
                dy = Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, dy));
                mCropRect.offset(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        // Returning true claims the gesture, so the later move and up events keep arriving here.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        // A null source rectangle draws the whole bitmap, scaled into mImageRect.
        canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);

        // Dim the picture around the crop frame.
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, mDimPaint);
        // The top and bottom strips span the full picture width, while the left and right strips
        // cover only the frame's height, so no area is dimmed twice.
        canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, mDimPaint);
        canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mDimPaint);
        canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, mDimPaint);

        if (mGuidelines == Guidelines.ON || (mGuidelines == Guidelines.ON_TOUCH && mTouching)) {
            float thirdWidth = mCropRect.width() / 3;
            float thirdHeight = mCropRect.height() / 3;
            // i = 1 and 2 draw two vertical and two horizontal lines, dividing the frame into nine
            // equal parts.
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(mCropRect.left + i * thirdWidth, mCropRect.top, mCropRect.left + i * thirdWidth, mCropRect.bottom, mGuidelinePaint);
                canvas.drawLine(mCropRect.left, mCropRect.top + i * thirdHeight, mCropRect.right, mCropRect.top + i * thirdHeight, mGuidelinePaint);
            }
        }
        // The frame is drawn last, so it stays on top of the dimming and the guidelines.
        canvas.drawRect(mCropRect, mFramePaint);
    }
}
