/*
 * Compresses a whole YUV frame into JPEG bytes at the given quality, using a rectangle that covers
 * the full image, and returns the encoded buffer.
 */
package com.dradetia.hyperZoom.app.utils;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class YuvUtils {

    public static byte[] ToJpeg(YuvImage p_yuv, int p_quality) {
        Rect rect = new Rect(0, 0, p_yuv.getWidth(), p_yuv.getHeight());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        p_yuv.compressToJpeg(rect, p_quality, baos);

        byte[] result = baos.toByteArray();
        baos.reset();

        return result;
    }
}
