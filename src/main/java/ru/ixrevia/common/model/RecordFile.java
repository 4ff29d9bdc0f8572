/*
 * Describes one recorded file by its path, kind, quality, timestamp and readiness, and acts on it
 * according to its extension. A .hea file stands for its whole parent folder: scanMedia hands
 * every file in that folder to the media scanner, and removeFile deletes the folder. A .zip is
 * handled as a single file, and any other extension is ignored by both methods.
 */
package ru.ixrevia.common.model;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

import app.zoom.RecursiveDelete;
import ru.ixrevia.common.database.IdHolder;

public class RecordFile implements IdHolder {
    int index;
    String filePath;
    long timestamp;
    int kind;
    int quality;
    boolean ready;

    @Override
    public void setId(int id) {
        index = id;
    }

    @Override
    public int getId() {
        return index;
    }

    public void scanMedia(Context context) {
        int dotIndex = filePath.lastIndexOf(".");
        // With no dot, lastIndexOf gives -1 and the whole path becomes the extension, which
        // matches neither case.
        String ext = filePath.substring(dotIndex + 1);

        String[] paths;
        if ("hea".equals(ext)) {
            File[] files = new File(filePath).getParentFile().listFiles();
            paths = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                paths[i] = files[i].getAbsolutePath();
            }
        } else if ("zip".equals(ext)) {
            paths = new String[1];
            paths[0] = filePath;
        } else {
            return; // unknown format
        }
        // Null MIME types leave the type to the scanner, and no completion callback is registered.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }

    public RecordFile() {
    }

    public RecordFile(String path, int type) {
        filePath = path;
        // A new record is stamped with the current wall-clock time in milliseconds.
        timestamp = System.currentTimeMillis();
        kind = type;
    }

    public void removeFile() {
        File file = new File(filePath);
        int dotIndex = filePath.lastIndexOf(".");
        String ext = filePath.substring(dotIndex + 1);
        if ("hea".equals(ext)) {
            // Removes the parent folder of a .hea file together with every other file in it.
            RecursiveDelete.delete(file.getParentFile());
        } else if ("zip".equals(ext)) {
            file.delete();
        }
    }

    public int getKind() {
        return kind;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getQuality() {
        return quality;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isReady() {
        return ready;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

}
