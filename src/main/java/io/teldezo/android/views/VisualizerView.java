/*
 * Keeps the latest sample array passed to updateVisualizer and, on each draw, joins every
 * neighbouring pair of samples with a line segment. The segments are spread across the view's
 * width, and each point's height follows its sample value. The point buffer is kept between draws
 * and reallocated only when it is too small.
 */
package io.teldezo.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import io.teldezo.android.R;

/**
 * Draws the waveform captured from the playing audio as a line across the view.
 */
public class VisualizerView extends View {

    private byte[] mBytes;
    private float[] mPoints;
    private final Paint mForePaint = new Paint();

    public VisualizerView(Context context) {
        super(context);
        init();
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Two density-independent pixels, so the line looks equally thick on any screen density.
        mForePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        mForePaint.setAntiAlias(true);
        mForePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    /**
     * @param bytes 8-bit unsigned waveform samples, as the Visualizer captures them
     */
    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null || mBytes.length < 2) {
            return;
        }
        // Each segment takes four floats (x0, y0, x1, y1), and n samples give n - 1 segments.
        if (mPoints == null || mPoints.length < (mBytes.length - 1) * 4) {
            mPoints = new float[(mBytes.length - 1) * 4];
        }
        int width = getWidth();
        int height = getHeight();
        // A sample of 128 is silence and lies on the middle line.
        for (int i = 0; i < mBytes.length - 1; i++) {
            // Integer division: with width 300 and 4 samples the x values are 0, 100, 200 and 300.
            mPoints[i * 4] = width * i / (mBytes.length - 1);
            // Adding 128 in byte arithmetic turns the unsigned sample signed: with height 200,
            // sample 255 gives 127 and y 199, and sample 0 gives -128 and y 0.
            mPoints[i * 4 + 1] = height / 2 + ((byte) (mBytes[i] + 128)) * (height / 2) / 128;
            mPoints[i * 4 + 2] = width * (i + 1) / (mBytes.length - 1);
            mPoints[i * 4 + 3] = height / 2 + ((byte) (mBytes[i + 1] + 128)) * (height / 2) / 128;
        }
        canvas.drawLines(mPoints, mForePaint);
    }
}
