/*
 * File helpers of the reader: the root folder for its cache, and reading a text file from assets.
 */
package ir.ac.zaldato.epubreader.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * The external cache folder when there is one, else the internal cache folder.
     */
    public static String createRootPath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null)
            dir = context.getCacheDir();
        return dir.getAbsolutePath();
    }

    /**
     * The asset's text in UTF-8, or null when it cannot be read.
     */
    public static String getFileFromAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString("utf-8");
        } catch (IOException e) {
            return null;
        }
    }
}
