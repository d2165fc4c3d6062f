/*
 * One Matrix maps source pixels to the screen. fitToFrame sets it, drags and pinches change it,
 * and keepFrameCovered corrects it after each change so the image never leaves part of the frame
 * empty. The frame depends on the layout size, so it stays empty until the first fit, and the
 * FrameView overlay draws from the same rect. clip() inverts the matrix to turn the frame back
 * into source pixels.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xmodgamesmax.R;

/**
 * Crops a square out of an image: the image can be dragged and pinched under a square frame
 * (kept covered by the image), and clip() cuts out what the frame shows, in the image's pixels.
 */
public class ClipImageLayout extends RelativeLayout {
    private final ImageView imageView;
    /**
     * Maps source pixels to view coordinates. The ImageView draws with it, and clip inverts it.
     */
    private final Matrix matrix = new Matrix();
    /**
     * In view coordinates. Empty until there is both an image and a size.
     */
    private final RectF frame = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final int frameMargin;
    private Bitmap source;
    private float lastX;
    private float lastY;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 20 dp between the frame and the nearer pair of edges.
        frameMargin = (int) (20 * context.getResources().getDisplayMetrics().density);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(new FrameView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the fingers' focus point, after which keepFrameCovered grows or
                // moves the image back. Zooming out therefore stops where the image just covers
                // the frame.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                return true;
            }
        });
    }

    public void setZoomImageViewSrc(Bitmap bitmap) {
        source = bitmap;
        imageView.setImageBitmap(bitmap);
        // Fits at once if the layout already has a size. Otherwise onSizeChanged fits the image
        // later.
        fitToFrame();
    }

    /** The part of the image inside the frame (the image's centred square before the layout is laid out), or null without an image. */
    public Bitmap clip() {
        if (source == null) {
            return null;
        }
        RectF area;
        // Before layout the centred square is used. For a 400x300 source: side 300, area from 50,0
        // to 350,300 (integer halves).
        if (frame.isEmpty()) {
            int side = Math.min(source.getWidth(), source.getHeight());
            area = new RectF((source.getWidth() - side) / 2, (source.getHeight() - side) / 2,
                    (source.getWidth() + side) / 2, (source.getHeight() + side) / 2);
        } else {
            Matrix inverse = new Matrix();
            // The inverse maps the frame from the screen back into source pixels.
            matrix.invert(inverse);
            area = new RectF(frame);
            inverse.mapRect(area);
        }
        // Clamps the rounded rect against the bitmap edges. For area 49.6 to 350.4 across a
        // 400-wide source: left 50, width min(350, 301) = 301.
        int left = Math.max(0, Math.round(area.left));
        int top = Math.max(0, Math.round(area.top));
        int width = Math.max(1, Math.min(source.getWidth() - left, Math.round(area.width())));
        int height = Math.max(1, Math.min(source.getHeight() - top, Math.round(area.height())));
        return Bitmap.createBitmap(source, left, top, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size rebuilds the frame and refits the image, discarding any zoom or pan.
        fitToFrame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, and its isInProgress keeps a pinch from also
        // panning.
        scaleDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        // Only single-finger moves pan.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            matrix.postTranslate(x - lastX, y - lastY);
            keepFrameCovered();
        }
        // Updated on every event, including down and multi-finger ones, so each move measures from
        // the previous event.
        lastX = x;
        lastY = y;
        // Returning true keeps the rest of the gesture coming to this layout after ACTION_DOWN.
        return true;
    }

    /** A centred square frame; the image scaled to cover it and centred on it. */
    private void fitToFrame() {
        if (source == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // For a 1080x1920 view at density 3: margin 60, side 960, frame from 60,480 to 1020,1440.
        float side = Math.min(getWidth(), getHeight()) - 2 * frameMargin;
        frame.set((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
        // The larger of the two ratios makes the image's shorter side match the frame, so the
        // frame is covered. A 400x300 source with side 960 scales by 3.2, to 1280x960.
        float scale = Math.max(side / source.getWidth(), side / source.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - source.getWidth() * scale / 2, frame.centerY() - source.getHeight() * scale / 2);
        imageView.setImageMatrix(matrix);
    }

    private void keepFrameCovered() {
        if (source == null || frame.isEmpty()) {
            return;
        }
        RectF shown = new RectF(0, 0, source.getWidth(), source.getHeight());
        matrix.mapRect(shown);
        // grow above 1 means the image is narrower or shorter than the frame. Scaling about the
        // frame's centre restores cover, and the rect is remapped before the shift check.
        float grow = Math.max(frame.width() / shown.width(), frame.height() / shown.height());
        if (grow > 1) {
            matrix.postScale(grow, grow, frame.centerX(), frame.centerY());
            shown.set(0, 0, source.getWidth(), source.getHeight());
            matrix.mapRect(shown);
        }
        // If the image's left edge has moved inside the frame, it is pulled back to the frame's
        // left; otherwise any gap on the right is closed. For example, shown.left 70 with
        // frame.left 60 gives dx -10. dy works the same way vertically.
        float dx = shown.left > frame.left ? frame.left - shown.left : Math.max(0, frame.right - shown.right);
        float dy = shown.top > frame.top ? frame.top - shown.top : Math.max(0, frame.bottom - shown.bottom);
        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
    }

    /** Dims what lies outside the frame and outlines the frame. */
    private class FrameView extends View {
        private final Paint dim = new Paint();
        private final Paint border = new Paint();

        FrameView(Context context) {
            super(context);
            dim.setColor(context.getResources().getColor(R.color.clip_image_outside));
            border.setColor(context.getResources().getColor(R.color.clip_image_frame));
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until the frame exists, so the overlay stays clear before the first
            // fit.
            if (frame.isEmpty()) {
                return;
            }
            // Four rects cover the areas above, below, left and right of the frame without
            // overlapping, so no area is dimmed twice.
            canvas.drawRect(0, 0, getWidth(), frame.top, dim);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dim);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, dim);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dim);
            canvas.drawRect(frame, border);
        }
    }
}
