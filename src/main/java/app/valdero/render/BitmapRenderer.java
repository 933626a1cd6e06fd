/*
 * Static bitmap helpers driven by the manifest's default-view rotation. compositeRotated draws the
 * image rotated into a canvas sized for that rotation and, given a preview, erases the preview's
 * opaque pixels from it; renderPreview fits the photo to a width and overlays its mask tinted and
 * part-transparent.
 */
package app.valdero.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.valdero.util.MatrixUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.PhotoData;

/**
 * Bitmap rendering.
 */
public class BitmapRenderer {

    /** Applies landscape rotation to bitmap and cuts out the mask, if any. */
    public static Bitmap compositeRotated(LandscapeInfo landscapeInfo, Bitmap image, Bitmap preview) {
        int rotation = landscapeInfo.getManifest().getDefaultView().getRotation();
        int w = image.getWidth();
        int h = image.getHeight();
        // Sides swap for odd multiples of 90: a 4000×3000 image at 90 or 270 degrees needs a
        // 3000×4000 canvas, while 180 keeps it.
        if ((rotation / 90) % 2 != 0) {
            int swap = h;
            h = w;
            w = swap;
        }
        Bitmap rotatedImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        rotatedImage.eraseColor(Color.alpha(0));
        Canvas canvas = new Canvas(rotatedImage);
        Matrix matrix = new Matrix();
        applyRotation(matrix, rotation, image.getWidth(), image.getHeight());
        canvas.concat(matrix);
        canvas.drawBitmap(image, 0, 0, null);
        if (preview == null) {
            return rotatedImage;
        }
        Paint alphaPaint = new Paint();
        // DST_OUT removes destination pixels in proportion to the preview's alpha, so opaque
        // preview pixels become holes.
        alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Matrix matrixPaint = new Matrix();
        // The preview is scaled to the image's width, 1000 to 4000 giving 4, and drawn under the
        // still-active rotation so it lines up with the image.
        if (preview.getWidth() != image.getWidth()) {
            float scale = (float)image.getWidth() / preview.getWidth();
            matrixPaint.setScale(scale, scale);
        }
        canvas.drawBitmap(preview, matrixPaint, alphaPaint);
        return rotatedImage;
    }

    public static Bitmap renderPreview(PhotoData preview, int width) {
        int w = preview.photo.getWidth();
        int h = preview.photo.getHeight();
        if ((preview.landscapeInfo.getManifest().getDefaultView().getRotation() / 90) % 2 != 0) {
            int swap = h;
            h = w;
            w = swap;
        }
        // Height keeps the rotated aspect ratio: width 800 with a 3000×4000 rotated size gives
        // 1066, the int cast dropping the fraction.
        int height = (int) ((float)width / w * h);
        Rect previewBounds = new Rect(0, 0, width, height);
        Matrix matrix = new Matrix();
        Bitmap image = preview.photo;
        MatrixUtils.fitToRect(image.getWidth(), image.getHeight(), previewBounds, matrix,
                preview.landscapeInfo.getManifest().getDefaultView().getRotation());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(image, 0, 0, null);
        Bitmap scaledMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(scaledMask);
        // Set again after setBitmap so the mask goes through the same mapping as the photo.
        canvas.setMatrix(matrix);
        Matrix maskMatrix = new Matrix();
        if (image.getWidth() != preview.mask.getWidth()) {
            float scale = (float)image.getWidth() / preview.mask.getWidth();
            maskMatrix.setScale(scale, scale);
        }
        canvas.drawBitmap(preview.mask, maskMatrix, null);
        Paint maskPaint = new Paint();
        maskPaint.setColorFilter(new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN));
        Canvas maskCanvas = new Canvas(scaledMask);
        // Redraws the mask onto itself through the SRC_IN filter, replacing each pixel's colour
        // with the tint while keeping its alpha.
        maskCanvas.drawBitmap(scaledMask, 0, 0, maskPaint);
        Canvas resultCanvas = new Canvas(bitmap);
        Paint alphaPaint = new Paint();
        alphaPaint.setAlpha(180);
        resultCanvas.drawBitmap(scaledMask, 0, 0, alphaPaint);
        scaledMask.recycle();
        return bitmap;
    }

    /**
     * The smaller ratio makes the source fit both sides: 400×400 into 800×600 gives min(1.5, 2) =
     * 1.5.
     */
    public static float fitScale(float dstWidth, float dstHeight, float srcWidth, float srcHeight) {
        float kWidth = dstWidth / srcWidth;
        float kHeight = dstHeight / srcHeight;
        return Math.min(kHeight, kWidth);
    }

    /**
     * Rotating about the origin leaves content at negative coordinates, at 90 degrees x spans -h
     * to 0, so it is shifted back; angles other than 90, 180 and 270 get no shift.
     */
    public static void applyRotation(Matrix matrix, int rotation, float w, float h) {
        matrix.postRotate(rotation);
        if (rotation == 90) {
            matrix.postTranslate(h, 0f);
        }
        else if (rotation == 180) {
            matrix.postTranslate(w, h);
        }
        else if (rotation == 270) {
            matrix.postTranslate(0f, w);
        }
    }
}
