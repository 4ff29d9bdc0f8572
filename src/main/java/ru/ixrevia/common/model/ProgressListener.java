/*
 * Callback that receives a range, updates to that range, positions within it and a finish signal.
 */
package ru.ixrevia.common.model;

public interface ProgressListener {
    void onRange(int from, int to);
    void onUpdate(int from, int to);
    void onProgress(int position);
    void onFinish();
}
