package com.dradetia.hyperZoom.renderer.encoders;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/**
 * Writes bitmaps of one size as an H.264 MP4 at a fixed frame rate.
 */
public class ForceMp4Encoder {

    private SeekableByteChannel _channel;
    private SequenceEncoder _encoder;
    private Picture _picture;
    private int[] _pixels;

    public void start(File file, int width, int height, int fps) throws IOException {
        _channel = NIOUtils.writableChannel(file);
        _encoder = SequenceEncoder.createWithFps(_channel, Rational.R(fps, 1));
        _picture = Picture.create(width, height, ColorSpace.RGB);
        _pixels = new int[width * height];
    }

    /**
     * The bitmap must have the size given to start. jcodec keeps RGB as signed bytes, 0 as -128.
     */
    public void encode(Bitmap frame) throws IOException {
        int width = _picture.getWidth();
        int height = _picture.getHeight();
        frame.getPixels(_pixels, 0, width, 0, 0, width, height);
        byte[] rgb = _picture.getPlaneData(0);
        for (int i = 0; i < _pixels.length; i++) {
            int color = _pixels[i];
            rgb[i * 3] = (byte) (((color >> 16) & 0xff) - 128);
            rgb[i * 3 + 1] = (byte) (((color >> 8) & 0xff) - 128);
            rgb[i * 3 + 2] = (byte) ((color & 0xff) - 128);
        }
        _encoder.encodeNativeFrame(_picture);
    }

    /**
     * Writes the MP4 header; close must still follow.
     */
    public void finish() throws IOException {
        _encoder.finish();
    }

    public void close() {
        NIOUtils.closeQuietly(_channel);
    }
}
