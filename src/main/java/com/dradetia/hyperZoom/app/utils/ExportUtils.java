/*
 * Helpers for files the app exports: getNextMediaFile picks a new path under the public DCIM
 * folder, openDefaultViewer hands a file to whatever app views its MIME type, and addFileToGallery
 * asks the media scanner to index it. The two activity helpers log failures instead of throwing.
 */
package com.dradetia.hyperZoom.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class ExportUtils {
    private static final String TAG = ExportUtils.class.getName();

    public static File getNextMediaFile(String p_extension) throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dir = new File(dcim.getAbsoluteFile() + "/HyperZoom");
        boolean success = true;
        // Creates the HyperZoom folder and any missing parents; an existing directory counts as
        // success.
        if (!dir.isDirectory()) {
            success = dir.mkdirs();
        }
        if (!success) {
            throw new Exception(String.format("Cannot create directory %s", dir.getAbsolutePath()));
        }

        // Only the path is built and the file itself is not created; the name is the current time
        // in milliseconds plus the extension, such as <millis>.mp4.
        String fileName = String.format("%d.%s", System.currentTimeMillis(), p_extension);
        File mediaFile = new File(dir, fileName);
        return mediaFile;
    }

    public static void openDefaultViewer(Activity p_activity, File p_file, String p_mimeType) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(p_activity, p_activity.getPackageName() + ".provider", p_file);
            }
            else {
                fileUri = Uri.fromFile(p_file);
            }
            intent.setDataAndType(fileUri, p_mimeType);
            // Lets the receiving app read the content URI without holding a storage permission
            // itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            p_activity.startActivity(intent);
        }
        catch (Exception ex) {
            Log.e(TAG, "Can not start default viewer.", ex);
        }
    }

    public static void addFileToGallery(Activity p_activity, File p_file)
    {
        try {
            // Scanning makes the file show up in gallery apps; the MIME type is passed as null so
            // the scanner infers it from the extension, and the completion callback does nothing.
            MediaScannerConnection.scanFile(p_activity,
                    new String[] { p_file.getAbsolutePath() },
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }
        catch (Exception ex) {
            Log.e(TAG, "Can not add file to gallery.", ex);
        }
    }
}
