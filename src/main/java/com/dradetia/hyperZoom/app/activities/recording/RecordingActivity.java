/*
 * Runs the capture screen: it opens a camera, hosts a CameraPreviewView, records a burst of frames
 * timed by the chosen interval function, and sends the written frame files to the finalization
 * screen. Camera setup waits until all required permissions are granted, and the first run opens
 * the tutorial instead. The preview is installed on resume and removed on pause, tracked by
 * _isPreviewInstalled; installPreview and uninstallPreview each throw if that flag is in the wrong
 * state. During a burst, frames flow from the preview's onFrameRecorded callback into a
 * BurstFramesWriter, whose callbacks end the recording and open finalization. Picker choices are
 * saved to user preferences and, where relevant, pushed to the HUD fragment.
 */
package com.dradetia.hyperZoom.app.activities.recording;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.app.activities.buyPro.BuyProActivity;
import com.dradetia.hyperZoom.app.activities.common.PickerListBuilder;
import com.dradetia.hyperZoom.app.activities.common.PickerListFragment;
import com.dradetia.hyperZoom.app.activities.common.PickerListItem;
import com.dradetia.hyperZoom.app.activities.finalization.FinalizationActivity;
import com.dradetia.hyperZoom.app.activities.tutorial.TutorialActivity;
import com.dradetia.hyperZoom.app.model.IntervalTimingFunction;
import com.dradetia.hyperZoom.app.model.Resolution;
import com.dradetia.hyperZoom.app.model.StabilizationPoint;
import com.dradetia.hyperZoom.app.utils.CameraUtils;
import com.dradetia.hyperZoom.app.utils.CutOutManager;
import com.dradetia.hyperZoom.app.utils.PermissionsChecker;
import com.dradetia.hyperZoom.app.utils.RateAppDialog;
import com.dradetia.hyperZoom.app.utils.Toaster;
import com.dradetia.hyperZoom.app.utils.UserPreferences;

public class RecordingActivity extends FragmentActivity implements View.OnClickListener, BurstFramesWriter.BurstFramesWriterListener, CameraPreviewView.CameraPreviewListener
{
    private final static String TAG = RecordingActivity.class.getName();

    private final static int PICKER_TYPE_INTERVAL_TIME_FUNC = 1;
    private final static int PICKER_TYPE_STABILIZATION_POINT = 2;
    private final static int PICKER_TYPE_RESOLUTION = 3;

    /**
     * Created with the safe-area view id; it is driven by create in onCreate and by the window
     * attach and detach callbacks.
     */
    private final CutOutManager _cutOut = new CutOutManager(this, R.id.safeArea);
    private final UserPreferences _userPreferences = new UserPreferences(this);

    private ViewHolder _viewHolder;
    private CameraPreviewView _previewView;
    /**
     * Non-null only between startRecording and stopRecording. onFrameRecorded drops frames while
     * it is null.
     */
    private BurstFramesWriter _burstFramesWriter;
    private OverlayTimer _overlayTimer;
    private Toaster _toaster;

    /**
     * The open camera is owned here and released in uninstallPreview. _cameraIndex selects which
     * device openCurrentCamera opens.
     */
    private Camera _camera;
    private int _cameraIndex;
    private boolean _hasCameraFlash;

    private IntervalTimingFunction _intervalTimingFunction;
    private StabilizationPoint _stabilizationPoint;
    private Resolution _resolution;

    /**
     * Guards installPreview and uninstallPreview against being called twice, and gates every
     * camera action.
     */
    private boolean _isPreviewInstalled;
    /**
     * Gates camera setup: onResume and changeCamera do nothing with the camera until this is true.
     */
    private boolean _haveAllPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recording);
        _cutOut.create();

        _viewHolder = new ViewHolder(this);
        _viewHolder.setOnClickListener(this);
        // The flash button stays hidden until installPreview finds a camera with a flash.
        _viewHolder.setHasFlash(false); // before onResume()

        _intervalTimingFunction = _userPreferences.getIntervalTimeFunction();
        _stabilizationPoint = _userPreferences.getStabilizationPoint();
        _resolution = _userPreferences.getResolution();
        // Passed without a forced redraw, because the preview size is not known yet; the HUD draws
        // once onPreviewSizeChanged or a layout pass supplies it.
        _viewHolder.previewHudFragment.setResolution(_resolution, false);
        _viewHolder.previewHudFragment.setStabilizationPoint(_stabilizationPoint, false);
        _overlayTimer = new OverlayTimer(_viewHolder.overlay);
        _toaster = new Toaster(findViewById(R.id.toastTextView));

        // When preferences report isDamagedVersion, payment repair is attempted before the pro
        // state is reloaded below.
        if (_userPreferences.isDamagedVersion())
        {
            _userPreferences.hasPro();
            DamagedVersionFixer.tryFixPayment(this);
        }

        reloadProEffects();
        reloadModeTexts();

        // When permissions are missing, setup continues in onRequestPermissionsResult instead.
        _haveAllPermissions = PermissionsChecker.areRequiredPermissionsGranted(this);
        if (!_haveAllPermissions)
            PermissionsChecker.requestRequiredPermissions(this);
        else
            onCreateWithPermissions();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        _cutOut.attach();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        _cutOut.detach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Re-checks every required permission rather than reading grantResults, so a partial grant
        // counts as a refusal.
        _haveAllPermissions = PermissionsChecker.areRequiredPermissionsGranted(this);

        if (_haveAllPermissions)
            onCreateWithPermissions();
        else
            _toaster.toast("Please grant all required permissions.");
    }

    private void onCreateWithPermissions()
    {
        // The counter advances each time setup completes with permissions. On run 1 the tutorial
        // opens instead of the camera, and on run 5 the rating dialog is shown after the preview
        // is installed.
        int runNumber = _userPreferences.increaseRunNumber();

        if (runNumber == 1)
            openTutorialActivity();
        else
        {
            installPreview();

            if (runNumber == 5)
                RateAppDialog.show(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Also covers returning from the tutorial and a grant that arrived while paused. After
        // onCreate installed the preview, the flag check prevents a second install.
        if (_haveAllPermissions && !_isPreviewInstalled)
            installPreview();

        reloadProEffects();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Releases the camera whenever the screen leaves the foreground. A burst in progress is
        // stopped first, so the screen comes back ready to record.
        if (_isPreviewInstalled)
        {
            if (_burstFramesWriter != null)
                stopRecording();
            uninstallPreview();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The preview is normally already removed in onPause; the check avoids the
        // IllegalStateException that uninstallPreview throws otherwise.
        if (_isPreviewInstalled)
            uninstallPreview();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches by the clicked view's identity. Every view tested here was registered in
        // ViewHolder.setOnClickListener.
        if (view == _viewHolder.recordButton)
            startRecording();
        else if (view == _viewHolder.toggleFlashButton)
            toggleFlash();
        else if (view == _viewHolder.changeTimingFunctionButton)
            openPicker(PICKER_TYPE_INTERVAL_TIME_FUNC);
        else if (view == _viewHolder.changeResolutionButton)
            openPicker(PICKER_TYPE_RESOLUTION);
        else if (view == _viewHolder.changeStabilizationPointButton)
            openPicker(PICKER_TYPE_STABILIZATION_POINT);
        else if (view == _viewHolder.openTutorialButton)
            openTutorialActivity();
        else if (view == _viewHolder.buyProButton)
            openBuyProActivity();
        else if (view == _viewHolder.changeCameraButton)
            changeCamera();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open picker first and only leaves the screen when no picker is showing.
        if (_viewHolder.pickerListFragment.isOpened())
            _viewHolder.pickerListFragment.hide();
        else
            finish();
    }

    private void startRecording()
    {
        // Ignored without a preview or while a burst is already running.
        if (_isPreviewInstalled && !_previewView.isRecording())
        {
            _viewHolder.setRecordButtonEnabled(false);
            _viewHolder.setModeButtonsVisibility(View.GONE);
            _overlayTimer.start();
            // Keeps the display awake for the burst; stopRecording clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The writer expects one frame per interval of the timing function. It is created
            // before the preview starts, so the first frame callback finds it.
            _burstFramesWriter = new BurstFramesWriter(
                    getApplicationContext(),
                    _intervalTimingFunction.intervals.length,
                    this);

            _previewView.startRecording(_intervalTimingFunction);
        }
    }

    private void stopRecording()
    {
        // Stops the preview only if it is still recording, then reverses each step of
        // startRecording.
        if (_previewView.isRecording())
            _previewView.stopRecording();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clearing the writer makes onFrameRecorded drop any frame that arrives afterwards.
        _burstFramesWriter = null;
        _overlayTimer.stop();
        _viewHolder.setRecordButtonEnabled(true);
        _viewHolder.setModeButtonsVisibility(View.VISIBLE);
    }

    private void toggleFlash()
    {
        // Flash is toggled only with a preview, outside a burst, on a camera that has a flash.
        if (_isPreviewInstalled && !_previewView.isRecording() && _hasCameraFlash)
        {
            // toggleFlash returns the new flash state, which picks the icon.
            boolean isFlashOn = CameraUtils.toggleFlash(_camera);
            reloadFlashIcon(isFlashOn);
        }
    }

    private void changeCamera()
    {
        if (!_isPreviewInstalled || _previewView.isRecording() || !_haveAllPermissions)
            return;

        // Cycles through cameras and wraps to 0. With two cameras the index goes 0, 1, 0. The
        // preview is then rebuilt around the newly opened device.
        _cameraIndex++;
        int numberOfCameras = Camera.getNumberOfCameras();

        if (_cameraIndex >= numberOfCameras)
            _cameraIndex = 0;

        uninstallPreview();
        installPreview();
    }

    @Override
    public void onAllFramesReady(){ stopRecording(); }

    @Override
    public void onWriterError(Exception e)
    {
        stopRecording();
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAllFramesWritten(String[] framePaths)
    {
        // An empty result opens nothing. Rotation is taken from the current camera index and
        // camera.
        if (framePaths.length > 0)
            openFinalizationActivity(
                    framePaths,
                    CameraUtils.getCameraPreviewRotation(getApplicationContext(), _cameraIndex, _camera),
                    true);
    }

    @Override
    public void onPreviewSizeChanged(int w, int h)
    {
        _viewHolder.previewHudFragment.setPreviewSize(w, h);
    }

    @Override
    public void onFrameRecorded(int id, int width, int height, byte[] data)
    {
        // Reads the field once, so the null check and the call use the same writer even if
        // stopRecording clears the field between them.
        BurstFramesWriter writer = _burstFramesWriter;
        if (writer != null)
        {
            writer.onFrameRecorded(id, width, height, data);
            _overlayTimer.notifyPhotoTaken();
        }
    }

    private void installPreview()
    {
        if (_isPreviewInstalled)
            throw new IllegalStateException("Preview is installed.");

        // A null camera leaves the flag false, so the next onResume tries again.
        _camera = openCurrentCamera();

        if (_camera != null)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            // Inserted at index 0 so the preview sits beneath the other children of previewLayout.
            _previewView = new CameraPreviewView(getApplicationContext(), _camera, _cameraIndex, _viewHolder.previewLayout, this);
            _viewHolder.previewLayout.addView(_previewView, 0, params);

            _hasCameraFlash = CameraUtils.hasFlash(this, _camera);
            _isPreviewInstalled = true;

            Log.d(TAG, "Preview installed.");
        }
        else
        {
            _hasCameraFlash = false;
        }

        // Every install shows or hides the flash button to match the new camera and resets its
        // icon to off.
        if (_hasCameraFlash)
        {
            _viewHolder.setHasFlash(true);
            reloadFlashIcon(false);
        }
        else
        {
            _viewHolder.setHasFlash(false);
        }
    }

    private void uninstallPreview()
    {
        if (!_isPreviewInstalled)
            throw new IllegalStateException("Preview is not installed.");

        // Removes every child of previewLayout, including the preview, then releases the camera so
        // it can be opened again.
        _viewHolder.previewLayout.removeAllViews();
        _camera.release();
        _isPreviewInstalled = false;
        Log.d(TAG, "Preview uninstalled.");
    }

    private Camera openCurrentCamera()
    {
        // Any failure to open or configure the camera yields null instead of an exception. A
        // camera that opened but failed to configure is released.
        Camera camera = null;
        try
        {
            camera = Camera.open(_cameraIndex);
            CameraUtils.setAutoFocus(camera);
            return camera;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Can not open camera.", e);
            if (camera != null)
                camera.release();
            return null;
        }
    }

    // Open activities

    private void openFinalizationActivity(String[] framePaths, int imageRotation, boolean deleteFiles)
    {
        // Passes the frame paths, the rotation and the deleteFiles flag under these extra keys.
        Intent i = new Intent(this, FinalizationActivity.class);
        i.putExtra("framePaths", framePaths);
        i.putExtra("rotation", imageRotation);
        i.putExtra("deleteFiles", deleteFiles);
        startActivity(i);
    }

    private void openTutorialActivity()
    {
        Intent i = new Intent(this, TutorialActivity.class);
        startActivity(i);
    }

    private void openBuyProActivity()
    {
        Intent i = new Intent(this, BuyProActivity.class);
        startActivity(i);
    }

    // Picker

    private void openPicker(int type)
    {
        // The pro state is read at open time and handed to the picker. Each handler stores the
        // choice, refreshes the button texts and persists all three modes.
        boolean hasPro = _userPreferences.hasPro();
        switch (type)
        {
            case PICKER_TYPE_INTERVAL_TIME_FUNC:
            {
                PickerListItem[] items = PickerListBuilder.createTimingFunctionList(this);
                PickerListFragment.PickerListHandler handler = new PickerListFragment.PickerListHandler()
                {
                    @Override
                    public void onPicked(PickerListItem item)
                    {
                        _intervalTimingFunction = IntervalTimingFunction.getById(item.value);
                        reloadModeTexts();
                        updateModes();
                    }
                };

                _viewHolder.pickerListFragment.open(hasPro, R.string.picker_pickIntervalTimingFunction, items, handler);

                break;
            }
            case PICKER_TYPE_STABILIZATION_POINT:
            {
                PickerListItem[] items = PickerListBuilder.createStabilizationPointList(this);
                PickerListFragment.PickerListHandler handler = new PickerListFragment.PickerListHandler()
                {
                    @Override
                    public void onPicked(PickerListItem item)
                    {
                        _stabilizationPoint = StabilizationPoint.getById(item.value);
                        // Stabilization and resolution choices also redraw the HUD at once; the
                        // timing function does not affect it.
                        _viewHolder.previewHudFragment.setStabilizationPoint(_stabilizationPoint, true);
                        reloadModeTexts();
                        updateModes();
                    }
                };

                _viewHolder.pickerListFragment.open(hasPro, R.string.picker_pickStabilizationPoint, items, handler);

                break;
            }
            case PICKER_TYPE_RESOLUTION:
            {
                PickerListItem[] items = PickerListBuilder.createResolutionList(this);
                PickerListFragment.PickerListHandler handler = new PickerListFragment.PickerListHandler()
                {
                    @Override
                    public void onPicked(PickerListItem item)
                    {
                        _resolution = Resolution.getById(item.value);
                        _viewHolder.previewHudFragment.setResolution(_resolution, true);
                        reloadModeTexts();
                        updateModes();
                    }
                };

                _viewHolder.pickerListFragment.open(hasPro, R.string.picker_pickResolution, items, handler);

                break;
            }
        }
    }

    private void reloadFlashIcon(boolean on)
    {
        _viewHolder.toggleFlashButton.setBackgroundResource(on ? R.drawable.icon_flash_enabled : R.drawable.icon_flash_disabled);
    }

    private void reloadProEffects()
    {
        boolean hasPro = _userPreferences.hasPro();
        _viewHolder.setHasPro(hasPro);
    }

    private void reloadModeTexts()
    {
        // Multi-line titles are flattened to one line for the button labels.
        _viewHolder.changeTimingFunctionButtonText.setText(removeNewLines(_intervalTimingFunction.getTitle(this)));
        _viewHolder.changeStabilizationPointButtonText.setText(_stabilizationPoint.titleResourceId);
        _viewHolder.changeResolutionButtonText.setText(removeNewLines(_resolution.getTitle(this)));
    }

    private String removeNewLines(String s)
    {
        return s.replace("\n", " ");
    }

    private void updateModes()
    {
        // Writes all three modes even when only one changed.
        _userPreferences.setIntervalTimeFunction(_intervalTimingFunction);
        _userPreferences.setStabilizationPoint(_stabilizationPoint);
        _userPreferences.setResolution(_resolution);
    }

    /**
     * Looks up the screen's views and fragments once, so it must be built after setContentView. It
     * also remembers the pro and flash states, so that showing the mode buttons again does not
     * reveal buttons that should stay hidden.
     */
    private static class ViewHolder
    {
        public LinearLayout changeTimingFunctionButton;
        public LinearLayout changeStabilizationPointButton;
        public LinearLayout changeResolutionButton;

        public View openTutorialButton;
        public View buyProButton;

        public TextView changeTimingFunctionButtonText;
        public TextView changeStabilizationPointButtonText;
        public TextView changeResolutionButtonText;

        public View overlay;

        public RelativeLayout previewLayout;

        public Button changeCameraButton;
        public Button recordButton;
        public Button toggleFlashButton;

        public TextView toastTextView;

        public PreviewHudFragment previewHudFragment;
        public PickerListFragment pickerListFragment;

        private boolean _hasPro;
        private boolean _hasFlash;

        public ViewHolder(FragmentActivity activity)
        {
            overlay = activity.findViewById(R.id.overlayView);
            recordButton = activity.findViewById(R.id.recordButton);
            toggleFlashButton = activity.findViewById(R.id.toggleFlashButton);

            changeTimingFunctionButton = activity.findViewById(R.id.changeTimingFunctionButton);
            changeTimingFunctionButtonText = activity.findViewById(R.id.changeTimingFunctionButtonText);

            changeResolutionButton = activity.findViewById(R.id.changeResolutionButton);
            changeResolutionButtonText = activity.findViewById(R.id.changeResolutionButtonText);

            changeStabilizationPointButton = activity.findViewById(R.id.changeStabilizationPointButton);
            changeStabilizationPointButtonText = activity.findViewById(R.id.changeStabilizationPointButtonText);

            openTutorialButton = activity.findViewById(R.id.openTutorialButton);
            buyProButton = activity.findViewById(R.id.buyProButton);

            previewLayout = activity.findViewById(R.id.previewLayout);
            changeCameraButton = activity.findViewById(R.id.changeCameraButton);

            toastTextView = activity.findViewById(R.id.toastTextView);

            FragmentManager fm = activity.getSupportFragmentManager();
            pickerListFragment = (PickerListFragment)fm.findFragmentById(R.id.pickerListFragment);
            // Both fragments come from the layout and are found by their container ids.
            previewHudFragment = (PreviewHudFragment)fm.findFragmentById(R.id.previewHudFragment);
        }

        public void setOnClickListener(View.OnClickListener listener)
        {
            recordButton.setOnClickListener(listener);
            changeTimingFunctionButton.setOnClickListener(listener);
            changeResolutionButton.setOnClickListener(listener);
            changeStabilizationPointButton.setOnClickListener(listener);
            toggleFlashButton.setOnClickListener(listener);
            changeCameraButton.setOnClickListener(listener);
            openTutorialButton.setOnClickListener(listener);
            buyProButton.setOnClickListener(listener);
        }

        public void setHasPro(boolean value)
        {
            _hasPro = value;
            buyProButton.setVisibility(value ? View.GONE : View.VISIBLE);
        }

        public void setHasFlash(boolean value)
        {
            _hasFlash = value;
            toggleFlashButton.setVisibility(value ? View.VISIBLE : View.GONE);
        }

        public void setRecordButtonEnabled(boolean value){ recordButton.setEnabled(value); }

        public void setModeButtonsVisibility(int value)
        {
            changeTimingFunctionButton.setVisibility(value);
            changeResolutionButton.setVisibility(value);
            changeStabilizationPointButton.setVisibility(value);

            changeCameraButton.setVisibility(value);
            openTutorialButton.setVisibility(value);
            // For example, with pro owned, restoring VISIBLE after a burst keeps the buy button
            // GONE, and without a flash the flash button also stays GONE.
            buyProButton.setVisibility(_hasPro ? View.GONE : value);
            toggleFlashButton.setVisibility(_hasFlash ? value : View.GONE);
        }
    }
}
