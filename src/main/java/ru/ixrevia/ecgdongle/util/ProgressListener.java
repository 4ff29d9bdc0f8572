/*
 * Receives the bytes read so far and the expected total from ProgressInputStream after each read.
 */
package ru.ixrevia.ecgdongle.util;

public interface ProgressListener {
    void onProgress(long current, long total);
}
