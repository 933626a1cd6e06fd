/*
 * Draws a round magnifier: each draw first renders a zoomed, rotated patch of the source around
 * the touch point into a reusable offscreen bitmap clipped to a circle, then paints it onto the
 * target canvas through the stored transform, optionally with a crosshair. Setters only store
 * state for the next draw, so source, transform, scale and touch must be set first; after
 * releaseBitmap draw does nothing.
 */
package app.valdero.magnifier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import core.android.platform.utils.DisplayUtils;

import lib.core.AppLog;

/**
 * Magnifying glass drawable.
 */
public class MagnifyGlassDrawable extends Drawable {
    /**
     * The glass is a fifth of DisplayUtils.getScreenSize with integer division, and radius halves
     * it before becoming a float, so an odd size such as 215 gives radius 107, not 107.5.
     */
    private final int size = DisplayUtils.getScreenSize() / 5;
    private final float radius = size / 2;

    private final Paint basePaint = new Paint();
    /**
     * White disc painted first in the offscreen bitmap; only its opaque pixels let the source
     * through the mask paint.
     */
    private final Paint fillPaint;
    private final Paint strokePaint;
    /**
     * SRC_IN keeps drawn source pixels only where the destination already has alpha, clipping the
     * magnified image to the white disc.
     */
    private final Paint maskPaint;

    private Bitmap sourceBitmap;
    private Bitmap magnifiedBitmap;
    private final Canvas canvas;

    private float touchX;
    private float touchY;
    private int offset;
    private boolean leftSide;
    /**
     * Starts at zero, which scales the patch to nothing, so setScale needs a positive value before
     * the first draw.
     */
    private float scale;
    private int rotation;
    private Matrix transform;
    private float offsetX, offsetY;
    private boolean showCrosshair;

    public MagnifyGlassDrawable() {
        basePaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(1);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(false);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        magnifiedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(magnifiedBitmap);
    }

    private Bitmap drawMagnified(Bitmap srcBitmap) {
        if (magnifiedBitmap == null) return null;
        // Clears the previous frame to transparent so the corners outside the circle stay empty.
        magnifiedBitmap.eraseColor(Color.alpha(0));
        canvas.drawCircle(radius, radius, radius, fillPaint);
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation, radius, radius);
        matrix.postScale(scale, scale, radius, radius);
        // Source point under the touch: touch (500, 300) with offset (100, 50) gives (400, 250),
        // and drawing at -(400 - radius), -(250 - radius) puts it at the glass centre, around
        // which rotate and scale then act.
        float rectMoveX = touchX - offsetX;
        float rectMoveY = touchY - offsetY;
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(srcBitmap, -(rectMoveX - radius), -(rectMoveY - radius), maskPaint);
        canvas.restore();
        // Drawn after restore so the outline stays unrotated and unscaled, on top of the image
        // edge.
        canvas.drawCircle(radius, radius, radius, strokePaint);
        return magnifiedBitmap;
    }

    /**
     * Draws source bitmap and crosshair.
     */
    private void drawContent(Canvas canvas, float dstX, float dstY, Bitmap srcBitmap) {
        canvas.save();
        canvas.concat(transform);
        canvas.drawBitmap(srcBitmap, dstX, dstY, null);
        if (showCrosshair) {
            // Crosshair arms reach size / 10 each way from the glass centre, 21.6 pixels when size
            // is 216.
            float x = dstX + srcBitmap.getWidth() / 2f;
            float y = dstY + srcBitmap.getHeight() / 2f;
            float r = size / 10f;
            canvas.drawLine(x, y - r, x, y + r, strokePaint);
            canvas.drawLine(x - r, y, x + r, y, strokePaint);
        }
        canvas.restore();
    }

    /**
     * Sets touch position.
     * @param touchX touch x
     * @param touchY touch y
     */
    public void setTouchPosition(float touchX, float touchY) {
        this.touchX = touchX;
        this.touchY = touchY;
    }

    public void releaseBitmap() {
        if (magnifiedBitmap != null) {
            magnifiedBitmap.recycle();
            magnifiedBitmap = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Bitmap srcBitmap = drawMagnified(sourceBitmap);
        if (srcBitmap == null) return;

        float x = offset;
        float y = offset;
        // With leftSide set the glass moves to the right edge: canvas width 1080 and a 216-pixel
        // glass give x = 864 when offset is 0.
        if (leftSide) {
            x = canvas.getWidth() - offset - srcBitmap.getWidth();
        }
        drawContent(canvas, x, y, srcBitmap);
    }

    /** Sets crosshair visible. */
    public void setCrosshairVisible(boolean visible) {
        showCrosshair = visible;
    }

    /** Sets stroke width. */
    public void setStrokeWidth(int width) {
        strokePaint.setStrokeWidth(width);
    }

    /** Sets effective transform. */
    public void setTransform(Matrix transform) {
        this.transform = transform;
    }

    /** Sets source bitmap to magnify. */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setLeftSide(boolean leftSide) {
        this.leftSide = leftSide;
    }

    public void setScale(float scale) {
        AppLog.debug("MagnifyGlassDrawable", "setScale: scale=%f", scale);
        this.scale = scale;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
