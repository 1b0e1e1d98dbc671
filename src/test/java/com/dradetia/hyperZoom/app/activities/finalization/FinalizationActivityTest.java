/*
 * Runs the finalization screen on real JPEG frames and checks what it produces. The preview MP4 is
 * opened with jcodec to read its frame count, duration and size and to sample one pixel at the
 * watermark corner. View states, stored preferences, and Robolectric's records of started
 * activities and scanned files cover the rest. Each test writes its settings to preferences,
 * builds the activity with the extras the camera screen sends, then waits on the main looper until
 * the expected state appears, since the work finishes in background tasks.
 */
package com.dradetia.hyperZoom.app.activities.finalization;

import static com.dradetia.hyperZoom.AppTestSupport.app;
import static com.dradetia.hyperZoom.AppTestSupport.idle;
import static com.dradetia.hyperZoom.AppTestSupport.prefs;
import static com.dradetia.hyperZoom.AppTestSupport.waitFor;
import static com.dradetia.hyperZoom.AppTestSupport.writeFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.host.ShadowWindowVideoView;
import com.google.android.gms.ads.AdView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FinalizationActivityTest {

    private String[] _frames;

    @Before
    public void setUp() throws Exception {
        // The square 512×512 resolution; 6 frames, shaken by (4, 2) px each.
        prefs().edit().putInt("v1_resolution", 2000).commit();
        _frames = writeFrames(6, 320, 240, 4, 2);
        // As on a phone, the public folders lie in the external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /**
     * Starts finalization as the camera screen does.
     */
    private static FinalizationActivity start(String[] frames) {
        // setup takes the activity through create to resume, which already starts processing; each
        // test waits for the results on its own.
        return Robolectric.buildActivity(FinalizationActivity.class, intent(frames)).setup().get();
    }

    private static Intent intent(String[] frames) {
        Intent intent = new Intent(app(), FinalizationActivity.class);
        // With deleteFiles true the screen deletes the frames when it leaves for good, which the
        // recreation test checks; rotation 0 leaves the frames as written.
        intent.putExtra("framePaths", frames);
        intent.putExtra("rotation", 0);
        intent.putExtra("deleteFiles", true);
        return intent;
    }

    private static void waitForPreview(FinalizationActivity activity, Uri previous) throws Exception {
        // A previous of null accepts the first URI, since equals(null) is false; otherwise the
        // view must hold a URI different from the previous render's, so a stale preview cannot
        // satisfy the wait.
        waitFor(() -> activity.findViewById(R.id.previewSection).getVisibility() == View.VISIBLE
                && video(activity) != null && !video(activity).equals(previous));
    }

    private static Uri video(FinalizationActivity activity) {
        // Reads the URI last given to the preview video view, through its host shadow.
        return ((ShadowWindowVideoView) Shadow.extract(activity.findViewById(R.id.previewVideo))).getVideoUri();
    }

    private static DemuxerTrackMeta meta(Uri video) throws Exception {
        // The first video track's meta holds the frame count, duration and picture size the tests
        // compare.
        try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(video.getPath()))) {
            return MP4Demuxer.createMP4Demuxer(channel).getVideoTracks().get(0).getMeta();
        }
    }

    /**
     * The luma of the first frame at the watermark's place, the bottom right corner.
     */
    private static int watermarkLuma(Uri video) throws Exception {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(video.getPath()))) {
            Picture picture = FrameGrab.createFrameGrab(channel).getNativeFrame();
            // Plane 0 is luma; the index picks row 488, column 440, near the bottom right, where
            // FinalRenderer draws a watermark a quarter of the width wide, 128 px at 512. jcodec
            // stores samples minus 128, so adding 128 gives 0 to 255, and a value above 200 means
            // the bright watermark rather than the dark scene.
            return picture.getPlaneData(0)[488 * picture.getPlaneWidth(0) + 440] + 128;
        }
    }

    private static String text(FinalizationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pick(FinalizationActivity activity, int buttonId, int position) {
        activity.findViewById(buttonId).performClick();
        // The idle lets the picker lay out its rows; before that, findViewHolderForAdapterPosition
        // has no holder to return.
        idle();
        RecyclerView recycler = activity.findViewById(R.id.pickerListRecycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void previewShowsShakeAndPlaysAWatermarkedLoopWithAnAd() throws Exception {
        FinalizationActivity activity = start(_frames);
        waitForPreview(activity, null);

        // matches requires the whole text to fit the pattern, so the shake label carries nothing
        // else.
        Matcher shake = Pattern.compile("Camera shake: (\\d+)%").matcher(text(activity, R.id.processingCameraShakeText));
        assertTrue(shake.matches());
        int percent = Integer.parseInt(shake.group(1));
        assertTrue(percent > 0 && percent < 100);
        // The expected face uses the thresholds below 18 for smile, below 36 for meh, and sad
        // otherwise; for example, 20% expects meh. Icons are compared by their top-left pixel,
        // since the decoded and the displayed bitmaps are different objects.
        int face = percent < 18 ? R.drawable.icon_face_smile : percent < 36 ? R.drawable.icon_face_meh : R.drawable.icon_face_sad;
        ImageView icon = activity.findViewById(R.id.processingCameraShakeIcon);
        assertEquals(BitmapFactory.decodeResource(app().getResources(), face).getPixel(0, 0),
                ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0));

        DemuxerTrackMeta meta = meta(video(activity));
        // Six frames giving 18 encoded frames means three loops by default, and 18/15 s, or 1.2 s,
        // means 15 fps. At 512×512 the preview is not downscaled, because 720 / 512 exceeds 1 and
        // FinalRenderer caps its scale at 1.
        assertEquals(18, meta.getTotalFrames());
        assertEquals(18 / 15.0, meta.getTotalDuration(), 0.01);
        assertEquals(512, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(512, meta.getVideoCodecMeta().getSize().getHeight());
        assertTrue(watermarkLuma(video(activity)) > 200);
        assertEquals("15 fps", text(activity, R.id.previewChangeSpeedButtonText));

        AdView ad = activity.findViewById(R.id.previewAd);
        // containsAll lets the request carry other keywords besides these four.
        assertTrue(ad.getRequest().getKeywords().containsAll(Arrays.asList("photo", "video", "filters", "camera")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewAdBox).getVisibility());
    }

    @Test
    public void proHasNeitherWatermarkNorAd() throws Exception {
        // The flag is stored before start, so the screen reads pro when it is created.
        prefs().edit().putInt("v1_has_pro", 1000).commit();
        FinalizationActivity activity = start(_frames);
        waitForPreview(activity, null);

        // With pro, the same corner shows the dark scene, so its luma stays under 200, and no ad
        // request is ever built.
        assertTrue(watermarkLuma(video(activity)) < 200);
        assertEquals(View.GONE, activity.findViewById(R.id.previewAdBox).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.previewRemoveWatermarkButton).getVisibility());
        assertNull(((AdView) activity.findViewById(R.id.previewAd)).getRequest());
    }

    @Test
    public void fpsAndLoopsPicksRenderAgainAndAreSaved() throws Exception {
        FinalizationActivity activity = start(_frames);
        waitForPreview(activity, null);
        Uri first = video(activity);

        // Position 0 of the speed picker is 10 fps: the same 18 frames then last 1.8 s, and the
        // choice is stored under v1_fps.
        pick(activity, R.id.previewChangeSpeedButton, 0);
        waitForPreview(activity, first);
        assertEquals(18 / 10.0, meta(video(activity)).getTotalDuration(), 0.01);
        assertEquals(10, prefs().getInt("v1_fps", 0));
        assertEquals("10 fps", text(activity, R.id.previewChangeSpeedButtonText));
        Uri second = video(activity);

        // Position 0 of the loops picker is one loop, which plays the 6 frames once; waiting for a
        // URI other than second proves that a new render happened.
        pick(activity, R.id.previewChangeLoopsButton, 0);
        waitForPreview(activity, second);
        assertEquals(6, meta(video(activity)).getTotalFrames());
        assertEquals(1, prefs().getInt("v1_loops", 0));
    }

    @Test
    public void saveCopiesTheMovieToDcimAndOpensTheViewer() throws Exception {
        FinalizationActivity activity = start(_frames);
        waitForPreview(activity, null);

        activity.findViewById(R.id.previewSaveMovieButton).performClick();
        // Saving counts as done once the button turns disabled.
        waitFor(() -> !activity.findViewById(R.id.previewSaveMovieButton).isEnabled());

        // There must be exactly one file under DCIM/HyperZoom, holding the preview's 18 frames.
        // The media scanner must have its path, and the viewer must be opened through a content
        // URI of the app's provider.
        File[] movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "HyperZoom").listFiles();
        assertEquals(1, movies.length);
        assertEquals(18, meta(Uri.fromFile(movies[0])).getTotalFrames());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(movies[0].getAbsolutePath()));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("com.dradetia.hyperzoom.provider", viewer.getData().getAuthority());
    }

    @Test
    public void backWhileRunningInterruptsThenLeaves() throws Exception {
        // Five loops of twelve frames take long enough to be interrupted.
        prefs().edit().putInt("v1_loops", 5).commit();
        FinalizationActivity activity = start(writeFrames(12, 320, 240, 4, 2));
        // Back pressed right after start lands while 60 frames, 12 × 5, are still rendering. The
        // first press only interrupts and keeps the screen open; once the progress bar is gone, a
        // second press finishes it.
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.processingProgressBar).getVisibility() == View.GONE);

        assertEquals("Interrupted", text(activity, R.id.processingTitle));
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheFramesThatLeavingDeletes() throws Exception {
        ActivityController<FinalizationActivity> controller = Robolectric.buildActivity(FinalizationActivity.class, intent(_frames)).setup();
        // recreate destroys and rebuilds the activity, and the frames must survive for the new
        // instance to render its preview; a destroy without recreation must then delete them.
        controller.recreate();
        waitForPreview(controller.get(), null);
        assertTrue(new File(_frames[0]).exists());

        controller.pause().stop().destroy();
        assertTrue(!new File(_frames[0]).exists());
    }

    @Test
    public void missingFrameShowsTheError() throws Exception {
        String[] frames = _frames.clone();
        // With the fourth frame's file deleted, reading fails part way, so the screen must show
        // Error with some subtitle text and hide its progress bar.
        assertTrue(new File(frames[3]).delete());
        FinalizationActivity activity = start(frames);
        waitFor(() -> activity.findViewById(R.id.processingProgressBar).getVisibility() == View.GONE);

        assertEquals("Error", text(activity, R.id.processingTitle));
        assertNotEquals("", text(activity, R.id.processingSubtitle));
    }
}
