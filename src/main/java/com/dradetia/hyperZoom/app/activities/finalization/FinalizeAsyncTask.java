/*
 * Runs on a background thread the job that turns recorded frames into an MP4 file: stabilization
 * through optical flow, then rendering with FinalRenderer into a new temporary file in the app
 * cache directory. The stabilization result is kept in a caller-supplied FinalizeTaskCache, so a
 * later task given the same cache goes straight to rendering. The task registers itself as the
 * handler of both the stabilizer and the renderer and maps their separate progress reports onto
 * one 0–1 scale. Every listener callback is posted to the UI thread through ThreadUtils, and each
 * run ends with either onFinalizationDone or onFinalizationFailed.
 */
package com.dradetia.hyperZoom.app.activities.finalization;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.app.model.Fps;
import com.dradetia.hyperZoom.app.model.Loops;
import com.dradetia.hyperZoom.app.model.Resolution;
import com.dradetia.hyperZoom.app.model.StabilizationPoint;
import com.dradetia.hyperZoom.app.utils.ThreadUtils;
import com.dradetia.hyperZoom.renderer.FinalRenderer;
import com.dradetia.hyperZoom.renderer.FramesReader;
import com.dradetia.hyperZoom.renderer.encoders.ForceMp4Encoder;
import com.dradetia.hyperZoom.stablizier.FramesStabilizerHandler;
import com.dradetia.hyperZoom.stablizier.FramesStabilizerResult;
import com.dradetia.hyperZoom.stablizier.OpticalFlowProcessor;
import com.dradetia.hyperZoom.stablizier.PointFramesStabilizer;
import com.dradetia.hyperZoom.stablizier.WholeFramesStabilizer;

import java.io.File;

public class FinalizeAsyncTask extends AsyncTask<Void, Void, Void> implements FramesStabilizerHandler, FinalRenderer.FinalRendererHandler {
    private final String TAG = FinalizeAsyncTask.class.getName();

    /**
     * Outlives this task: the first run writes the stabilization result into it, and later tasks
     * handed the same instance read it back.
     */
    private final FinalizeTaskCache _cache;
    private final boolean _isPreview;
    private final boolean _drawWatermark;
    private final Fps _fps;
    private final Loops _loops;
    private final Context _context;
    private final FramesReader _framesReader;
    private final Resolution _resolution;
    private final StabilizationPoint _stabilizationPoint;
    private final FinalizeListener _listener;

    /**
     * Every reference argument is rejected with a NullPointerException naming the parameter, so a
     * bad call fails here on the caller's thread rather than later on the background thread.
     */
    public FinalizeAsyncTask(FinalizeTaskCache finalizeCache, boolean isPreview, boolean drawWatermark, Fps fps, Loops loops, Context context, FramesReader bitmapsReader, Resolution resolution, StabilizationPoint stabilizationPoint, FinalizeListener listener) {
        super();

        if (finalizeCache == null) {
            throw new NullPointerException("finalizeCache");
        }

        if (fps == null) {
            throw new NullPointerException("fps");
        }

        if (loops == null) {
            throw new NullPointerException("loops");
        }

        if (context == null) {
            throw new NullPointerException("context");
        }

        if (bitmapsReader == null) {
            throw new NullPointerException("bitmapsReader");
        }

        if (resolution == null) {
            throw new NullPointerException("resolution");
        }

        if (stabilizationPoint == null) {
            throw new NullPointerException("stabilizationPoint");
        }

        if (listener == null) {
            throw new NullPointerException("listener");
        }

        _cache = finalizeCache; 
        _isPreview = isPreview;
        _drawWatermark = drawWatermark;
        _fps = fps;
        _loops = loops;
        _context = context;
        _framesReader = bitmapsReader;
        _resolution = resolution;
        _stabilizationPoint = stabilizationPoint;
        _listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Sent before any work so the listener starts from zero even when stabilization is
            // skipped because of the cache.
            notifyProgress(0);
            
            // A null result means this cache has never been stabilized; otherwise the earlier
            // result is reused and stabilization progress is never reported.
            if (_cache.result == null) {
                OpticalFlowProcessor optFlowProc = new OpticalFlowProcessor(_framesReader, this);

                // Both coordinates must be set to stabilize around a point; if either one is null,
                // the whole frame is stabilized instead.
                if (_stabilizationPoint.x != null && _stabilizationPoint.y != null) {
                    PointFramesStabilizer framesStabilizer = new PointFramesStabilizer(optFlowProc);
                    _cache.result = framesStabilizer.stabilize(_stabilizationPoint.x, _stabilizationPoint.y);
                } else {
                    WholeFramesStabilizer framesStabilizer = new WholeFramesStabilizer(optFlowProc);
                    _cache.result = framesStabilizer.stabilize();
                }
            }

            // Reported on every run, whether the result was just computed or came from the cache.
            notifyCameraShakeDetermined(_cache.result.cameraShake);

            // Each run creates a new uniquely named file with the "preview" prefix, whatever
            // _isPreview is.
            final File finalizedFile = File
                    .createTempFile("preview", ".mp4", _context.getCacheDir());

            final ForceMp4Encoder encoder = new ForceMp4Encoder();
            final FinalRenderer renderer = new FinalRenderer(
                    _isPreview,
                    _framesReader, encoder, _fps, _loops, _resolution, _cache.result, this);

            // The watermark bitmap is decoded from resources only when it is requested, and anew
            // on each run.
            if (_drawWatermark) {
                renderer.setWatermark(BitmapFactory.decodeResource(_context.getResources(), R.drawable.watermark));
            }

            renderer.render(finalizedFile);

            notifyFinalized(finalizedFile);
        } catch (Exception e) {
            // Any exception from stabilization, file creation or rendering ends up here; the
            // listener then gets onFinalizationFailed and no onFinalizationDone.
            Log.e(TAG, "Error.", e);
            notifyFailed(e);
        }

        return null;

    }

    @Override
    public void onStabilizationProgress(float progress) {
        // Stabilization fills the first 30% of the overall progress: a stabilizer progress of 0.5
        // is reported as 0.15.
        notifyProgress(0.3f * progress);
    }

    @Override
    public void onRenderProgress(float progress) {
        // Rendering fills the remaining 70%: a render progress of 0.5 gives 0.3 + 0.35 = 0.65, and
        // 1.0 gives exactly 1.0.
        notifyProgress(0.3f + 0.7f * progress);
    }

    private void notifyCameraShakeDetermined(final float cameraShake) {
        // The value is captured as a final local so the Runnable can deliver it later on the UI
        // thread.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onFinalizationCameraShakeDetermined(cameraShake);
            }
        });
    }

    private void notifyProgress(final float progress) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onFinalizationProgress(progress);
            }
        });
    }

    private void notifyFinalized(final File finalized) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onFinalizationDone(finalized);
            }
        });
    }

    private void notifyFailed(final Exception ex) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onFinalizationFailed(ex);
            }
        });
    }

    /**
     * Each callback is invoked on the UI thread through ThreadUtils.runOnUiThread.
     */
    public interface FinalizeListener {
        void onFinalizationCameraShakeDetermined(float cameraShake);

        void onFinalizationProgress(float progress);

        void onFinalizationDone(File finalized);

        void onFinalizationFailed(Exception ex);
    }

    /**
     * Shared holder for the stabilization result; a null result means stabilization still has to
     * run.
     */
    public static class FinalizeTaskCache {
        public FramesStabilizerResult result;
    }
}
