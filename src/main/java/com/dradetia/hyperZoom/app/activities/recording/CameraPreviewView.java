/*
 * A SurfaceView that shows a camera's preview, sizes and centres itself inside its parent
 * RelativeLayout while keeping the preview's aspect ratio, and while recording passes selected
 * preview frames to a listener. Surface callbacks drive the lifecycle: surfaceCreated sets the
 * NV21 format and attaches the display, surfaceChanged adjusts orientation, preview size and
 * layout and then starts the preview, and surfaceDestroyed stops recording and preview. While
 * recording, every preview frame asks an IntervalCoordinator, built from the timing function,
 * whether to pass that frame on or end recording, based on the milliseconds elapsed. Starting or
 * stopping the preview or the recording in the wrong state throws IllegalStateException.
 */
package com.dradetia.hyperZoom.app.activities.recording;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradetia.hyperZoom.app.model.IntervalTimingFunction;
import com.dradetia.hyperZoom.app.utils.CameraUtils;
import com.dradetia.hyperZoom.app.utils.IntervalCoordinator;

import java.io.IOException;

public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final String TAG = CameraPreviewView.class.getName();

    private final Context _context;
    private final Camera _camera;
    private final int _cameraIndex;
    private final SurfaceHolder _holder;
    private final RelativeLayout _layout;
    private final CameraPreviewListener _listener;

    /**
     * True only after camera.startPreview succeeded.
     */
    private boolean _isPreviewEnabled;
    /**
     * Set once the preview display is attached; until then surfaceChanged does nothing.
     */
    private boolean _isReady;
    /**
     * True from startAdjusting until the layout update has run and the preview has restarted, so a
     * surfaceChanged that arrives meanwhile, for instance from this view's own resize, does not
     * start a second pass.
     */
    private boolean _isAdjusting;
    private boolean _isRecording;
    /**
     * Camera preview size read at recording start, in the camera's own orientation; these are the
     * dimensions of the NV21 buffers passed to the listener.
     */
    private int _previewWidth;
    private int _previewHeight;

    /**
     * Wall-clock start of the current recording; the coordinator is checked against the time
     * elapsed since then.
     */
    private long _recStartTime;
    private int _recCurrentIndex;
    private IntervalCoordinator _recCoordinator;

    public CameraPreviewView(Context context, Camera camera, int cameraIndex, RelativeLayout layout, CameraPreviewListener listener) {
        super(context);

        if (context == null) {
            throw new NullPointerException("context");
        }

        if (camera == null) {
            throw new NullPointerException("camera");
        }

        if (layout == null) {
            throw new NullPointerException("layout");
        }

        if (listener == null) {
            throw new NullPointerException("listener");
        }

        _context = context;
        _camera = camera;
        _cameraIndex = cameraIndex;
        _holder = getHolder();
        _holder.addCallback(this);
        // Push buffers are what camera previews required on early Android versions; later versions
        // ignore this type.
        _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        _layout = layout;
        _listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            Camera.Parameters params = _camera.getParameters();
            // NV21 is chosen so that the frames the listener receives match the nv21Bytes it is
            // promised.
            params.setPreviewFormat(ImageFormat.NV21);
            _camera.setParameters(params);

            _camera.setPreviewDisplay(_holder);
            // Only reached on success; if attaching the display fails, the view stays not ready
            // and later size changes are ignored.
            _isReady = true;
        } catch (IOException ex) {
            Log.e(TAG, "Can not set preview display.", ex);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        // Each size change stops a running preview and adjusts again, unless an adjustment is
        // still pending.
        if (_holder.getSurface() != null && _isReady) {
            if (!_isAdjusting) {
                if (_isPreviewEnabled) {
                    stopPreview();
                }

                startAdjusting();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Recording is stopped first, which removes the preview callback before the preview itself
        // stops.
        if (_isRecording) {
            stopRecording();
        }

        if (_isPreviewEnabled) {
            stopPreview();
        }

        _isReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive outside a recording are logged and dropped.
        if (!_isRecording) {
            Log.w(TAG, "Received preview frame when not recording.");

            return;
        }

        // A frame arriving 1250 ms after startRecording is checked as check(1250); any signal
        // other than the two handled here just skips the frame.
        long timePassed = System.currentTimeMillis() - _recStartTime;
        int signal = _recCoordinator.check((int)timePassed);

        switch (signal) {
            case IntervalCoordinator.JOB_EXECUTE:
                Log.i(TAG, "TAKE:" + _recCurrentIndex);
                // The index counts only frames passed on, so the listener sees 0, 1, 2, … with no
                // gaps.
                _listener.onFrameRecorded(_recCurrentIndex, _previewWidth, _previewHeight, data);
                _recCurrentIndex ++;
                break;

            case IntervalCoordinator.JOB_STOP:
                // Ends recording from inside the callback itself; the callback is removed, so no
                // more frames come.
                stopRecording();
                break;
        }
    }

    public boolean isRecording() {
        return _isRecording;
    }

    private void startPreview() {
        if (_isPreviewEnabled) {
            throw new IllegalStateException("Preview is working.");
        }

        // A failure is only logged: the flag stays false and stopAdjusting still clears
        // _isAdjusting.
        try {
            _camera.startPreview();
        } catch (Exception ex) {
            Log.e(TAG, "Can not start preview.", ex);
            return;
        }

        _isPreviewEnabled = true;

        Log.d(TAG, "Preview started.");
    }

    private void stopPreview() {
        if (!_isPreviewEnabled) {
            throw new IllegalStateException("Preview is not working.");
        }

        _camera.stopPreview();
        _isPreviewEnabled = false;

        Log.d(TAG, "Preview stopped.");
    }

    private void startAdjusting() {
        _isAdjusting = true;

        // The rotation is in degrees; at 90 or 270 the preview is shown sideways, so its width and
        // height are swapped to match the screen.
        int rotation = CameraUtils.setCameraDisplayOrientation(_context, _cameraIndex, _camera);
        boolean isSwapNeeded = rotation == 90 || rotation == 270;

        final int parentWidth = _layout.getWidth();
        final int parentHeight = _layout.getHeight();

        Camera.Size previewSize = CameraUtils.setBiggestPreviewSize(_camera);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();

        int previewWidth = isSwapNeeded ? previewSize.height : previewSize.width;
        int previewHeight = isSwapNeeded ? previewSize.width : previewSize.height;

        // The larger ratio is used so the preview fits inside the parent: a swapped 1080x1920
        // preview in a 1080x1800 parent gives scale max(1.0, 1.0667) = 1.0667, size 1012x1800,
        // left margin 34 and top margin 0.
        float scale = Math.max(previewWidth / (float)parentWidth, previewHeight / (float)parentHeight);
        int width = (int)(previewWidth / scale);
        int height = (int)(previewHeight / scale);
        int leftMargin = (parentWidth - width) / 2;
        int topMargin = (parentHeight - height) / 2;

        Log.d(TAG, String.format("Adjusting: rotation = %d, frameSize = %dx%d, previewSize = %dx%d", rotation, parentWidth, parentHeight, previewSize.width, previewSize.height));

        // The layout is touched only when something differs; otherwise the preview starts at once.
        if (params.width != width || params.height != height || params.leftMargin != leftMargin || params.topMargin != topMargin) {
            params.width = width;
            params.height = height;
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            setLayoutParams(params);

            // The listener learns the new displayed size before the deferred layout update has
            // run.
            _listener.onPreviewSizeChanged(width, height);

            // Deferred to the view's message queue so it runs after setLayoutParams; if
            // updateViewLayout rejects the view, that is logged and the preview still starts.
            post(new Runnable()  {
                @Override
                public void run() {
                    try {
                        _layout.updateViewLayout(CameraPreviewView.this, params);
                    } catch (IllegalArgumentException ex) {
                        Log.w(TAG, "Can not update parent layout.", ex);
                    }

                    stopAdjusting();
                }
            });
        } else {
            stopAdjusting();
        }
    }

    /**
     * Adjusting ends by starting the preview, which throws if the preview is already running.
     */
    private void stopAdjusting() {
        startPreview();

        _isAdjusting = false;
    }

    /**
     * The preview size is read from the current parameters, so recorded frames use the size chosen
     * while adjusting; the start time is taken just before the callback is registered.
     */
    public void startRecording(IntervalTimingFunction timingFunction) {
        if (_isRecording) {
            throw new IllegalStateException("Recording now.");
        }

        _isRecording = true;
        _recCoordinator = new IntervalCoordinator(timingFunction);
        _recCurrentIndex = 0;

        Camera.Size previewSize = _camera.getParameters().getPreviewSize();
        _previewWidth = previewSize.width;
        _previewHeight = previewSize.height;

        _recStartTime = System.currentTimeMillis();
        _camera.setPreviewCallback(this);

        Log.d(TAG, "Recording started.");
    }

    /**
     * Called from surfaceDestroyed, from a JOB_STOP signal or by a caller; it throws when not
     * recording, so callers check isRecording first.
     */
    public void stopRecording() {
        if (!_isRecording) {
            throw new IllegalStateException("Not recording now.");
        }

        _camera.setPreviewCallback(null);
        _isRecording = false;

        Log.d(TAG, "Recording stopped.");
    }

    /**
     * onFrameRecorded is called from onPreviewFrame, with the preview size captured at recording
     * start.
     */
    public interface CameraPreviewListener {
        void onPreviewSizeChanged(int width, int height);

        void onFrameRecorded(int frameIndex, int width, int height, byte[] nv21Bytes);
    }
}
