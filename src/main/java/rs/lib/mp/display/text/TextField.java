/*
 * Draws a single line of text into a bitmap whenever the text or style changes, then turns that
 * bitmap into a GL texture on the next render. redraw resizes the quad to the measured text, keeps
 * the bitmap in pending and asks for a render. doRender uploads pending, reusing one GlTexture
 * across redraws, and draws only when there is text. doDispose releases that texture.
 */
package rs.lib.mp.display.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.engine.gl.shader.GlTexture;
import core.gl.display.Texture;
import rs.lib.mp.display.Quad;

/**
 * One line of text, as large as the text in its font style. The text is drawn into a picture,
 * which goes to a texture on the GL thread; the colour tints it.
 */
public class TextField extends Quad {
    private String text = "";
    private FontStyle fontStyle = new FontStyle("sans-serif", 16);
    private Bitmap pending;
    private GlTexture glTexture;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Equal text skips the redraw, while setFontStyle always redraws.
        if (this.text.equals(text)) return;
        this.text = text;
        redraw();
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
        redraw();
    }

    private void redraw() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontStyle.size);
        paint.setTypeface(Typeface.create(fontStyle.fontName, Typeface.NORMAL));
        paint.setColor(Color.WHITE);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int w = (int) Math.ceil(paint.measureText(text));
        // Ascent is negative, so the height spans the full glyph range, and drawing at y = -ascent
        // puts the tallest glyphs at the top row.
        int h = (int) Math.ceil(metrics.descent - metrics.ascent);
        setSize(w, h);
        pending = null;
        // Empty text measures 0 wide, so no bitmap is made and pending stays null, since
        // Bitmap.createBitmap rejects a zero size.
        if (w > 0 && h > 0) {
            pending = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(pending).drawText(text, 0, -metrics.ascent, paint);
        }
        requestRender();
    }

    @Override
    public void doRender(float[] transform) {
        if (pending != null) {
            if (glTexture == null) {
                glTexture = new GlTexture(pending);
            } else {
                glTexture.upload(pending);
            }
            // Cleared after upload so the same bitmap is not uploaded again on later frames.
            pending = null;
            setTexture(new Texture(glTexture));
        }
        if (getTexture() != null && !text.isEmpty()) {
            super.doRender(transform);
        }
    }

    @Override
    protected void doDispose() {
        if (glTexture != null) {
            glTexture.release();
        }
    }
}
