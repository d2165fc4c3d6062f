/*
 * Clips the ImageView's own drawing to an oval filling its bounds, so a square view shows a
 * circle. getBackgroundBitmap hands back the background's bitmap only when the background is a
 * plain BitmapDrawable.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** An ImageView drawn inside a circle (avatars). */
public class RoundAngleImageView extends ImageView {
    /**
     * Kept in a field and reset on each draw, so no new Path is allocated per frame.
     */
    private final Path clip = new Path();

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addOval(new RectF(0, 0, getWidth(), getHeight()), Path.Direction.CW);
        // View.draw paints the background before onDraw, so only the image content is clipped, not
        // the background. Restoring afterwards keeps the clip from staying on the canvas for
        // drawing that comes later.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }

    /** The bitmap of the background (an avatar set with setBackgroundDrawable), or null. */
    public Bitmap getBackgroundBitmap() {
        Drawable background = getBackground();
        return background instanceof BitmapDrawable ? ((BitmapDrawable) background).getBitmap() : null;
    }
}
