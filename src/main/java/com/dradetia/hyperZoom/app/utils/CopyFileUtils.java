/*
 * Copies one file's bytes to another path in 1 KB chunks, overwriting the destination; the nested
 * try blocks close the output and then the input even when opening the output or copying throws.
 */
package com.dradetia.hyperZoom.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFileUtils {
    public static void copy(File p_src, File p_dest) throws IOException {
        InputStream in = new FileInputStream(p_src);
        try {
            OutputStream out = new FileOutputStream(p_dest);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
