/*
 * Boots the app under Robolectric from a plain main method and fakes the device's cameras, torch
 * and flash feature. It then drives the launcher activity the way a first run goes: it grants what
 * the activity asks for, steps through any activity started before the camera screen, and comes
 * back to the camera screen. Each screen reached is dumped twice, as its visible texts on standard
 * output and as a PNG drawn from its window. main hands Host to JUnit so that its single test runs
 * inside Robolectric's runner and environment.
 */
package com.dradetia.hyperZoom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetia.hyperZoom.host.ShadowTorchCamera;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app under Robolectric, its host here, as Android starts it: the launcher activity of
 * the manifest. The host grants the permissions the app asks for, as a user tapping Allow, and has
 * a back camera with a torch and a front camera. It prints what each screen shows and saves a PNG
 * of it under target/. No test: run it with `mvn -q test-compile exec:exec`.
 */
public class StartApp {

    /**
     * Prints each failure's stack trace to standard error and exits 0 only when the test passed, 1
     * otherwise, so a shell or a Maven exec step sees the outcome.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void start() throws Exception {
            // This is the same device as AppTestSupport.addCameras: back camera id 0 mounted at 90
            // degrees, front id 1 at 270, a torch on id 0, and the flash feature reported by the
            // package manager.
            addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
            ShadowTorchCamera.addTorch(0);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

            // The package manager's launch intent names the manifest's launcher activity, and
            // launch resolves the class to build from that component.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            ActivityController<? extends Activity> camera = launch(launch);
            // Granting right after setup answers the permission request the activity made while
            // starting; if it asked for nothing, allowPermissions returns without any callback.
            allowPermissions(camera.get());

            // Robolectric records activities the camera screen starts instead of running them; the
            // first one recorded is shown as the tutorial, and null means none was started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // The camera screen is paused and stopped first, as when another activity covers
                // it, and restart and resume bring it back afterwards; the idle then runs what its
                // resume posted before its texts are read.
                camera.pause().stop();
                ActivityController<? extends Activity> first = launch(next);
                show("tutorial", first.get());
                // Back is pressed on the tutorial, and the controller then tears it down through
                // pause, stop and destroy.
                first.get().onBackPressed();
                first.pause().stop().destroy();
                camera.restart().resume();
                shadowOf(Looper.getMainLooper()).idle();
            }
            show("camera", camera.get());
        }

        private static void addCamera(int id, int facing, int orientation) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = orientation;
            ShadowCamera.addCameraInfo(id, info);
        }

        @SuppressWarnings("unchecked")
        private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
            // The cast is unchecked because Class.forName returns Class<?>.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, post-create, resume and visible, so
            // its views are attached; idling the main looper then runs the work it posted during
            // those steps.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller;
        }

        private static void allowPermissions(Activity activity) {
            // getLastRequestedPermission is null when the activity never called
            // requestPermissions, which leaves asked null and grants nothing.
            String[] asked = shadowOf(activity).getLastRequestedPermission() == null
                    ? null : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            if (asked == null) {
                return;
            }
            // Permissions are granted in the shadow application before the callback, so checks the
            // activity makes inside onRequestPermissionsResult already see them; the request code
            // is echoed from the recorded request, and every result is PERMISSION_GRANTED.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            int[] results = new int[asked.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
            shadowOf(Looper.getMainLooper()).idle();
        }

        private static void show(String name, Activity activity) throws Exception {
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + ") ==");
            printTexts(root);
            // The bitmap takes the decor view's laid-out size and the view draws itself into it;
            // the file is screen-<name>.png under target, relative to the working directory.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target", "screen-" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file.getAbsolutePath());
        }

        private static void printTexts(View view) {
            // isShown is false when the view or any ancestor is not visible, so a hidden subtree
            // is skipped whole.
            if (!view.isShown()) {
                return;
            }
            // Buttons extend TextView, so their labels print too; empty texts are skipped, and
            // newlines are replaced so each text stays on one output line.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
