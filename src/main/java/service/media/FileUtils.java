package service.media;

import java.io.File;

public class FileUtils {
    private FileUtils() {}

    /**
     * Creates the directory and its parents when missing; true when a directory stands there then.
     */
    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        // An existing plain file at the path gives false, and the path is left as it is.
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }
}
