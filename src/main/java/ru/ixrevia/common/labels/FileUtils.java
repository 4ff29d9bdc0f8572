package ru.ixrevia.common.labels;

import java.io.File;

public class FileUtils {
    /**
     * Deletes the file, or the folder with everything in it. Results of the single deletes are
     * ignored, so whatever cannot be deleted stays.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
