/*
 * Converts NV21 preview frames from a burst into JPEG files in the cache directory, with one
 * AsyncTask per frame, and collects their paths in frame-index order. The listener hears twice on
 * success: onAllFramesReady when the expected number of frames has been handed in, before they are
 * saved, and onAllFramesWritten once every frame is on disk. A shared lock guards the stopped
 * flag, the path array and the processed count. A failure in any task sets the stopped flag, so
 * the tasks still running drop their results, and the listener gets onWriterError; all callbacks
 * are posted to the UI thread.
 */
package com.dradetia.hyperZoom.app.activities.recording;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetia.hyperZoom.app.utils.ThreadUtils;
import com.dradetia.hyperZoom.app.utils.YuvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class BurstFramesWriter {
    private final String TAG = BurstFramesWriter.class.getName();

    private final Context _context;
    private final int _frameCount;
    /**
     * Indexed by frame index, so paths keep recording order whatever order the tasks finish in;
     * indexes must lie in [0, frameCount).
     */
    private final String[] _framesPaths;
    private final BurstFramesWriterListener _listener;
    /**
     * Guards _stopped, _framesPaths and _processed, which the frame tasks touch from background
     * threads.
     */
    private final Object _lock = new Object();

    private boolean _stopped = false;
    /**
     * Frames handed in through onFrameRecorded, as opposed to _processed, which counts frames
     * saved to disk.
     */
    private int _received;
    private int _processed;

    public BurstFramesWriter(Context context, int frameCount, BurstFramesWriterListener listener) {
        super();

        if (context == null) {
            throw new NullPointerException("context");
        }

        if (listener == null) {
            throw new NullPointerException("listener");
        }

        _context = context;
        _frameCount = frameCount;
        _framesPaths = new String[frameCount];
        _listener = listener;
    }

    /**
     * The frameCount-th call fires onAllFramesReady before that frame's own task is even queued;
     * with a frameCount of 0 it never fires.
     */
    public void onFrameRecorded(int i, int width, int height, byte[] nv21Bytes) {
        _received++;

        if (_received == _frameCount) {
            notifyAllFramesReady();
        }

        // The task is queued on AsyncTask's default executor; encoding and writing happen there,
        // not on the caller's thread.
        new PersistFrameTask(i, width, height, nv21Bytes).execute();
    }

    private void notifyAllFramesReady() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onAllFramesReady();
            }
        });
    }

    public interface BurstFramesWriterListener {
        void onAllFramesReady();

        void onAllFramesWritten(String[] framesPaths);

        void onWriterError(Exception ex);
    }

    private class PersistFrameTask extends AsyncTask<Void, Void, Void> {
        private final int _frameIndex;
        private final int _width;
        private final int _height;
        /**
         * Kept by reference and read later on a background thread, so the caller's array must stay
         * unchanged until the JPEG is encoded.
         */
        private final byte[] _nv21Bytes;

        public PersistFrameTask(int frameIndex, int width, int height, byte[] nv21Bytes) {
            _frameIndex = frameIndex;
            _width = width;
            _height = height;
            _nv21Bytes = nv21Bytes;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // This first check skips the costly JPEG encoding and file write once another
                // frame has failed.
                synchronized (_lock) {
                    if (_stopped) {
                        return null;
                    }
                }

                byte[] jpegBytes = readJpegBytes();
                String framePath = savePhotoToTemp(jpegBytes);

                // Checked again because another task may have failed while this one was encoding;
                // a stopped writer stores no path and never reports completion.
                synchronized (_lock) {
                    if (_stopped) {
                        return null;
                    }

                    _framesPaths[_frameIndex] = framePath;

                    _processed ++;

                    // Only the task that brings the count to frameCount reports completion,
                    // passing the shared array itself.
                    if (_processed == _frameCount) {
                        notifyAllFramesWritten(_framesPaths);
                    }
                }


            } catch (Exception ex) {
                // Set before the error is reported so that other tasks, at either check, drop
                // their work.
                synchronized (_lock) {
                    _stopped = true;
                }

                notifyError(ex);
            }

            return null;
        }

        private byte[] readJpegBytes() {
            Log.d(TAG, String.format(Locale.ENGLISH, "Took picture %dx%d.", _width, _height));

            YuvImage image = new YuvImage(_nv21Bytes, ImageFormat.NV21, _width, _height, null);
            // Encodes at JPEG quality 80.
            return YuvUtils.ToJpeg(image, 80);
        }

        private String savePhotoToTemp(byte[] jpegBytes) throws IOException {
            // The prefix carries the frame index: frame 3 becomes "frame-3-" followed by a random
            // part and ".jpg".
            File photo = File
                    .createTempFile(String.format(Locale.ENGLISH, "frame-%d-", _frameIndex), ".jpg", _context.getCacheDir());

            try (FileOutputStream fos = new FileOutputStream(photo)) {
                fos.write(jpegBytes);
            }

            return photo.getAbsolutePath();
        }

        private void notifyAllFramesWritten(final String[] framesPaths) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _listener.onAllFramesWritten(framesPaths);
                }
            });
        }

        private void notifyError(final Exception ex) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _listener.onWriterError(ex);
                }
            });
        }
    }
}
