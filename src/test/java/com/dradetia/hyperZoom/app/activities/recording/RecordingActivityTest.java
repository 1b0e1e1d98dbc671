/*
 * Drives RecordingActivity under Robolectric through a refused permission, the first-run tutorial,
 * the rate prompt, the pickers, the HUD layout, flash and camera switching, a recorded burst,
 * leaving during a burst, back handling and restoring a pro purchase. Most tests launch through
 * start, which first writes the count of previous runs to the v1_run_number preference, because
 * the tests get a tutorial, a preview or a rate dialog depending on that count. Picks are checked
 * both on screen and in the v1_ preferences they are saved to. The stub billing store keeps owned
 * purchases in a static list, so tearDown empties it after every test so that one test's purchase
 * does not reach the next.
 */
package com.dradetia.hyperZoom.app.activities.recording;

import static com.dradetia.hyperZoom.AppTestSupport.addCameras;
import static com.dradetia.hyperZoom.AppTestSupport.app;
import static com.dradetia.hyperZoom.AppTestSupport.grantPermissions;
import static com.dradetia.hyperZoom.AppTestSupport.idle;
import static com.dradetia.hyperZoom.AppTestSupport.prefs;
import static com.dradetia.hyperZoom.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.app.activities.common.PickerListAdapter;
import com.dradetia.hyperZoom.app.activities.common.PickerListFragment;
import com.dradetia.hyperZoom.app.activities.finalization.FinalizationActivity;
import com.dradetia.hyperZoom.app.activities.tutorial.TutorialActivity;
import com.dradetia.hyperZoom.app.utils.LinkUtils;
import com.dradetia.hyperZoom.app.utils.RateAppDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    @Before
    public void setUp() {
        addCameras();
    }

    @After
    public void tearDown() {
        // Called with no skus, the stub clears its static owned list, so the pro purchase set in
        // damagedProFlagRestoresPurchasesAtStart is gone before the next test runs.
        BillingClient.setOwnedForTest();
    }

    private static RecordingActivity start(int previousRuns) {
        // commit writes synchronously before the activity is built, so the activity sees the count
        // when it starts; the tests pass 0 for a first run, 1 for a later run and 4 for the run
        // that shows the rate dialog.
        prefs().edit().putInt("v1_run_number", previousRuns).commit();
        // ActivityController.setup takes the activity through create, start, postCreate, resume
        // and visible in one call.
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        idle();
        return activity;
    }

    private static Camera camera(RecordingActivity activity) {
        // The activity's private _camera field is read by reflection so the tests check the same
        // Camera object the activity drives, both its flash mode and its Robolectric shadow.
        return ReflectionHelpers.getField(activity, "_camera");
    }

    private static String text(RecordingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView.ViewHolder pickerItem(RecordingActivity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.pickerListRecycler);
        // RecyclerView only binds view holders for rows that are laid out, and
        // findViewHolderForAdapterPosition returns null for any other row, so without the scroll a
        // far row such as position 5 could come back null.
        recycler.scrollToPosition(position);
        idle();
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /**
     * Opens a picker with its button, then clicks the row at position; the tests pass 1 to take
     * each picker's second row.
     */
    private static void pick(RecordingActivity activity, int buttonId, int position) {
        activity.findViewById(buttonId).performClick();
        idle();
        pickerItem(activity, position).itemView.performClick();
        idle();
    }

    private static ViewGroup.MarginLayoutParams params(RecordingActivity activity, int id) {
        return (ViewGroup.MarginLayoutParams) activity.findViewById(id).getLayoutParams();
    }

    @Test
    public void refusedPermissionsShowTheToast() {
        RecordingActivity activity = start(0);
        // Request code 50 with a single denied CAMERA result; the run count written by start(0)
        // must still read 0 afterwards, so a refused start is not counted as a run.
        activity.onRequestPermissionsResult(50, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Please grant all required permissions.", text(activity, R.id.toastTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toastTextView).getVisibility());
        assertEquals(0, prefs().getInt("v1_run_number", 0));
    }

    @Test
    public void firstRunOpensTheTutorialAndLaterRunsThePreview() {
        grantPermissions();
        RecordingActivity first = start(0);
        // getNextStartedActivity removes and returns the oldest intent the activity started, so a
        // first run must have started the tutorial.
        assertEquals(TutorialActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        RecordingActivity later = start(1);
        assertTrue(((ViewGroup) later.findViewById(R.id.previewLayout)).getChildAt(0) instanceof CameraPreviewView);
        assertTrue(((ShadowCamera) shadowOf(camera(later))).isPreviewing());
        assertEquals(View.VISIBLE, later.findViewById(R.id.toggleFlashButton).getVisibility());
        // With one previous run, no rate dialog has been shown.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fifthRunShowsTheRateDialog() {
        grantPermissions();
        RecordingActivity activity = start(4);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Without a store app, Yes falls back to the store's web page.
        shadowOf(app()).checkActivities(true);
        // A made-up browser activity that handles VIEW intents for http URIs, giving the web
        // fallback somewhere to resolve.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("http://play.google.com/store/apps/details?id=com.example.hyperzoom",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // With one, Yes opens the store itself.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // The same made-up activity now also handles market: URIs, so the store link resolves and
        // no fallback is needed.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, market);
        // A second dialog is opened directly rather than by launching the activity again.
        RateAppDialog.show(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.example.hyperzoom", shadowOf(activity).getNextStartedActivity().getData().toString());
        LinkUtils.openMoreApps(activity);
        // The more-apps link uses the same market: scheme, here as a search query.
        assertEquals("market://search?q=pub:\"exampledev\"", shadowOf(activity).getNextStartedActivity().getData().toString());

        RateAppDialog.show(activity);
        AlertDialog later = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The intents started above have already been taken off the queue by
        // getNextStartedActivity, so null here shows that the negative button only closed the
        // dialog and started nothing.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(later.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void timingPickerSavesThePickAndLocksProItems() {
        grantPermissions();
        RecordingActivity activity = start(1);
        activity.findViewById(R.id.changeTimingFunctionButton).performClick();
        idle();
        assertEquals("Interval timing", text(activity, R.id.pickerListTitle));

        // With no pro purchase set up, the row at position 5 is locked: disabled and showing the
        // pro icon, while the row at position 4 stays enabled.
        PickerListAdapter.ViewHolder locked = (PickerListAdapter.ViewHolder) pickerItem(activity, 5);
        assertFalse(locked.item.isEnabled());
        assertEquals(View.VISIBLE, locked.itemProIcon.getVisibility());

        PickerListAdapter.ViewHolder free = (PickerListAdapter.ViewHolder) pickerItem(activity, 4);
        assertTrue(free.item.isEnabled());
        // That free row is the linear 8-frame, 500 ms function, whose id 2001 is what gets saved.
        free.item.performClick();

        assertEquals("Linear 8 frames, 500 ms", text(activity, R.id.changeTimingFunctionButtonText));
        assertEquals(2001, prefs().getInt("v1_timing_function", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.pickerListFragment).getVisibility());
    }

    @Test
    public void pickerAddedToAContainerBringsItsOwnView() {
        // Starts without permissions granted, since only the picker fragment itself is under test
        // here.
        RecordingActivity activity = start(0);
        PickerListFragment picker = new PickerListFragment();
        // commitNow runs the transaction synchronously, so the fragment's view is created and
        // attached before the assertion.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.previewLayout, picker).commitNow();

        assertEquals(activity.findViewById(R.id.previewLayout), picker.getView().getParent());
    }

    @Test
    public void resolutionAndPointPicksMoveTheHud() {
        grantPermissions();
        RecordingActivity activity = start(1);
        // The fragment's root is the HUD container.
        View container = activity.findViewById(R.id.previewHudFragment);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The point marker stays hidden until a stabilization point is picked.
        assertEquals(View.GONE, activity.findViewById(R.id.viewfinder).getVisibility());
        // The story frame is 9:16.
        assertEquals(16 / 9f, (float) params(activity, R.id.hudFrameLeft).height / params(activity, R.id.hudFrameTop).width, 0.02);

        // The second resolution row is the square 512×512 one, stored by id 2000, so the top bar's
        // width must equal the left bar's height.
        pick(activity, R.id.changeResolutionButton, 1);
        assertEquals("Square 512×512", text(activity, R.id.changeResolutionButtonText));
        assertEquals(2000, prefs().getInt("v1_resolution", 0));
        ViewGroup.MarginLayoutParams top = params(activity, R.id.hudFrameTop);
        ViewGroup.MarginLayoutParams left = params(activity, R.id.hudFrameLeft);
        assertEquals(top.width, left.height);
        // The frame sits in the middle of the preview.
        assertEquals(container.getWidth() / 2f, top.leftMargin + top.width / 2f, 1);

        // The second point row is Center, id 2000; picking it shows the marker, whose centre must
        // match the frame's centre within one pixel on both axes.
        pick(activity, R.id.changeStabilizationPointButton, 1);
        assertEquals("Center", text(activity, R.id.changeStabilizationPointButtonText));
        assertEquals(2000, prefs().getInt("v1_stab_point", 0));
        ViewGroup.MarginLayoutParams marker = params(activity, R.id.viewfinder);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewfinder).getVisibility());
        assertEquals(top.leftMargin + top.width / 2f, marker.leftMargin + marker.width / 2f, 1);
        assertEquals(top.topMargin + left.height / 2f, marker.topMargin + marker.height / 2f, 1);
    }

    @Test
    public void flashTogglesTheTorchAndSwitchChangesCamera() {
        grantPermissions();
        RecordingActivity activity = start(1);
        // The camera is read again through the field on each check, so each assertion sees the
        // flash mode after that click.
        activity.findViewById(R.id.toggleFlashButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        activity.findViewById(R.id.toggleFlashButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());

        activity.findViewById(R.id.changeCameraButton).performClick();
        idle();
        // ShadowCamera records the id of the camera opened last: 1 after the first switch and 0
        // after the second, so switching alternates between the two; with camera 1 open the flash
        // button is hidden.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, activity.findViewById(R.id.toggleFlashButton).getVisibility());
        activity.findViewById(R.id.changeCameraButton).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void recordedBurstOpensFinalizationWithTheFrames() throws Exception {
        grantPermissions();
        // Timing function 1000 is stored before start so the burst uses it; this test expects
        // eight frames from it.
        prefs().edit().putInt("v1_timing_function", 1000).commit();
        RecordingActivity activity = start(1);
        ShadowCamera camera = shadowOf(camera(activity));
        // An NV21 frame for 640×480 holds 640×480 luma bytes plus half as many chroma bytes:
        // 307200 + 153600 = 460800. The i*7 pattern, cut to a byte, keeps the image from being
        // blank.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i * 7);
        }

        activity.findViewById(R.id.recordButton).performClick();
        assertFalse(activity.findViewById(R.id.recordButton).isEnabled());
        // Each poll feeds the same frame to the preview callback until an activity has been
        // started; peekNextStartedActivity leaves that intent in the queue for
        // getNextStartedActivity below.
        waitFor(() -> {
            camera.invokePreviewCallback(nv21);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinalizationActivity.class.getName(), intent.getComponent().getClassName());
        // The extras carry rotation 90 and eight frame paths, and each path must decode to a
        // bitmap as wide as the 640-pixel preview.
        assertEquals(90, intent.getIntExtra("rotation", -1));
        String[] paths = intent.getStringArrayExtra("framePaths");
        assertEquals(8, paths.length);
        for (String path : paths) {
            Bitmap frame = BitmapFactory.decodeFile(path);
            assertNotNull(frame);
            assertEquals(640, frame.getWidth());
        }
        // The record button, disabled while the burst ran, is enabled again once it has ended.
        assertTrue(activity.findViewById(R.id.recordButton).isEnabled());
    }

    @Test
    public void leavingDuringABurstStopsItAndTheScreenComesBackReady() {
        grantPermissions();
        prefs().edit().putInt("v1_run_number", 1).commit();
        // Built here rather than through start because the controller is needed to pause and
        // resume the activity during the burst.
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity activity = controller.get();
        activity.findViewById(R.id.recordButton).performClick();

        controller.pause().resume();
        idle();
        assertTrue(activity.findViewById(R.id.recordButton).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.changeResolutionButton).getVisibility());
        // Masking with FLAG_KEEP_SCREEN_ON gives 0 only if the flag has been cleared from the
        // window.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void backClosesAnOpenPickerFirst() {
        grantPermissions();
        RecordingActivity activity = start(1);
        activity.findViewById(R.id.changeResolutionButton).performClick();
        // The first back only hides the open picker; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.pickerListFragment).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void damagedProFlagRestoresPurchasesAtStart() {
        // The stub store reports pro as owned but not yet acknowledged, while v1_has_pro holds 1
        // rather than the 1000 expected afterwards.
        BillingClient.setOwnedForTest("pro");
        prefs().edit().putInt("v1_has_pro", 1).commit();
        grantPermissions();
        start(1);
        idle();

        // A new client sees the same purchase because the stub's owned list is static; its
        // acknowledged flag was set during start, and the preference then reads 1000.
        assertTrue(BillingClient.newBuilder(app()).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0).isAcknowledged());
        assertEquals(1000, prefs().getInt("v1_has_pro", 0));
    }
}
