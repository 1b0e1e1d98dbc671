package com.dradetia.hyperZoom.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.dradetia.hyperZoom.app.model.Fps;
import com.dradetia.hyperZoom.app.model.Loops;
import com.dradetia.hyperZoom.app.model.Resolution;
import com.dradetia.hyperZoom.renderer.encoders.ForceMp4Encoder;
import com.dradetia.hyperZoom.stablizier.FramesStabilizerResult;
import com.dradetia.hyperZoom.stablizier.Transform;

import java.io.File;
import java.io.IOException;

public class FinalRenderer {

    private static final String TAG = FinalRenderer.class.getName();

    /**
     * The preview's longer side is at most this many pixels, so it comes quickly.
     */
    private static final int PREVIEW_MAX_SIZE = 720;

    private final boolean _isPreview;
    private final FramesReader _reader;
    private final ForceMp4Encoder _encoder;
    private final Fps _fps;
    private final Loops _loops;
    private final Resolution _resolution;
    private final FramesStabilizerResult _stabilization;
    private final FinalRendererHandler _handler;
    private Bitmap _watermark;

    public FinalRenderer(boolean isPreview, FramesReader reader, ForceMp4Encoder encoder, Fps fps, Loops loops, Resolution resolution, FramesStabilizerResult stabilization, FinalRendererHandler handler) {
        _isPreview = isPreview;
        _reader = reader;
        _encoder = encoder;
        _fps = fps;
        _loops = loops;
        _resolution = resolution;
        _stabilization = stabilization;
        _handler = handler;
    }

    /**
     * Drawn over the bottom right corner of every frame, a quarter of the frame wide.
     */
    public void setWatermark(Bitmap watermark) {
        _watermark = watermark;
    }

    /**
     * Draws every frame with its transform undone, crops the area common to all frames to the
     * resolution's aspect ratio about its centre, and encodes the sequence loops times. Throws
     * InterruptedException once the handler reports cancellation.
     */
    public void render(File file) throws IOException, InterruptedException {
        float scale = _isPreview ? Math.min(1f, (float) PREVIEW_MAX_SIZE / Math.max(_resolution.width, _resolution.height)) : 1f;
        int width = Math.round(_resolution.width * scale / 2) * 2;
        int height = Math.round(_resolution.height * scale / 2) * 2;

        // The common area starts at the top-left after normalization.
        float cropWidth = _stabilization.maxWidth;
        float cropHeight = _stabilization.maxHeight;
        float aspect = (float) _resolution.width / _resolution.height;
        if (cropWidth / cropHeight > aspect) {
            cropWidth = cropHeight * aspect;
        } else {
            cropHeight = cropWidth / aspect;
        }
        float cropLeft = (_stabilization.maxWidth - cropWidth) / 2;
        float cropTop = (_stabilization.maxHeight - cropHeight) / 2;
        float outScale = width / cropWidth;
        Log.d(TAG, String.format("render %dx%d from %.0fx%.0f at %.0f,%.0f", width, height, cropWidth, cropHeight, cropLeft, cropTop));

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        RectF watermarkRect = null;
        if (_watermark != null) {
            float watermarkWidth = width / 4f;
            float watermarkHeight = watermarkWidth * _watermark.getHeight() / _watermark.getWidth();
            float margin = watermarkHeight / 4;
            watermarkRect = new RectF(width - margin - watermarkWidth, height - margin - watermarkHeight, width - margin, height - margin);
        }

        int count = _reader.count();
        int total = count * _loops.loops;
        _encoder.start(file, width, height, _fps.fps);
        try {
            for (int i = 0; i < total; i++) {
                if (_handler.isCancelled()) {
                    throw new InterruptedException();
                }

                // Frames are read again on every loop: keeping them all rendered would not fit in
                // memory at the export sizes.
                int frameIndex = i % count;
                Bitmap frame = _reader.read(frameIndex);
                Transform t = _stabilization.transforms[frameIndex];
                Matrix matrix = new Matrix();
                matrix.postRotate((float) -Math.toDegrees(t.a), frame.getWidth() / 2f, frame.getHeight() / 2f);
                matrix.postTranslate((float) t.x - cropLeft, (float) t.y - cropTop);
                matrix.postScale(outScale, outScale);

                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(frame, matrix, paint);
                frame.recycle();
                if (watermarkRect != null) {
                    canvas.drawBitmap(_watermark, null, watermarkRect, paint);
                }

                _encoder.encode(output);
                _handler.onRenderProgress((i + 1f) / total);
            }
            _encoder.finish();
        } finally {
            _encoder.close();
            output.recycle();
        }
    }

    public interface FinalRendererHandler {
        /**
         * Polled before each frame; returning true aborts rendering with InterruptedException.
         */
        boolean isCancelled();

        /**
         * Receives a fraction that reaches 1 after the last frame.
         */
        void onRenderProgress(float progress);
    }
}
