/*
 * Converts the NV21 pixels inside the requested rectangle to ARGB with integer BT.601 arithmetic.
 * It builds a bitmap of just that rectangle and compresses it to JPEG with the given quality. Each
 * channel is computed scaled by 1024 and clamped before being packed.
 */
package com.zenbelix.buyume.start;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the native JPEG encoder behind android.graphics.YuvImage, which Robolectric lacks:
 * turns the NV21 data within the rectangle into colours and writes them as a JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = image.getYuvData();
        int width = image.getWidth();
        int frameSize = width * image.getHeight();
        int[] colors = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = Math.max((data[y * width + x] & 0xff) - 16, 0) * 1192;
                // Rows y and y+1 share one chroma row. The even column x & ~1 holds V, and the
                // next byte holds U.
                int uv = frameSize + (y >> 1) * width + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                int r = clamp(luma + 1634 * v);
                int g = clamp(luma - 833 * v - 400 * u);
                int b = clamp(luma + 2066 * u);
                // The shifts take bits 10 to 17 of each clamped channel. For example, red 262143
                // becomes 0xff0000, and negative values have already been clamped to 0.
                colors[(y - rectangle.top) * rectangle.width() + x - rectangle.left] =
                        0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value) {
        // 262143 is the largest value whose bits 10 to 17 give 255 after packing.
        return Math.min(Math.max(value, 0), 262143);
    }
}
