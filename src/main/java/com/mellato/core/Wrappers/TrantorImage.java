/*
 * Wraps an Android Bitmap with factory methods that build images from a size, an asset name, a
 * stream, a byte range, an ARGB pixel array or a region of another image. The bitmap and a lazily
 * made TrantorGraphics are the shared state. getGraphics creates the graphics once and caches it.
 * scaleImage swaps in a resized bitmap and clears that cache, so the next getGraphics call draws
 * on the new bitmap.
 */
package com.mellato.core.Wrappers;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.mellato.JewelTowersDeluxe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TrantorImage {
    private Bitmap bitmap;
    private TrantorGraphics imageGraphics;

    public TrantorImage(Bitmap image) {
        bitmap = image;
    }

    public Bitmap getImage() {
        return bitmap;
    }

    /**
     * Returns the same TrantorGraphics on every call until scaleImage clears it.
     */
    public TrantorGraphics getGraphics() {

        //This is not allowed for immutable objects
        if (imageGraphics == null)
            imageGraphics = new TrantorGraphics(new Canvas(bitmap));
        return imageGraphics;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public boolean isMutable() {
        return bitmap.isMutable();
    }

    public static TrantorImage createImage(int width, int height) {
        // RGB_565 stores two bytes per pixel and has no alpha channel.
        return new TrantorImage(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
    }

    public static TrantorImage createImage(TrantorImage source) {
        // Reuses the source's Bitmap object itself, so drawing on either image changes both.
        return new TrantorImage(source.getImage());
    }

    public static TrantorImage createImage(String name) throws IOException {
        // Reads from the app's asset folder through the JewelTowersDeluxe singleton. The stream is
        // closed here once the bitmap has been decoded.
        AssetManager am =JewelTowersDeluxe.getInstance().getAssets();
        InputStream is = am.open(name);
        Bitmap img = new BitmapDrawable(is).getBitmap();

        is.close();

        return new TrantorImage(img);
    }

    public static TrantorImage createImage(InputStream stream) throws IOException {
        // The stream is not closed here, so the caller still owns it.
        return new TrantorImage(new BitmapDrawable(stream).getBitmap());
    }

    public static TrantorImage createImage(byte[] imageDataSrc, int imageOffset, int imageLength) {
        // Only imageLength bytes, starting at imageOffset, are decoded.
        ByteArrayInputStream imageData = new ByteArrayInputStream(imageDataSrc, imageOffset, imageLength);

        return new TrantorImage(new BitmapDrawable(imageData).getBitmap());
    }

    public static TrantorImage createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {

        // ARGB_8888 keeps each pixel's alpha with its colour; RGB_565 drops the alpha.
        return new TrantorImage(Bitmap.createBitmap(rgb, width, height,
                (processAlpha) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        // Fills rgbData with ARGB ints, starting at offset. Each row advances scanlength entries.
        bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
    }

    public static TrantorImage createImage(TrantorImage image, int x, int y, int width, int height, int transform) {
        
        // Copies the given region through an identity matrix with filtering off.
        return new TrantorImage(Bitmap.createBitmap(image.getImage(), x, y, width, height, new Matrix(), false));
    }
    
    /**
     * Replaces the bitmap, so a TrantorGraphics already handed out still draws on the old one;
     * getGraphics hands out a new one for the scaled bitmap.
     */
    public void scaleImage( float factorX, float factorY){
        Matrix scaleMatrix=new Matrix();
 
        // For example, factors 2 and 0.5 on a 100x80 bitmap give a 200x40 result.
        scaleMatrix.postScale(factorX,factorY);
        bitmap= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), scaleMatrix, false);
        imageGraphics = null;
    }
}
