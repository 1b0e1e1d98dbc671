/*
 * Helpers for the Robolectric tests: they reach the running application and its private
 * preferences file, set up the fake device, drive the main looper, and write JPEG frames of a
 * seeded scene to the cache directory. waitFor builds on idle, and writeFrames builds on scene and
 * writeJpeg. Together they let a test hand an activity real frame files that move by a known step,
 * then wait for work that finishes off the main thread.
 */
package com.dradetia.hyperZoom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;

import com.dradetia.hyperZoom.host.ShadowTorchCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the host's device (cameras, permissions), the app's stored settings, and
 * frames of a known scene.
 */
public class AppTestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // The file is named after the package and opened private; tests write settings such as
        // v1_resolution here before they start an activity.
        return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
    }

    public static void grantPermissions() {
        // Grants every listed permission at once, with no request dialog; the billing permission
        // is named by its string.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, "com.android.vending.BILLING");
    }

    /**
     * A back camera with a torch (id 0) and a front camera (id 1).
     */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The torch is added to the back camera only, while FEATURE_CAMERA_FLASH is set for the
        // whole device.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        ShadowTorchCamera.addTorch(0);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    public static void idle() {
        // Advances the main looper's clock by 100 ms and runs every task due by then, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 120 seconds of wall-clock time, and fail throws AssertionError, so the
        // loop stops there. Each pass idles the looper to deliver results posted from background
        // threads, then sleeps 10 ms to give those threads time to run.
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out.");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * A dark textured scene of random blocks, drawn at (x, y) on a black frame.
     */
    public static Bitmap scene(int width, int height, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        // The fixed seed 7 draws the same 150 blocks on every call, so two calls differ only by
        // the (x, y) shift.
        Random random = new Random(7);
        Paint paint = new Paint();
        for (int i = 0; i < 150; i++) {
            // Every channel stays below 160, which keeps the scene dark, and each block is 8 to 37
            // px on a side.
            paint.setColor(Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160)));
            // Subtracting 10 lets a block start up to 10 px past the top or left edge; blocks
            // pushed beyond the right or bottom edge are clipped by the canvas.
            float left = x + random.nextInt(width) - 10;
            float top = y + random.nextInt(height) - 10;
            canvas.drawRect(left, top, left + 8 + random.nextInt(30), top + 8 + random.nextInt(30), paint);
        }
        return bitmap;
    }

    /**
     * Writes count JPEG frames of the scene, each moved by (dx, dy) from the one before.
     */
    public static String[] writeFrames(int count, int width, int height, float dx, float dy) throws IOException {
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            // Frame i is shifted by i times the step; with (4, 2), the sixth frame, i = 5, sits at
            // (20, 10).
            paths[i] = writeJpeg(scene(width, height, dx * i, dy * i));
        }
        return paths;
    }

    public static String writeJpeg(Bitmap bitmap) throws IOException {
        // The temp file gets a unique name in the app's cache directory, and JPEG quality 95 keeps
        // compression loss low; the absolute path returned is what the tests put into the frame
        // intents.
        File file = File.createTempFile("frame-", ".jpg", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }
}
