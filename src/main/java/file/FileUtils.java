/*
 * Builds paths in filesDir/camera_temp, creating the folder on every call. newImagePath names
 * pictures with a random UUID so they don't clash, and cleanTempFiles deletes the folder's direct
 * entries.
 */
package file;

import com.evrarex.androidcustomcamera.base.TmfApplication;

import java.io.File;
import java.util.UUID;

/**
 * New recordings and pictures go in one folder of the app's own storage; cleanTempFiles empties it.
 */
public final class FileUtils {

    private FileUtils() {
    }

    private static File tempDir() {
        File dir = new File(TmfApplication.getAppContext().getFilesDir(), "camera_temp");
        // The result is ignored; mkdirs returns false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    public static String newFilePath(String name, String extension) {
        return new File(tempDir(), name + extension).getAbsolutePath();
    }

    public static String newImagePath() {
        return newFilePath(UUID.randomUUID().toString(), ".jpg");
    }

    public static void cleanTempFiles() {
        File[] files = tempDir().listFiles();
        // listFiles gives null when the path is not a readable directory.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
