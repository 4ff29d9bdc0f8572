package app.zoom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.ixrevia.common.labels.FileUtils;

/**
 * File helpers of the record code: deleting a record folder and reading a stored text.
 */
public class RecursiveDelete {

    /** Deletes the file or folder with all it holds; what cannot be deleted stays. */
    public static void delete(File file) {
        FileUtils.deleteRecursive(file);
    }

    /** The rest of the stream as UTF-8 text; the stream is left open. */
    public static String readString(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
