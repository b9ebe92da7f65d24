package com.mellato.core.Wrappers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * J2ME Graphics-style drawing on an android.graphics.Canvas. Colours are given as 0xRRGGBB and
 * drawn opaque; setClip replaces the clip and clipRect narrows it; images are anchored TOP|LEFT.
 */
public class TrantorGraphics {
    /**
     * J2ME anchor values. drawImage ignores its anchor and always places the image by its top-left
     * corner.
     */
    public static final int TOP = 16;
    public static final int LEFT = 4;

    private Canvas canvas;
    // Save count from the save() made in setGraphics (and after each setClip); restoring to it
    // drops the current clip, which is how setClip replaces rather than intersects.
    private int saveCount;
    // Shapes: no anti-aliasing so edges fall on whole pixels, as in J2ME.
    private final Paint paint = new Paint();
    // Images and RGB data: not tinted by the current colour.
    private final Paint imagePaint = new Paint();

    public TrantorGraphics() {
        paint.setAntiAlias(false);
        // Opaque black until the first setColor.
        paint.setColor(0xFF000000);
        paint.setStrokeWidth(1);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        // No smoothing if the canvas matrix scales a bitmap.
        imagePaint.setFilterBitmap(false);
    }

    public TrantorGraphics(Canvas canvas) {
        this();
        setGraphics(canvas);
    }

    /**
     * Starts drawing on canvas. The save() made here is undone on the previous canvas first, so
     * handing in the same canvas every frame does not grow its save stack.
     */
    public void setGraphics(Canvas canvas) {
        // The first call has nothing to undo.
        if (this.canvas != null)
            this.canvas.restoreToCount(saveCount);
        this.canvas = canvas;
        saveCount = canvas.save();
    }

    public void setClip(int x, int y, int width, int height) {
        // Region.Op.REPLACE is not allowed on SDK 35: go back to the unclipped state instead.
        canvas.restoreToCount(saveCount);
        saveCount = canvas.save();
        // A negative size gives an empty clip, as in J2ME (Canvas would sort the edges instead).
        canvas.clipRect(x, y, x + Math.max(width, 0), y + Math.max(height, 0));
    }

    public void clipRect(int x, int y, int width, int height) {
        // Narrows the current clip. Only the next setClip or setGraphics undoes it.
        canvas.clipRect(x, y, x + Math.max(width, 0), y + Math.max(height, 0));
    }

    public void setColor(int rgb) {
        // The top byte of rgb is replaced, so colours are always opaque.
        paint.setColor(0xFF000000 | rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        // Zero or negative size draws nothing.
        if (width <= 0 || height <= 0)
            return;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Outlines width + 1 by height + 1 pixels, as in J2ME: a 1 pixel stroke centred on the pixel
     * centres.
     */
    public void drawRect(int x, int y, int width, int height) {
        // Zero width or height is allowed here and draws a 1 pixel wide line.
        if (width < 0 || height < 0)
            return;
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (width <= 0 || height <= 0)
            return;
        paint.setStyle(Paint.Style.FILL);
        // J2ME arcs are full diameters, but Canvas takes radii, hence the halves.
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), arcWidth / 2f, arcHeight / 2f, paint);
    }

    /**
     * Both end points are drawn: the square cap extends the line by half a pixel at each end.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        // The half-pixel offset puts the 1 pixel stroke on whole pixels.
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
    }

    /**
     * The game anchors every image TOP|LEFT: (x, y) is the image's top-left corner.
     */
    public void drawImage(TrantorImage image, int x, int y, int anchor) {
        canvas.drawBitmap(image.getImage(), x, y, imagePaint);
    }

    /**
     * Draws ARGB pixels; with processAlpha false every pixel is drawn opaque.
     */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
            boolean processAlpha) {
        if (width <= 0 || height <= 0)
            return;
        canvas.drawBitmap(rgbData, offset, scanlength, x, y, width, height, processAlpha, imagePaint);
    }
}
