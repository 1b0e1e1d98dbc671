// Stand-in for the JPEG encoder behind android.graphics.YuvImage, which Robolectric lacks (its
// compressToJpeg writes nothing and returns false): encodes NV21 with javax.imageio.
package com.dradetia.hyperZoom.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage _image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // YUY2 images give false here, while Android's compressToJpeg encodes them as well as
        // NV21.
        if (_image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }

        byte[] data = _image.getYuvData();
        int width = _image.getWidth();
        // Each row's stride is taken to be the width and the image's strides are ignored, unlike
        // Android, which reads the rows by those strides.
        int chroma = width * _image.getHeight();
        BufferedImage picture = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // NV21: the full Y plane, then V and U interleaved for each 2x2 block.
                int luma = data[y * width + x] & 0xff;
                int uv = chroma + (y / 2) * width + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                picture.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
            }
        }

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(output);
            writer.write(null, new IIOImage(picture, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
