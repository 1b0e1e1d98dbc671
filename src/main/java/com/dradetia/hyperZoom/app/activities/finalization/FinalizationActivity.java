/*
 * Renders captured frames into a preview movie, plays it in a loop, and on request renders again
 * and saves the result to the gallery. Frame paths, rotation and a delete flag come from the
 * launching intent. Frame rate, loop count, resolution and stabilization point come from user
 * preferences. A FinalizeAsyncTask does the rendering and calls back with progress, a camera-shake
 * score, a failure or the result file. The stage field records which step is under way and decides
 * whether a finished task is previewed or exported. Changing speed, loop count or pro status
 * starts a new preview render, and every task gets the same task cache.
 */
package com.dradetia.hyperZoom.app.activities.finalization;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdView;
import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.app.activities.buyPro.BuyProActivity;
import com.dradetia.hyperZoom.app.activities.common.PickerListBuilder;
import com.dradetia.hyperZoom.app.activities.common.PickerListFragment;
import com.dradetia.hyperZoom.app.activities.common.PickerListItem;
import com.dradetia.hyperZoom.app.model.Fps;
import com.dradetia.hyperZoom.app.model.Loops;
import com.dradetia.hyperZoom.app.utils.CopyFileUtils;
import com.dradetia.hyperZoom.app.utils.CutOutManager;
import com.dradetia.hyperZoom.app.utils.ExportUtils;
import com.dradetia.hyperZoom.app.utils.UserPreferences;
import com.dradetia.hyperZoom.renderer.FramesReader;

import java.io.File;
import java.util.Locale;

public class FinalizationActivity extends FragmentActivity implements View.OnClickListener, FinalizeAsyncTask.FinalizeListener {

    private static final String TAG = FinalizationActivity.class.getName();

    /**
     * Its create, attach and detach calls follow the matching activity lifecycle steps below.
     */
    private final CutOutManager _cutOut = new CutOutManager(this, R.id.safeArea);
    private final UserPreferences _userPreferences = new UserPreferences(this);

    /**
     * Set to PROCESSING or EXPORTING when a task starts and to PROCESSED or FAILED when it reports
     * back; onResume and onFinalizationDone read it.
     */
    private FinalizationStage _stage;
    private ViewHolder _viewHolder;

    private String[] _framePaths;
    /**
     * Taken from the intent; when false, onDestroy deletes neither the frames nor the rendered
     * file.
     */
    private boolean _deleteFiles;
    private int _rotation;
    private boolean _hasPro;

    /**
     * Non-null while a render runs; cleared on done, failure, cancel or destroy. cancelOrFinish
     * uses it to choose between cancelling and leaving.
     */
    private FinalizeAsyncTask _task;
    /**
     * The last rendered movie, which the preview plays and the export copies.
     */
    private File _tempFile;
    /**
     * Created once for the activity and handed to every task it starts.
     */
    private FinalizeAsyncTask.FinalizeTaskCache _finalizeTaskCache;
    private Fps _fps;
    private Loops _loops;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finalization);
        _cutOut.create();

        _framePaths = getIntent().getStringArrayExtra("framePaths");
        _rotation = getIntent().getIntExtra("rotation", 0);
        _deleteFiles = getIntent().getBooleanExtra("deleteFiles", false);

        _viewHolder = new ViewHolder(this);
        _viewHolder.setOnClickListener(this);
        // Every time the view prepares a new source, the player is set to loop.
        _viewHolder.previewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });


        _hasPro = _userPreferences.hasPro();
        _fps = _userPreferences.getFps();
        _loops = _userPreferences.getLoops();
        _finalizeTaskCache = new FinalizeAsyncTask.FinalizeTaskCache();

        // Pro users get the watermark button and ad box hidden before the first render; other
        // users get the ad SDK started.
        reloadProEffects();
        if (!_hasPro)
            AdUtils.initialize(this, _viewHolder.previewAd);
        // The first render is always a preview.
        startFinalization(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean hasPro = _userPreferences.hasPro();
        // Pro status may have changed while the activity was in the background, for example
        // through BuyProActivity. A change reloads the pro effects and renders the preview again
        // with the watermark flag worked out anew. With no change, a finished preview is given its
        // video and started again.
        if (_hasPro != hasPro) {
            _hasPro = hasPro;
            reloadProEffects();
            startFinalization(true);
        } else if (_stage == FinalizationStage.PROCESSED) {
            reloadPreviewVideo();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        _cutOut.attach();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _cutOut.detach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running task is cancelled, so it stops before it reads frames deleted below.
        if (_task != null) {
            _task.cancel(false);
            _task = null;
        }

        // Frames and the rendered temp file are deleted only when the caller asked for it. The
        // frames stay while the activity is recreated, because the new one reads the same paths.
        if (_deleteFiles) {
            if (_framePaths != null && !isChangingConfigurations()) {
                for (String s : _framePaths) {
                    File f = new File(s);
                    if (f.exists()) {
                        f.delete();
                    }
                }

                _framePaths = null;
            }

            if (_tempFile != null && _tempFile.exists()) {
                _tempFile.delete();
                _tempFile = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picker; only when none is open does it cancel a running render
        // or leave.
        if (_viewHolder.pickerListFragment.isOpened()) {
            _viewHolder.pickerListFragment.hide();
        } else {
            cancelOrFinish();
        }
    }

    private void startFinalization(boolean isPreview) {
        // onFinalizationDone reads this stage to choose between showing the preview and exporting.
        _stage = isPreview ? FinalizationStage.PROCESSING : FinalizationStage.EXPORTING;

        // loading section
        _viewHolder.previewSection.setVisibility(View.GONE);
        _viewHolder.previewVideo.stopPlayback();
        // Resets the save controls, which a successful export disables and marks with a success
        // icon.
        _viewHolder.previewSaveMovieIcon.setEnabled(true);
        _viewHolder.previewSaveMovieButton.setEnabled(true);
        _viewHolder.previewSaveMovieIcon.setImageResource(R.drawable.icon_save);

        _viewHolder.processingSection.setVisibility(View.VISIBLE);
        _viewHolder.processingTitle.setText(isPreview ? R.string.finalization_processing : R.string.finalization_exporting);
        _viewHolder.processingSubtitle.setText(null);
        // INVISIBLE keeps the shake box's space in the layout until a score arrives.
        _viewHolder.processingCameraShake.setVisibility(View.INVISIBLE);
        _viewHolder.processingProgressBar.setProgress(0);
        _viewHolder.processingProgressBar.setVisibility(View.VISIBLE);

        // Each render gets a new reader over the same frame paths and rotation.
        FramesReader framesReader = new FramesReader(_framePaths, _rotation);
        // The third argument is the watermark flag, true for users without pro. The application
        // context is passed, not the activity.
        _task = new FinalizeAsyncTask(_finalizeTaskCache, isPreview, !_hasPro, _fps, _loops, getApplicationContext(), framesReader, _userPreferences.getResolution(), _userPreferences.getStabilizationPoint(), this);
        _task.execute();
    }

    @Override
    public void onFinalizationProgress(float progress) {
        // Callbacks can arrive after the activity starts finishing, so the UI is touched only
        // while it is alive.
        if (isAlive()){
            updatePercent(progress);
        }
    }

    @Override
    public void onFinalizationCameraShakeDetermined(float cameraShake) {
        // The score is shown only during a preview render, not during an export.
        if (isAlive() && _stage == FinalizationStage.PROCESSING) {
            String text = String.format(getString(R.string.finalization_cameraShake), Math.round(cameraShake * 100));
            int resourceId = R.drawable.icon_face_sad;

            // The checks run from the highest threshold down, so the lower one wins when both
            // hold. Below 0.18 gives a smile, 0.18 up to below 0.36 gives meh, and anything else
            // sad. For example, 0.25 is shown as 25 with the meh face.
            if (cameraShake < 0.36) {
                resourceId = R.drawable.icon_face_meh;
            }

            if (cameraShake < 0.18) {
                resourceId = R.drawable.icon_face_smile;
            }

            _viewHolder.processingCameraShake.setVisibility(View.VISIBLE);
            _viewHolder.processingCameraShakeText.setText(text);
            _viewHolder.processingCameraShakeIcon.setImageResource(resourceId);
        }
    }

    @Override
    public void onFinalizationFailed(Exception exception) {
        // Stage and task are updated even when the activity is no longer alive, so later reads see
        // that no task runs.
        _stage = FinalizationStage.FAILED;
        _task = null;

        if (isAlive()){
            _viewHolder.processingProgressBar.setVisibility(View.GONE);
            _viewHolder.processingCameraShake.setVisibility(View.INVISIBLE);
            // An InterruptedException is shown as an interruption with no detail; any other
            // exception shows its message.
            if (exception instanceof InterruptedException) {
                // interrupted
                _viewHolder.processingTitle.setText(R.string.finalization_interrupted);
                _viewHolder.processingSubtitle.setText(null);
            } else {
                // failed
                _viewHolder.processingTitle.setText(R.string.finalization_error);
                _viewHolder.processingSubtitle.setText(exception.getMessage());
            }
        }
    }

    @Override
    public void onFinalizationDone(File result) {
        // Read before the stage is overwritten with PROCESSED, because it decides whether this
        // result is exported or previewed.
        boolean isExport = _stage == FinalizationStage.EXPORTING;
        // Stored even when the activity is finishing, so onDestroy can still delete it when
        // deletion was requested.
        _tempFile = result;
        _stage = FinalizationStage.PROCESSED;
        _task = null;

        if (isAlive()) {
            _viewHolder.processingSection.setVisibility(View.GONE);
            _viewHolder.previewSection.setVisibility(View.VISIBLE);
            // The button labels follow the current fps and loops, which the pickers may have
            // changed.
            reloadModeTexts();

            if (isExport) {
                // export video
                exportMovieToGallery();
            } else {
                // show video preview
                reloadPreviewVideo();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == _viewHolder.doneButton) {
            // Done acts like back with no picker open: a running task is cancelled, otherwise the
            // activity finishes.
            cancelOrFinish();
        } else if (view == _viewHolder.previewChangeSpeedButton) {
            changeFps();
        } else if (view == _viewHolder.previewChangeLoopsButton) {
            changeLoops();
        }else if (view == _viewHolder.previewSaveMovieButton) {
            onSaveMoviePressed();
        } else if (view == _viewHolder.previewRemoveWatermarkButton) {
            openBuyPro();
        }
    }

    private void cancelOrFinish() {
        // The first press only cancels the running render and keeps the activity open; with no
        // task left, the next press finishes it.
        if (_task != null) {
            _task.cancel(false);
            _task = null;
        } else {
            finish();
        }
    }

    private void changeFps() {
        // The picker gets the current pro status, so pro-only rates show disabled.
        _viewHolder.pickerListFragment.open(_hasPro, R.string.picker_pickFps, PickerListBuilder.createFpsList(this), new PickerListFragment.PickerListHandler() {
            @Override
            public void onPicked(PickerListItem item) {

                // Only a different rate triggers work. Picking the current one just closes the
                // picker. A new rate is saved to preferences before the new preview starts.
                if (item.value != _fps.fps) {
                    _fps = Fps.getByFps(item.value);
                    _userPreferences.setFps(_fps);

                    startFinalization(true);
                }
            }
        });
    }

    private void changeLoops() {
        _viewHolder.pickerListFragment.open(_hasPro, R.string.picker_pickLoops, PickerListBuilder.createLoopsList(this), new PickerListFragment.PickerListHandler() {
            @Override
            public void onPicked(PickerListItem item) {

                // As with fps, only a different loop count is saved and rendered again.
                if (item.value != _loops.loops) {
                    _loops = Loops.getByLoops(item.value);
                    _userPreferences.setLoops(_loops);

                    startFinalization(true);
                }
            }
        });
    }

    private void onSaveMoviePressed() {
        // Saving renders again in export mode; once the task finishes, onFinalizationDone calls
        // exportMovieToGallery.
        startFinalization(false);
    }

    private void exportMovieToGallery() {
        try {
            // ExportUtils gives the target file for the copy, with the mp4 extension.
            File mediaFile = ExportUtils.getNextMediaFile("mp4");
            // The copy comes before the success icon and disabling the button. If it fails, the
            // error is shown, the button stays usable and the preview plays again.
            CopyFileUtils.copy(_tempFile, mediaFile);

            _viewHolder.previewSaveMovieIcon.setImageResource(R.drawable.icon_success);
            _viewHolder.previewSaveMovieButton.setEnabled(false);

            // After the copy, the file is added to the gallery and opened in the default viewer
            // for video/mp4.
            ExportUtils.addFileToGallery(this, mediaFile);
            ExportUtils.openDefaultViewer(this, mediaFile, "video/mp4");
        } catch (Exception e) {
            Log.e(TAG, "Error.", e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            reloadPreviewVideo();
        }
    }

    private void openBuyPro() {
        startActivity(new Intent(this, BuyProActivity.class));
    }

    private void updatePercent(float percentFraction) {
        // The fraction becomes a whole percent; for example, 0.456 rounds to 46 and is shown as
        // "46%". The English locale keeps the digit format fixed.
        int percent = Math.round(percentFraction * 100);
        String percentText = String.format(Locale.ENGLISH, "%d%%", percent);
        _viewHolder.processingSubtitle.setText(percentText);
        _viewHolder.processingProgressBar.setProgress(percent);
    }

    private void reloadPreviewVideo() {
        // Nothing plays when the rendered file no longer exists.
        if (_tempFile.exists()) {
            Uri uri = Uri.fromFile(_tempFile);
            _viewHolder.previewVideo.setVideoURI(uri);
            _viewHolder.previewVideo.requestFocus();
            _viewHolder.previewVideo.start();
        }
    }

    private void reloadProEffects() {
        // For pro users the watermark button and the ad box are hidden.
        if (_hasPro) {
            _viewHolder.previewRemoveWatermarkButton.setVisibility(View.GONE);
            _viewHolder.previewAdBox.setVisibility(View.GONE);
        }
    }

    private void reloadModeTexts() {
        _viewHolder.previewChangeSpeedButtonText.setText(_fps.getTitle(this));
        _viewHolder.previewChangeLoopsButtonText.setText(_loops.getTitle(this));
    }

    private boolean isAlive() {
        // Alive means neither finishing nor destroyed.
        return !isFinishing() && !isDestroyed();
    }

    /**
     * PROCESSING and EXPORTING while a preview or save render runs, PROCESSED after success,
     * FAILED after an error or interruption.
     */
    private enum FinalizationStage {
        PROCESSING,
        EXPORTING,
        PROCESSED,
        FAILED
    }

    /**
     * Looks up each view once from the activity's content, and the picker from the support
     * fragment manager, so it must be built after setContentView.
     */
    private static class ViewHolder {
        public Button doneButton;
        public View processingSection;
        public TextView processingTitle;
        public TextView processingSubtitle;
        public ProgressBar processingProgressBar;
        public View processingCameraShake;
        public TextView processingCameraShakeText;
        public ImageView processingCameraShakeIcon;
        public View previewSection;
        public View previewAdBox;
        public AdView previewAd;
        public VideoView previewVideo;
        public View previewChangeSpeedButton;
        public TextView previewChangeSpeedButtonText;
        public View previewChangeLoopsButton;
        public TextView previewChangeLoopsButtonText;
        public View previewSaveMovieButton;
        public ImageView previewSaveMovieIcon;
        public View previewRemoveWatermarkButton;
        public PickerListFragment pickerListFragment;

        public ViewHolder(FragmentActivity activity) {
            doneButton = activity.findViewById(R.id.doneButton);
            processingSection = activity.findViewById(R.id.processingSection);
            processingTitle = activity.findViewById(R.id.processingTitle);
            processingSubtitle = activity.findViewById(R.id.processingSubtitle);
            processingProgressBar = activity.findViewById(R.id.processingProgressBar);
            processingCameraShake = activity.findViewById(R.id.processingCameraShake);
            processingCameraShakeText = activity.findViewById(R.id.processingCameraShakeText);
            processingCameraShakeIcon = activity.findViewById(R.id.processingCameraShakeIcon);
            previewSection = activity.findViewById(R.id.previewSection);
            previewAdBox = activity.findViewById(R.id.previewAdBox);
            previewAd = activity.findViewById(R.id.previewAd);
            previewVideo = activity.findViewById(R.id.previewVideo);
            previewChangeSpeedButton = activity.findViewById(R.id.previewChangeSpeedButton);
            previewChangeSpeedButtonText = activity.findViewById(R.id.previewChangeSpeedButtonText);
            previewChangeLoopsButton = activity.findViewById(R.id.previewChangeLoopsButton);
            previewChangeLoopsButtonText = activity.findViewById(R.id.previewChangeLoopsButtonText);
            previewSaveMovieButton = activity.findViewById(R.id.previewSaveMovieButton);
            previewSaveMovieIcon = activity.findViewById(R.id.previewSaveMovieIcon);
            previewRemoveWatermarkButton = activity.findViewById(R.id.previewRemoveWatermarkButton);
            pickerListFragment = (PickerListFragment)activity.getSupportFragmentManager().findFragmentById(R.id.pickerListFragment);
        }

        /**
         * All five buttons share one listener, and onClick tells them apart by comparing view
         * identity.
         */
        public void setOnClickListener(View.OnClickListener listener) {
            doneButton.setOnClickListener(listener);
            previewChangeSpeedButton.setOnClickListener(listener);
            previewChangeLoopsButton.setOnClickListener(listener);
            previewSaveMovieButton.setOnClickListener(listener);
            previewRemoveWatermarkButton.setOnClickListener(listener);
        }
    }
}
